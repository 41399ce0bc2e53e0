// One short example of PTF, run from the project's root (see README): a framework, a reporter, a
// servlet application on the stand-in Prism install of stubs/prism, and a sipp call.
import com.evroto.prism.tf.ConfigurationItems;
import com.evroto.prism.tf.TFReporter;
import com.evroto.prism.tf.TestFramework;
import com.evroto.prism.tf.application.ServletApplication;
import com.evroto.prism.tf.server.PrismServer;
import com.evroto.prism.tf.simulator.sipp.SippSimulator;
import com.micromethod.common.util.NetworkUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Example
{
  public static void main(String[] args) throws Exception
  {
    // Everything the run writes goes under this one temporary directory: the framework home, its
    // tmp dir, the server copy and the sipp link directory.
    File work = Files.createTempDirectory("ptf-example").toFile();
    // Reports are sent to the framework on this port, so each TFReporter.get call below must use
    // the same number to reach it.
    int port = NetworkUtils.getFreePort();
    TestFramework fw = TestFramework.create(port).setHome(new File(work, "home").getPath());
    fw.setAttribute("ptf.tmp.dir", new File(work, "tmp").getPath());
    TFReporter.get(port).info("example", "started in " + work);

    ServletApplication app = fw.createServletApplication("echo");
    app.addServlet(ServletApplication.Protocol.SIP, "echo", "demo.EchoServlet");

    // The two-argument form copies the install tree into work/prism and works on that copy, so
    // deploying and configuring leave stubs/prism unchanged.
    PrismServer prism = fw.createPrismServer("stubs/prism", new File(work, "prism").getPath());
    prism.set(ConfigurationItems.SIP_PORT, NetworkUtils.getFreePort());
    prism.set(ConfigurationItems.RMICTRL_PORT, NetworkUtils.getFreePort());
    prism.deploy(app);
    prism.start("example");
    prism.stop();
    fw.report(prism).report(TestFramework.RTYPE.SUCCESS, "prism", "started and stopped Prism " + prism.getVersion());

    File sipp = new File(work, "sipp");
    sipp.mkdirs();
    // The simulator is given the directory, which holds a link named sipp that points to
    // /usr/bin/sipp.
    Files.createSymbolicLink(new File(sipp, "sipp").toPath(), Paths.get("/usr/bin/sipp"));
    int uasPort = NetworkUtils.getFreePort();
    SippSimulator uas = fw.createSippSimulator(sipp.getPath()).setLocalPort(uasPort);
    uas.start(uas.createUASScenario("answer"));
    SippSimulator uac = fw.createSippSimulator(sipp.getPath());
    uac.start(uac.createUACScenario("call"), "127.0.0.1", uasPort, 5, 100);
    // The fixed three-second wait lets the calls run before the UAC and then the UAS are stopped.
    Thread.sleep(3000);
    uac.stop();
    uas.stop();
    fw.report(uac);
    TFReporter.get("127.0.0.1", port).success("sipp", "a UAC called a UAS");

    // release returns false once any FAIL or ERROR entry was reported, and the exit code follows
    // it: 0 on success, 1 otherwise.
    boolean successful = TestFramework.release(fw);
    // Prints what the run left in the home directory, where the reports written by release and
    // report are stored.
    for (File f : new File(work, "home").listFiles())
    {
      System.out.println(f);
    }
    System.out.println("successful: " + successful);
    System.exit(successful ? 0 : 1);
  }
}
