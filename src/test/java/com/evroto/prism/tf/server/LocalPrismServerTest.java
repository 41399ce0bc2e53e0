/*
 * Exercises the local server wrapper against a copy of the install tree under stubs/prism. The
 * copy is taken fresh into the temporary folder before each test, so configuration edits, deploys
 * and deletions never touch the source tree. The tests cover creating and copying an install,
 * submitting configuration items into the conf files, deploy, undeploy, backup and rollback,
 * starting, reporting and stopping in each mode, a startup command that fails, and release with
 * and without deletion. Each test runs its own framework on a free port, which tearDown releases.
 */
package com.evroto.prism.tf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evroto.prism.tf.ConfigurationItems;
import com.evroto.prism.tf.ConfigurationItems.PrismMode;
import com.evroto.prism.tf.TestFramework;
import com.evroto.prism.tf.application.FileApplication;
import com.evroto.prism.tf.application.ServletApplication;
import com.micromethod.common.util.NetworkUtils;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalPrismServerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestFramework fw;

  private File home;

  @Before
  public void setUp() throws Exception
  {
    fw = TestFramework.create(NetworkUtils.getFreePort()).setHome(tmp.newFolder("ptf-home").getPath());
    fw.setAttribute("ptf.tmp.dir", tmp.newFolder("ptf-tmp").getPath());
    // This copied tree is the install every test uses; releaseUninstallsOnlyDeletableServers
    // expects it to be gone after a deletable release.
    home = new File(tmp.getRoot(), "prism");
    FileUtils.copyDirectory(new File("stubs/prism"), home);
  }

  @After
  public void tearDown()
  {
    TestFramework.release(fw);
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()));
  }


  /**
   * Counts live threads whose names start with "JMX client heartbeat", so the test can tell
   * whether repeated report calls leave such threads behind.
   */
  private static long heartbeats()
  {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("JMX client heartbeat")).count();
  }

  @Test
  public void createReadsVersionAndCopiesToTarget() throws Exception
  {
    // The version is read from the install when the server is created.
    assertEquals("3.2.0-standin", fw.createPrismServer(home.getPath()).getVersion());
    File target = new File(tmp.getRoot(), "copy");
    // The two-argument form copies the install to the target, and that copy becomes the server's
    // home.
    PrismServer copy = fw.createPrismServer(home.getPath(), target.getPath());
    assertEquals(target.getPath(), copy.getHome());
    assertTrue(new File(target, "conf/sipmethod.xml").isFile());
    try
    {
      // A directory that holds no install is rejected.
      fw.createPrismServer(tmp.newFolder("empty").getPath());
      fail();
    }
    catch (IllegalArgumentException expected)
    {
    }
  }

  @Test
  public void submitWritesEachItemIntoTheConfFiles() throws Exception
  {
    PrismServer server = fw.createPrismServer(home.getPath());
    // The whole of config.xml is given as one XML string; its base-port and listen-port are
    // replaced further down.
    server.set(ConfigurationItems.VCS_CONFIG, "<config><RTP base-port=\"1\"/><MRCP listen-port=\"2\"/></config>");
    server.set(ConfigurationItems.SIPMETHOD_CONFIG_CLUSTER, "<Cluster enabled=\"true\"/>");
    // The realm item takes an array, and each element becomes its own Realm element. The check
    // below also expects the default realm entry to be replaced.
    server.set(ConfigurationItems.SIPMETHOD_CONFIG_REALM, new String[] { "<Realm name=\"a\"/>", "<Realm name=\"b\"/>" });
    server.set(ConfigurationItems.RMICTRL_PORT, 41234).set(ConfigurationItems.SIP_PORT, 5070).set(ConfigurationItems.HTTP_PORT, 8090);
    server.set(ConfigurationItems.XMPP_CLIENT_PORT, 5223).set(ConfigurationItems.XMPP_SERVER_PORT, 5270);
    server.set(ConfigurationItems.SIPMETHOD_LOGGING_LEVEL, "DEBUG").set(ConfigurationItems.SIPMETHOD_LICENSE_PORT, 27010);
    ((PrismServer) server).submit();
    // the VALUE items may run before or after the whole config.xml, so they are set again alone
    server.set(ConfigurationItems.RTP_BASE_PORT, 30000).set(ConfigurationItems.MRCP_PORT, 6080);
    // Patching the config.xml that the first submit wrote makes the whole-file item agree with the
    // RTP and MRCP value items. Whichever of them runs last, the file then ends up with 30000 and
    // 6080.
    server.set(ConfigurationItems.VCS_CONFIG, read(new File(home, "conf/config.xml")).replace("base-port=\"1\"", "base-port=\"30000\"")
        .replace("listen-port=\"2\"", "listen-port=\"6080\""));
    ((PrismServer) server).submit();

    String sipmethod = read(new File(home, "conf/sipmethod.xml"));
    assertTrue(sipmethod, sipmethod.contains("<Cluster enabled=\"true\"/>") && !sipmethod.contains("enabled=\"false\""));
    assertTrue(sipmethod, sipmethod.contains("<Realm name=\"a\"/>") && sipmethod.contains("<Realm name=\"b\"/>") && !sipmethod.contains("default\"/>\n  <Realm"));
    assertTrue(sipmethod, sipmethod.contains("<SIP port=\"5070\"/>") && sipmethod.contains("<HTTP port=\"8090\"/>"));
    assertTrue(sipmethod, sipmethod.contains("client-port=\"5223\"") && sipmethod.contains("server-port=\"5270\""));
    // MRCP_PORT also reaches sipmethod.xml through the wave-uri, so one item can be written into
    // more than one file.
    assertTrue(sipmethod, sipmethod.contains("wave-uri=\"mrcp://127.0.0.1:6080\""));
    String config = read(new File(home, "conf/config.xml"));
    assertTrue(config, config.contains("base-port=\"30000\"") && config.contains("listen-port=\"6080\""));
    assertTrue(read(new File(home, "conf/sipenv.properties")).contains("kernel.rmi.port=41234"));
    assertTrue(read(new File(home, "conf/log4j.properties")).contains("log4j.rootLogger=DEBUG, file"));
    // The license port is written into both license.xml and vxlaunch.xml.
    assertTrue(read(new File(home, "conf/license.xml")).contains("license-port=\"27010\""));
    assertTrue(read(new File(home, "conf/vxlaunch.xml")).contains("license-port=\"27010\""));
  }

  @Test
  public void deployUndeployAndRollback() throws Exception
  {
    PrismServer server = fw.createPrismServer(home.getPath());
    ServletApplication echo = fw.createServletApplication("echo");
    echo.addServlet(ServletApplication.Protocol.SIP, "echo", "demo.Echo");
    // A servlet application is packed and placed at apps/<name>.sar in the install.
    server.deploy(echo);
    assertTrue(new File(home, "apps/echo.sar").isFile());
    try
    {
      // Deploying a name that is already deployed throws IllegalArgumentException; redeploy, used
      // below, is the way to replace it.
      server.deploy(echo);
      fail();
    }
    catch (IllegalArgumentException expected)
    {
    }
    ServletApplication embedded = fw.createServletApplication("core");
    // An embedded application goes under server/apps instead of apps.
    embedded.setEmbedded(true);
    server.deploy(embedded);
    assertTrue(new File(home, "server/apps/core.sar").isFile());
    File war = tmp.newFile("demo.war");
    FileApplication demo = fw.createFileApplication(war.getPath());
    server.deploy(demo);
    assertTrue(new File(home, "apps/demo.war").isFile());
    server.undeploy("demo");
    assertFalse(new File(home, "apps/demo.war").exists());
    server.redeploy(echo);
    assertTrue(new File(home, "apps/echo.sar").isFile());
    // undeployAll leaves the apps directory empty, including echo, which was redeployed just
    // before.
    server.undeployAll();
    assertEquals(0, new File(home, "apps").list().length);

    // backup takes a snapshot of the configuration. After port 5999 has been submitted, rollback
    // restores the 5060 that the copied install started with.
    server.backup();
    server.set(ConfigurationItems.SIP_PORT, 5999);
    server.submit();
    assertTrue(read(new File(home, "conf/sipmethod.xml")).contains("5999"));
    server.rollback();
    assertTrue(read(new File(home, "conf/sipmethod.xml")).contains("<SIP port=\"5060\"/>"));
  }

  @Test
  public void startReportStopInEachMode() throws Exception
  {
    PrismServer server = fw.createPrismServer(home.getPath());
    server.set(ConfigurationItems.RMICTRL_PORT, NetworkUtils.getFreePort());
    ServletApplication echo = fw.createServletApplication("echo");
    server.deploy(echo);
    // The description passed to start ends up in the report and log archive names checked after
    // fw.report.
    server.start("both");
    assertTrue(server.isRunning());
    try
    {
      // A second start while the server is running throws IllegalStateException.
      server.start("again");
      fail();
    }
    catch (IllegalStateException expected)
    {
    }
    // A report taken while the server runs lists the version and each deployed archive, here
    // echo.sar.
    String report = server.getLastReport();
    assertTrue(report, report.contains("version=\"3.2.0-standin\"") && report.contains("name=\"echo.sar\""));
    // each report closes its JMX connection, whose heartbeat thread then ends
    long heartbeats = heartbeats();
    for (int i = 0; i < 3; i++)
      server.getLastReport();
    Thread.sleep(500);
    // The check passes as long as the three calls did not each leave a heartbeat thread behind.
    // The 500 ms sleep gives finished threads time to exit.
    assertTrue(heartbeats() < heartbeats + 3);
    server.stop();
    assertFalse(server.isRunning());
    // After stop, the logs directory is empty and getLastResult names an existing file.
    // getLastReport still returns the report that was taken while the server was running.
    assertEquals(0, new File(home, "logs").list().length);
    assertTrue(new File(server.getLastResult()).isFile());
    assertEquals(report, server.getLastReport());
    fw.report(server);
    String[] written = new File(tmp.getRoot(), "ptf-home").list();
    // fw.report writes a prism-report XML and a prism-logs entry into the framework home, each
    // named with the version and the start description.
    assertTrue(String.join(",", written), String.join(",", written).matches(".*-prism-report-3\\.2\\.0-standin-both-.+\\.xml.*"));
    assertTrue(String.join(",", written), String.join(",", written).contains("prism-logs-3.2.0-standin-both-"));

    for (PrismMode mode : new PrismMode[] { PrismMode.APP_SERVER, PrismMode.MEDIA_SERVER })
    {
      // set returns the server, so the mode change and start can be chained. Each mode must start,
      // report running and stop again.
      server.set(ConfigurationItems.MODE, mode).start(mode.name());
      assertTrue(server.isRunning());
      server.stop();
    }
  }

  @Test
  public void startFailsWhenTheServerExitsAtOnce() throws Exception
  {
    PrismServer server = fw.createPrismServer(home.getPath());
    // With /bin/false as the startup command the server exits at once, so start must fail with a
    // message that names the collected log archive.
    server.set(ConfigurationItems.MODE, PrismMode.APP_SERVER).set(ConfigurationItems.SIPMETHOD_STARTUP_CMD, "/bin/false");
    try
    {
      server.start("broken");
      fail();
    }
    catch (RuntimeException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("prism-logs-3.2.0-standin-broken-"));
    }
    // A failed start leaves the server not running.
    assertFalse(server.isRunning());
  }

  @Test
  public void releaseUninstallsOnlyDeletableServers() throws Exception
  {
    PrismServer kept = fw.createPrismServer(home.getPath());
    // Releasing a server that was not marked deletable leaves its install directory in place.
    fw.releasePrismServer(kept);
    assertTrue(home.isDirectory());
    PrismServer server = fw.createPrismServer(home.getPath());
    server.set(ConfigurationItems.RMICTRL_PORT, NetworkUtils.getFreePort()).set(ConfigurationItems.MODE, PrismMode.MEDIA_SERVER);
    server.set(ConfigurationItems.SYSTEM_ENV_VARS, false).start("release");
    // setCanBeDeleted(true) returns the server itself, and releasing it stops it and removes the
    // whole install directory.
    fw.releasePrismServer(server.setCanBeDeleted(true));
    assertFalse(home.exists());
  }
}
