/*
 * Controls a remote Prism's services, "as" and "ms", by sending launcher requests to port
 * `_vxlPort` on the remote host; the MODE item chooses which services each call covers. `start`
 * force-stops whatever is running, applies the configuration, then starts the services. `stop`
 * waits out pending states, caches a final report, then stops the services in reverse order.
 * Start/stop state is tracked in this class's own `_running` flag, while `isRunning` and
 * `isPending` query the launcher live.
 */
package com.evroto.prism.tf.server.impl;

import com.micromethod.common.util.StringUtils;
import com.micromethod.common.util.agent.ProphecyHelper;
import com.evroto.prism.tf.ConfigurationItems;
import com.evroto.prism.tf.ConfigurationItems.PrismMode;
import com.evroto.prism.tf.server.PrismServer;
import com.evroto.prism.tf.server.Server;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class RemotePrismServerImpl extends RemotePrismServerBase implements PrismServer {

    private static final Logger log = Logger.getLogger(RemotePrismServerImpl.class);

    private int _vxlPort = 10086;

    /**
     * Hides `PrismServerBase._running`. `start` and `stop` guard on this field, but `isRunning`
     * asks the remote launcher instead of reading it.
     */
    private boolean _running = false;

    public RemotePrismServerImpl(final String home, final Map<String, Object> attributes) {
        super(home, attributes);
        
        set(ConfigurationItems.MODE, PrismMode.BOTH);
    }

    @Override
    public synchronized boolean isRunning() {
        // In BOTH mode either service running counts as running, and "ms" is queried only when
        // "as" is not running. A null or unknown mode falls back to the base flag.
        final PrismMode mode = (PrismMode) get(ConfigurationItems.MODE);
        if (mode == PrismMode.APP_SERVER) {

            return isRunning("as");
        }
        else if (mode == PrismMode.MEDIA_SERVER) {

            return isRunning("ms");
        }
        else if (mode == PrismMode.BOTH) {

            return isRunning("as") || isRunning("ms");
        }

        return super.isRunning();
    }
    
    public synchronized boolean isPending() {
        final PrismMode mode = (PrismMode) get(ConfigurationItems.MODE);
        if (mode == PrismMode.APP_SERVER) {

            return isPending("as");
        }
        else if (mode == PrismMode.MEDIA_SERVER) {

            return isPending("ms");
        }
        else if (mode == PrismMode.BOTH) {

            return isPending("as") || isPending("ms");
        }
        
        // An unknown or null mode is never treated as pending.
        return false;
    }

    @Override
    public synchronized Server start(final String description) {

        // The guard uses only the local flag, so a server started elsewhere is still handled by
        // the `forceStop` below.
        if (_running) {

            throw new IllegalStateException("Already startup.");
        }

        _description = description;
        _result = null;
        _report = null;

        log.info("Starting: Prism[" + getVersion() + "]" + " @ " + getHome());
        // Any remote instance is stopped before `submit` rewrites configuration files, so running
        // services are not disturbed mid-change.
        forceStop();
        submit();

        final PrismMode mode = (PrismMode) get(ConfigurationItems.MODE);
        
        try {
            if (mode == PrismMode.APP_SERVER) {

                invoke("start", "as");
            }
            else if (mode == PrismMode.MEDIA_SERVER) {

                invoke("start", "ms");
            }
            else if (mode == PrismMode.BOTH) {
                
                // "as" starts before "ms". If "as" fails, "ms" is not started and `_running` stays
                // false, so `start` can be retried.
                invoke("start", "as");
                invoke("start", "ms");
            }
            
            _running = true;
            
            log.info("Started: Prism[" + getVersion() + "]" + " @ " + new Date());
            return this;
        }
        catch (Throwable t) {

            throw new RuntimeException("Failed: please check the logs for the details.", t);
        }
    }

    @Override
    public synchronized Server stop() {

        if (!_running) {
            throw new IllegalStateException("Already shutdown.");
        }

        log.info("Stopping: Prism[" + getVersion() + "]" + " @ " + new Date());
        waitForPending();
        // Called while the services are still up, so `isRunning` is true and the report is
        // refreshed and cached for later `getLastReport` calls.
        getLastReport();

        // Cleared before the stop requests, so the object counts as stopped even when a request
        // fails.
        _running = false;

        final PrismMode mode = (PrismMode) get(ConfigurationItems.MODE);
        
        try {
            if (mode == PrismMode.APP_SERVER) {

                invoke("stop", "as");
            }
            else if (mode == PrismMode.MEDIA_SERVER) {

                invoke("stop", "ms");
            }
            else if (mode == PrismMode.BOTH) {
                
                // Reverse of the start order: "ms" stops before "as".
                invoke("stop", "ms");
                invoke("stop", "as");
            }
        }
        catch (Throwable t) {
            log.warn("", t);
        }
        
        log.info("Stopped: Prism[" + getVersion() + "]" + " @ " + new Date());
        return this;
    }
    
    public void uninstall() {
        
        // Does nothing unless `setCanBeDeleted(true)` was called.
        if (!isCanBeDeleted()) {
            
            return;
        }
        
        try {
            
            // `stop` throws IllegalStateException when already stopped; that and any other failure
            // are ignored so uninstall continues.
            stop();
        }
        catch (Throwable t) {
            
        }
        
        try {
            
            Thread.sleep(3000);
        }
        catch (InterruptedException e) {
        }
        
        _report = null;
        // An OS family of "win" adds ".exe"; the command path is quoted because it contains
        // spaces.
        final boolean win = _omgr.getOSFamily().equals("win");
        _smgr.run("\"" + getBasePath() + "/Uninstall/Uninstall Evroto Prism" + (win ? ".exe" : "") + "\"", null);
    }

    public void forceStop() {

        waitForPending();

        // The stop request below names no service and is sent only while `isRunning` reports a
        // service running.
        if (!isRunning()) {

            return;
        }

        // retry the stop request until it succeeds, at most a few times
        int count = 0;
        boolean ok = true;
        // `count` is incremented before the loop condition `count <= 5` is checked, so up to six
        // requests are sent, each failure followed by a 5-second sleep.
        do {
            count++;

            final String result = ProphecyHelper.invokeVxLaunch(_address.getHostName(), _vxlPort, "stop", new String[0]);
            // Success means a non-empty reply that does not contain "failure".
            if (!StringUtils.isEmpty(result) && !result.contains("failure")) {

                ok = true;
            }
            else {

                log.info("Got error response for forceStop: " + result);
                ok = false;
            }

            if (!ok) {
                try {

                    Thread.sleep(5000);
                }
                catch (final InterruptedException e) {
                }
            }
        }
        while (!ok && count <= 5);
    }

    protected void waitForPending() {

        // The loop runs while `count <= 120` after incrementing, giving up to 121 status checks
        // with 5-second sleeps, about ten minutes. It then returns silently even if a service is
        // still pending.
        int count = 0;

        do {
            count++;

            if (isPending()) {

                try {

                    Thread.sleep(5000);
                }
                catch (final InterruptedException e) {
                }
            }
            else {

                break;
            }
        }
        while (count <= 120);
    }

    protected boolean isRunning(String service) {

        // The parsed status must equal "Running" exactly, with case sensitivity.
        return isStatus("Running", service);
    }
    
    protected boolean isPending(String service) {

        final String result = ProphecyHelper.invokeVxLaunch(_address.getHostName(), _vxlPort, "status", new String[] {"servicename=" + service});
        // An empty reply, for example from an unreachable launcher, counts as not pending, so
        // `waitForPending` returns at once.
        if (StringUtils.isEmpty(result)) {

            return false;
        }

        try {

            // Any parsed status containing "pending" counts, unlike `isStatus`, which needs an
            // exact match.
            if (ProphecyHelper.parseStatusResult(result, service).contains("pending")) {

                return true;
            }

            return false;
        }
        catch (IOException e) {

            log.error("Parse ping result error: " + result, e);

            return false;
        }
    }

    protected boolean isStatus(final String status, String service) {

        final String result = ProphecyHelper.invokeVxLaunch(_address.getHostName(), _vxlPort, "status", new String[] {"servicename=" + service});
        if (StringUtils.isEmpty(result)) {

            return false;
        }

        try {

            if (status.equals(ProphecyHelper.parseStatusResult(result, service))) {

                return true;
            }

            return false;
        }
        catch (IOException e) {

            log.error("Parse ping result error: " + result, e);

            return false;
        }
    }

    protected void invoke(final String action, String service) {

        final String result = ProphecyHelper.invokeVxLaunch(_address.getHostName(), _vxlPort, action, new String[] {"servicename=" + service});
        // Only a successful action returns normally. An empty reply, a failure reply or an
        // unparseable reply all end in a RuntimeException, after logging in the last two cases.
        if (StringUtils.isEmpty(result)) {

            throw new RuntimeException("cannot got response: " + result);
        }

        try {

            if (ProphecyHelper.isActionSuccessful(result, action, service)) {

                return;
            }
            else {

                log.error("Cannot " + action + " Prism:\r\n " + result);
            }
        }
        catch (final IOException e) {

            log.error("Parse result error: " + result, e);
        }

        throw new RuntimeException("got error response: " + result);
    }

    @Override
    protected String getKernelAddress() {

        // Overrides the env-file lookup with the remote host name, so the JMX report connects to
        // that host; the port is still read from the env file by `getRuntimeReport`.
        return _address.getHostName();
    }
}
