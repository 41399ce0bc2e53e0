package com.evroto.prism.tf.simulator.sipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evroto.prism.tf.TestFramework;
import com.micromethod.common.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SippSimulatorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestFramework fw;

  private String path;

  private SippSimulator uas;

  private int uasPort;

  @Before
  public void setUp() throws Exception
  {
    fw = TestFramework.create(NetworkUtils.getFreePort()).setHome(tmp.newFolder("ptf-home").getPath());
    File dir = tmp.newFolder("sipp");
    Files.createSymbolicLink(new File(dir, "sipp").toPath(), Paths.get("/usr/bin/sipp"));
    path = dir.getPath();
    uasPort = NetworkUtils.getFreePort();
    uas = fw.createSippSimulator(path).setLocalPort(uasPort);
    uas.start(uas.createUASScenario("answer"));
  }

  @After
  public void tearDown()
  {
    if (uas.isRunning())
    {
      uas.stop();
    }
    TestFramework.release(fw);
  }

  /**
   * Runs calls of the scenario against the UAS and returns the UAC's own report.
   */
  private String call(Scenario scenario) throws Exception
  {
    SippSimulator uac = fw.createSippSimulator(path);
    uac.start(scenario, "127.0.0.1", uasPort, 10, 100);
    Thread.sleep(1500);
    uac.stop();
    return uac.getLastReport();
  }

  private static void assertCallsCompleted(String report)
  {
    assertTrue(report, report.matches("(?s).*Successful call\\s+\\|\\s+\\d+\\s+\\|\\s+[1-9].*"));
  }

  @Test
  public void builtInScenariosCompleteCallsAndReport() throws Exception
  {
    SippSimulator uac = fw.createSippSimulator(path);
    ByteArrayOutputStream watched = new ByteArrayOutputStream();
    uac.setWatchStream(new PrintStream(watched, true)).setWatchInterval(500);
    Scenario scenario = uac.createUACScenario("call");
    uac.start(scenario, "127.0.0.1", uasPort, 5, 100);
    try
    {
      uac.start(scenario);
      fail();
    }
    catch (IllegalStateException expected)
    {
    }
    Thread.sleep(2500);
    uac.stop();
    assertCallsCompleted(uac.getLastReport());
    assertEquals("call", uac.getLastScenario());
    assertTrue(watched.toString(), watched.toString().contains("Call rate"));
    try
    {
      uac.stop();
      fail();
    }
    catch (IllegalStateException expected)
    {
    }
    fw.report(uac);
    String[] written = new File(tmp.getRoot(), "ptf-home").list();
    assertTrue(String.join(",", written), String.join(",", written).matches(".*-sipp-report-call-.+\\.txt.*"));
  }

  @Test
  public void ownScenariosFromXmlFileAndCommands() throws Exception
  {
    SippSimulator uac = fw.createSippSimulator(path);
    SippScenario built = uac.createScenario("built");
    built.addCommand(new Send(SippMessage.INVITE));
    Recv trying = new Recv(100);
    trying.setOptional(true);
    built.addCommand(trying);
    Recv ringing = new Recv(180);
    ringing.setOptional(true);
    built.addCommand(ringing);
    Recv ok = new Recv(200);
    ok.setRRS(true);
    built.addCommand(ok);
    Send ack = new Send(SippMessage.ACK);
    ack.setT1(0); // an ACK has no answer to stop its retransmissions
    built.addCommand(ack);
    Pause pause = new Pause(100);
    pause.setId(1);
    built.addCommand(pause);
    built.addCommand(new Send(SippMessage.BYE));
    built.addCommand(new Recv(200));
    assertCallsCompleted(call(built));

    String xml = new String(Files.readAllBytes(built.toFile().toPath()));
    built.dispose();
    File file = tmp.newFile("fromfile.xml");
    Files.write(file.toPath(), xml.replace("name=\"built\"", "name=\"fromfile\"").getBytes());
    assertCallsCompleted(call(uac.createScenario(file)));
    assertCallsCompleted(call(uac.createScenario(xml.substring(xml.indexOf("<scenario")).replace("name=\"built\"", "name=\"inline\""))));
  }
}
