package com.evroto.prism.tf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evroto.prism.tf.ConfigurationItems;
import com.evroto.prism.tf.ConfigurationItems.PrismMode;
import com.evroto.prism.tf.TestFramework;
import com.evroto.prism.tf.application.ServletApplication;
import com.evroto.prism.tf.server.impl.RemotePrismServerImpl;
import com.micromethod.common.util.NetworkUtils;
import com.micromethod.common.util.agent.RemoteAgent;
import com.micromethod.common.util.jmx.JmxHelper;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemotePrismServerTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static SshServer sshd;

  private static Process agent;

  private static int agentPort;

  private static File programFiles;

  private static File downloads;

  private TestFramework fw;

  private File install;

  @BeforeClass
  public static void startAgent() throws Exception
  {
    File served = tmp.newFolder("served");
    Process make = new ProcessBuilder("sh", "stubs/make-installer.sh", "stubs/prism", new File(served, "installer.bin").getPath()).inheritIO().start();
    assertEquals(0, make.waitFor());
    sshd = PrismZipTest.sftpServer(served);
    programFiles = tmp.newFolder("program files");
    downloads = tmp.newFolder("agent-tmp");
    agentPort = NetworkUtils.getFreePort();
    agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dprogram.files=" + programFiles, "-Dsftp.port=" + sshd.getPort(),
        "-Djava.io.tmpdir=" + downloads, "-cp", System.getProperty("java.class.path"), RemoteAgent.class.getName(), String.valueOf(agentPort))
        .inheritIO().start();
    waitFor(() -> {
      try
      {
        JmxHelper.connect("127.0.0.1", agentPort, null, null).close();
        return true;
      }
      catch (IllegalArgumentException e)
      {
        return false;
      }
    });
  }

  @AfterClass
  public static void stopAgent() throws Exception
  {
    agent.destroy();
    agent.waitFor();
    sshd.stop(true);
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception
  {
    for (int i = 0; i < 300 && !condition.call(); i++)
    {
      Thread.sleep(100);
    }
    assertTrue(condition.call());
  }

  @Before
  public void setUp() throws Exception
  {
    fw = TestFramework.create(NetworkUtils.getFreePort()).setHome(tmp.newFolder().getPath());
    fw.setAttribute("ptf.tmp.dir", tmp.newFolder().getPath());
    install = new File(programFiles, "evroto/prism");
    FileUtils.deleteDirectory(install);
  }

  @After
  public void tearDown()
  {
    TestFramework.release(fw);
  }

  private RemotePrismServerImpl laidServer() throws Exception
  {
    FileUtils.copyDirectory(new File("stubs/prism"), install);
    return new RemotePrismServerImpl("remote://127.0.0.1:" + agentPort + "/" + install.getPath(), null);
  }

  @Test
  public void installerIsDownloadedRunAndUninstalled() throws Exception
  {
    PrismServer server = fw.createPrismServer("sftp://ptf:secret@127.0.0.1/installer.bin", "remote://127.0.0.1:" + agentPort);
    assertEquals("3.2.0-standin", server.getVersion());
    assertTrue(new File(install, "conf/sipmethod.xml").isFile());
    assertEquals(0, FileUtils.listFiles(downloads, new String[] { "bin" }, true).size());
    fw.releasePrismServer(server);
    assertFalse(install.exists());
  }

  @Test
  public void configureDeployAndRollBackRemotely() throws Exception
  {
    RemotePrismServerImpl server = laidServer();
    server.set(ConfigurationItems.SIP_PORT, 5071).set(ConfigurationItems.SIPMETHOD_CONFIG_CONTAINER, "<Container threads=\"8\"/>");
    server.set(ConfigurationItems.SIPMETHOD_LOGGING_CONFIG, "log4j.rootLogger=WARN, file\n");
    server.submit();
    String sipmethod = LocalPrismServerTest.read(new File(install, "conf/sipmethod.xml"));
    assertTrue(sipmethod, sipmethod.contains("<SIP port=\"5071\"/>") && sipmethod.contains("<Container threads=\"8\"/>"));
    assertEquals("log4j.rootLogger=WARN, file\n", LocalPrismServerTest.read(new File(install, "conf/log4j.properties")));

    ServletApplication echo = fw.createServletApplication("echo");
    server.deploy(echo);
    assertTrue(new File(install, "apps/echo.sar").isFile());
    File war = tmp.newFile("demo.war");
    server.deploy(fw.createFileApplication(war.getPath()));
    assertTrue(new File(install, "apps/demo.war").isFile());
    server.undeploy("echo");
    assertFalse(new File(install, "apps/echo.sar").exists());
    server.undeployAll();
    assertEquals(0, new File(install, "apps").list().length);

    server.backup();
    server.set(ConfigurationItems.SIP_PORT, 5999);
    server.submit();
    server.rollback();
    assertTrue(LocalPrismServerTest.read(new File(install, "conf/sipmethod.xml")).contains("<SIP port=\"5071\"/>"));
  }

  @Test
  public void startAndStopThroughVxlaunch() throws Exception
  {
    RemotePrismServerImpl server = laidServer();
    server.set(ConfigurationItems.RMICTRL_PORT, NetworkUtils.getFreePort());
    server.start("remote");
    // one running service is enough for isRunning; the kernel's report comes once it serves
    File log = new File(install, "logs/sipmethod.log");
    waitFor(() -> log.isFile() && LocalPrismServerTest.read(log).contains("All modules are started"));
    assertTrue(server.isRunning());
    assertTrue(server.getLastReport().contains("version=\"3.2.0-standin\""));
    server.stop();
    waitFor(() -> !server.isRunning());

    server.set(ConfigurationItems.MODE, PrismMode.MEDIA_SERVER).start("media");
    waitFor(server::isRunning);
    server.stop();
    waitFor(() -> !server.isRunning());

    new File(install, "bin/prism.sh").delete();
    try
    {
      server.start("refused");
      fail();
    }
    catch (RuntimeException expected)
    {
    }
  }
}
