/*
 * Runs one sipp process at a time through a delegate chosen at construction, one for Windows and
 * one for other systems. start hands the scenario to the delegate and, when a watch stream is set,
 * schedules periodic dumps of the delegate's output. stop cancels the dumps, keeps the report and
 * display name, quits the process and disposes the scenario. A non-null _scenario marks the
 * running state; start, stop and isRunning are synchronized.
 */
package com.evroto.prism.tf.simulator.sipp;

import com.micromethod.common.util.AttributeContainer;
import com.micromethod.common.util.OSUtils;

import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class SippSimulator extends AttributeContainer {

    private static final Logger log = Logger.getLogger(SippSimulator.class);

    public enum Transport {
        u1, un, t1, tn
    }

    private SippSimulatorDelegate _delegate = null;

    /**
     * A daemon timer, so pending dumps do not keep the JVM alive; a cancelled Timer cannot be
     * reused, which is why stop replaces it.
     */
    private Timer _timer = new Timer(true);

    private Scenario _scenario = null;

    private PrintStream _out = null;

    /**
     * Milliseconds between watch dumps; the default of 10000 is ten seconds.
     */
    private int _interval = 10000;

    private String _report = null;

    private String _lastScenario = null;

    public SippSimulator(String path) {
        this(path, null);
    }

    public SippSimulator(String path, Map<String, Object> attributes) {
        super(attributes);
        if (OSUtils.isFamilyWindows()) {
            _delegate = new WINSippSimulatorDelegate(this);
        }
        else {
            _delegate = new UNIXSippSimulatorDelegate(this);
        }
        // The path is run through this container's format before the delegate receives it.
        _delegate.setPath(format(path));
    }

    /**
     * The string is formatted before it is examined, while the File overload below uses the file
     * as given.
     */
    public SippScenario createScenario(String s) {
        return new SippScenario(format(s));
    }

    public SippScenario createScenario(File f) {
        return new SippScenario(f);
    }

    public Scenario createUASScenario(String dname) {
        return new SippEmbeddedScenario(dname, SippEmbeddedScenario.Role.uas);
    }

    public Scenario createUACScenario(String dname) {
        return new SippEmbeddedScenario(dname, SippEmbeddedScenario.Role.uac);
    }

    public SippSimulator start(Scenario scenario) {
        return start(scenario, null, -1, -1, -1);
    }

    /**
     * -1 stands for an unset value and is passed on to the delegate.
     */
    public SippSimulator start(Scenario scenario, String address, int port, int cps) {
        return start(scenario, address, port, cps, -1);
    }

    public synchronized SippSimulator start(final Scenario scenario, String address, int port, int cps, int number) {
        // A second start without a stop in between throws, since only stop clears _scenario.
        if (_scenario != null) {
            throw new IllegalStateException("Already start");
        }
        _delegate.run(address, port, cps, number, scenario);
        // The watch stream must be set before start, or no dumps are scheduled for this run; the
        // first dump comes one interval after start, then one every interval.
        if (_out != null) {
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    _out.println(_delegate.getOutput(scenario));
                }
            }, _interval, _interval);
        }
        // Assigned only after the delegate's run returns, so if run throws the simulator stays
        // stopped and start can be called again.
        _scenario = scenario;
        log.info("The SippSimulator[" + _scenario + "][" + _delegate + "] is started.");
        return this;
    }

    public synchronized SippSimulator stop() {
        if (_scenario == null) {
            throw new IllegalStateException("Already stop");
        }
        // The new Timer is created for the next start, because a cancelled one rejects any new
        // schedule.
        _timer.cancel();
        _timer = new Timer(true);
        log.info("The SippSimulator[" + _scenario + "][" + _delegate + "] is stoped.");
        // The report and display name are read before quit and dispose are called, and are kept
        // for getLastReport and getLastScenario. A report not written yet is read again once sipp
        // has quit.
        _report = _delegate.getOutput(_scenario);
        _lastScenario = _scenario.getDisplayName();
        _delegate.quit();
        if (_report == null) {
            _report = _delegate.getOutput(_scenario);
        }
        // Dispose runs last, after both reads of the output, so a generated scenario file is
        // deleted only once the output has been read.
        _scenario.dispose();
        _scenario = null;
        return this;
    }

    public String getLastReport() {
        return _report;
    }

    public String getLastScenario() {
        return _lastScenario;
    }

    public synchronized boolean isRunning() {
        return _scenario != null;
    }

    public SippSimulator setLocalAddress(String address) {
        _delegate.setLocalAddress(address);
        return this;
    }

    public SippSimulator setLocalPort(int port) {
        _delegate.setLocalPort(port);
        return this;
    }

    public SippSimulator setTransport(Transport transport) {
        _delegate.setTransport(transport);
        return this;
    }

    /**
     * Only affects runs started later; a timer that is already running keeps its old period.
     */
    public SippSimulator setWatchInterval(int interval) {
        _interval = interval;
        return this;
    }

    public SippSimulator setWatchStream(PrintStream stream) {
        _out = stream;
        return this;
    }

    /**
     * Only logs: the running state is unchanged, so stop is still needed before the next start.
     */
    void processExit(int e) {
        log.info("The sipp process exit.");
    }

    void processExit(Exception e) {
        log.error("The sipp process exit.", e);
    }

}
