/*
 * Checks that reports reach one XML report written into the framework home when release is called.
 * The reports come from report(), from TFReporter in the same JVM, or from a child JVM that
 * addresses the port by number or by address. The release helper asserts the boolean outcome,
 * reads the single report file and deletes it. Because of that deletion, a second release in the
 * same test again finds exactly one file.
 */
package com.evroto.prism.tf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.micromethod.common.util.NetworkUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportingTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Run by remoteReportsLandInTheReport in a JVM of its own: reports to the framework on args[0].
   */
  public static void main(String[] args)
  {
    TFReporter.get(Integer.parseInt(args[0])).fail("remote-fail", "from another JVM");
    TFReporter.get("127.0.0.1", Integer.parseInt(args[0])).info("remote-info", "by address");
  }

  /**
   * Expects exactly one file named like *-ptf-report-*.xml in the home. Deleting it keeps that
   * count at one when a later release in the same test writes its own report.
   */
  private String release(TestFramework fw, boolean expected) throws Exception
  {
    assertEquals(expected, TestFramework.release(fw));
    File[] reports = tmp.getRoot().listFiles((d, n) -> n.matches(".+-ptf-report-.+\\.xml"));
    assertEquals(1, reports.length);
    String xml = new String(Files.readAllBytes(reports[0].toPath()));
    reports[0].delete();
    return xml;
  }

  @Test
  public void reportingSessionWritesEachEntryInItsSection() throws Exception
  {
    int port = NetworkUtils.getFreePort();
    TestFramework fw = TestFramework.create(port).setHome(tmp.getRoot().getPath());
    // While a framework is live on a port, create with that port returns the same instance rather
    // than a new one.
    assertTrue(fw == TestFramework.create(port));
    fw.report(TestFramework.RTYPE.SUCCESS, "s1", "ok").report(TestFramework.RTYPE.INFO, "i1", "note");
    try
    {
      // A null report type is rejected with IllegalArgumentException.
      fw.report(null, "n", "d");
      fail();
    }
    catch (IllegalArgumentException expected)
    {
    }
    String xml = release(fw, true);
    // Successes and infos each sit in their own section, in that order. With only SUCCESS and INFO
    // entries no fail section is written and release returns true.
    assertTrue(xml, xml.matches("(?s).*<sucesses>\\s*<success name=\"s1\">ok</success>\\s*</sucesses>.*<infomations>\\s*<info name=\"i1\">note</info>.*"));
    assertFalse(xml.contains("<fails>"));

    // the port serves again, and a FAIL or ERROR makes the run fail
    fw = TestFramework.create(port).setHome(tmp.getRoot().getPath());
    fw.report(TestFramework.RTYPE.ERROR, "e1", "boom");
    xml = release(fw, false);
    assertTrue(xml, xml.contains("<errors>") && xml.contains("<error name=\"e1\">boom</error>"));
  }

  @Test
  public void remoteReportsLandInTheReport() throws Exception
  {
    int port = NetworkUtils.getFreePort();
    TestFramework fw = TestFramework.create(port).setHome(tmp.getRoot().getPath());
    // Runs this class's main in a new JVM with the same classpath, passing the port. The reports
    // therefore cross a process boundary, and a non-zero exit would fail the test.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        ReportingTest.class.getName(), String.valueOf(port)).inheritIO().start();
    assertEquals(0, p.waitFor());
    TFReporter.get(port).success("local-success", "same JVM");
    // The result is false because the child JVM sent a fail entry.
    String xml = release(fw, false);
    assertTrue(xml, xml.contains("<fail name=\"remote-fail\">from another JVM</fail>"));
    assertTrue(xml, xml.contains("<info name=\"remote-info\">by address</info>"));
    assertTrue(xml, xml.contains("<success name=\"local-success\">same JVM</success>"));
  }
}
