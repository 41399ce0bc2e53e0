/*
 * Checks each kind of application the framework builds: copied files and directories, servlet .sar
 * archives with generated sip.xml and web.xml, Java jars with an optional dependency merge, string
 * content stored to files, and content read from a URL. setUp gives every test a fresh framework
 * whose home, tmp dir and "work" attribute all point into the JUnit temporary folder, and tearDown
 * releases it. Archive contents are checked by opening the packed file as a JarFile and reading
 * entries through the entry helper, which fails on a missing entry.
 */
package com.evroto.prism.tf.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evroto.prism.tf.TestFramework;
import com.evroto.prism.tf.application.ServletApplication.Protocol;
import com.evroto.prism.tf.application.impl.JavaApplicationImpl;
import com.evroto.prism.tf.application.impl.StringApplicationImpl;
import com.evroto.prism.tf.application.impl.URLApplicationImpl;
import com.micromethod.common.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.Attributes.Name;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestFramework fw;

  private File out;

  @Before
  public void setUp() throws Exception
  {
    // Each test takes a free port, since create hands back an existing instance when a live
    // framework already holds the port.
    fw = TestFramework.create(NetworkUtils.getFreePort()).setHome(tmp.newFolder("home").getPath());
    // The "work" attribute is what the ${work} placeholder in application paths resolves to, as
    // fileApplicationCopiesIntoEachTarget relies on.
    fw.setAttribute("ptf.tmp.dir", tmp.newFolder("ptf-tmp").getPath()).setAttribute("work", tmp.getRoot().getPath());
    out = tmp.newFolder("out");
  }

  @After
  public void tearDown()
  {
    TestFramework.release(fw);
  }

  /**
   * Fails with the entry name as the message when the entry is absent; otherwise it returns the
   * whole entry decoded with the platform charset.
   */
  private static String entry(JarFile jar, String name) throws Exception
  {
    ZipEntry e = jar.getEntry(name);
    assertNotNull(name, e);
    return new String(jar.getInputStream(e).readAllBytes());
  }

  /**
   * The jar file name is built from the entry with slashes turned into underscores, so "lib.txt"
   * gives dep-lib.txt.jar and "dep/inside.txt" gives dep-dep_inside.txt.jar. The servlet test
   * looks for that exact name under WEB-INF/lib.
   */
  private File jarWith(String entry, String content) throws Exception
  {
    File f = tmp.newFile("dep-" + entry.replace('/', '_') + ".jar");
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(f)))
    {
      jar.putNextEntry(new ZipEntry(entry));
      jar.write(content.getBytes());
    }
    return f;
  }

  @Test
  public void fileApplicationCopiesIntoEachTarget() throws Exception
  {
    File war = tmp.newFile("demo.war");
    Files.write(war.toPath(), "war".getBytes());
    // The application name is the file name without its extension, so ${work}/demo.war gives
    // "demo".
    FileApplication app = fw.createFileApplication("${work}/demo.war");
    assertEquals("demo", app.getName());
    // Each argument is a target: a directory receives the file under its own name (out/demo.war),
    // while a file path receives it as that file (copy.war).
    app.getApplicationFile(out.getPath(), new File(tmp.getRoot(), "copy.war").getPath());
    assertEquals("war", new String(Files.readAllBytes(new File(out, "demo.war").toPath())));
    assertTrue(new File(tmp.getRoot(), "copy.war").isFile());

    File dir = tmp.newFolder("site");
    Files.write(new File(dir, "index.html").toPath(), "hi".getBytes());
    // A directory application copies the whole tree, so site/index.html appears under out/site.
    FileApplication site = fw.createFileApplication(dir.getPath());
    site.getApplicationFile(out.getPath());
    assertTrue(new File(out, "site/index.html").isFile());
    try
    {
      // A path that does not exist is rejected when it is set, not later when the copy happens.
      site.setApplicationFile(new File(tmp.getRoot(), "missing").getPath());
      fail();
    }
    catch (IllegalArgumentException expected)
    {
    }
  }

  @Test
  public void servletApplicationPacksSarWithGeneratedDescriptors() throws Exception
  {
    ServletApplication app = fw.createServletApplication("echo");
    // This overload sets load-on-startup to 2 and an init parameter mode=loud. addServletParameter
    // then adds depth=3 to the same servlet, and both appear in sip.xml.
    app.addServlet(Protocol.SIP, "sipEcho", "demo.SipEcho", 2, Collections.singletonMap("mode", "loud"));
    app.addServletParameter(Protocol.SIP, "sipEcho", "depth", "3");
    app.addServlet(Protocol.HTTP, "webEcho", "demo.WebEcho");
    // The protocol decides which descriptor an item goes to: SIP items go into sip.xml and HTTP
    // items into web.xml, as the assertions after pack show.
    app.addContextParameter(Protocol.SIP, "realm", "evroto");
    app.addListener(Protocol.HTTP, "demo.Listener");
    app.addURLPattern("/echo/*", "webEcho");
    app.setMainServlet("sipEcho");
    app.setSessionTimeout(Protocol.SIP, 7);
    app.setDistributable(Protocol.HTTP, true);
    app.addClass(ApplicationTest.class);
    // Only classes matching the pattern under target/classes are added, so TFReporter.class is the
    // one expected from there under WEB-INF/classes.
    app.addClasses(new File("target/classes").getPath(), "**/TFReporter.class");
    app.addJar(jarWith("lib.txt", "lib").getPath());
    File readme = tmp.newFile("README.txt");
    app.addEntry(readme.getPath());
    File site = tmp.newFolder("site"), site2 = tmp.newFolder("site2");
    Files.write(new File(site, "a.html").toPath(), "a".getBytes());
    Files.write(new File(site2, "b.html").toPath(), "b".getBytes());
    // Both directories are added and then site is removed. Only b.html from site2 should therefore
    // end up at the archive root, and a.html must be absent.
    app.addEntries(site.getPath(), "*.html");
    app.addEntries(site2.getPath(), "*.html");
    app.removeEntries(site.getPath());
    app.addConfiguration("extra.xml", "<extra a=\"1\"/>");
    app.addManifest(new Name("Built-By"), "ptf");
    try
    {
      // Content that is not well-formed XML is rejected as soon as it is added.
      app.addConfiguration("bad.xml", "<bad>");
      fail();
    }
    catch (IllegalArgumentException expected)
    {
    }

    // Packing into a directory returns the absolute path of <name>.sar inside it, here
    // out/echo.sar.
    String sar = app.pack(out.getPath());
    assertEquals(new File(out, "echo.sar").getAbsolutePath(), sar);
    try (JarFile jar = new JarFile(sar))
    {
      String sip = entry(jar, "WEB-INF/sip.xml");
      // Distributable was set only for HTTP, so sip.xml must not carry the distributable element
      // while web.xml must.
      assertTrue(sip, sip.contains("<app-name>echo</app-name>") && sip.contains("<servlet-class>demo.SipEcho</servlet-class>")
          && sip.contains("<load-on-startup>2</load-on-startup>") && sip.contains("<param-name>depth</param-name><param-value>3</param-value>")
          && sip.contains("<param-name>mode</param-name>") && sip.contains("<param-name>realm</param-name>")
          && sip.contains("<main-servlet>sipEcho</main-servlet>") && sip.contains("<session-timeout>7</session-timeout>")
          && !sip.contains("<distributable/>"));
      String web = entry(jar, "WEB-INF/web.xml");
      assertTrue(web, web.contains("<servlet-class>demo.WebEcho</servlet-class>") && web.contains("<url-pattern>/echo/*</url-pattern>")
          && web.contains("<listener-class>demo.Listener</listener-class>") && web.contains("<distributable/>"));
      assertTrue(entry(jar, "WEB-INF/extra.xml").contains("a=\"1\""));
      entry(jar, "WEB-INF/classes/com/evroto/prism/tf/application/ApplicationTest.class");
      entry(jar, "WEB-INF/classes/com/evroto/prism/tf/TFReporter.class");
      assertNotNull(jar.getEntry("README.txt"));
      assertTrue(jar.getEntry("b.html") != null && jar.getEntry("a.html") == null);
      assertTrue(jar.stream().anyMatch(e -> e.getName().matches("WEB-INF/lib/dep-lib.txt.jar")));
      assertEquals("ptf", jar.getManifest().getMainAttributes().getValue("Built-By"));
    }

    // a supplied sip.xml is packed as given, under its key
    File sipXml = new File(tmp.newFolder("conf"), "given-sip.xml");
    Files.write(sipXml.toPath(), "<sip-app><app-name>given</app-name></sip-app>".getBytes());
    // Given a file path instead of XML text, the file's content is packed as WEB-INF/sip.xml in
    // place of the generated descriptor.
    app.addConfiguration("sip.xml", sipXml.getPath());
    try (JarFile jar = new JarFile(app.pack(out.getPath())))
    {
      assertTrue(entry(jar, "WEB-INF/sip.xml").contains("given"));
    }
    File other = tmp.newFile("echo.jar");
    try
    {
      // Packing to the path of an existing file, here echo.jar, is expected to throw
      // IllegalArgumentException.
      app.pack(other.getPath());
      fail();
    }
    catch (IllegalArgumentException expected)
    {
    }
  }

  @Test
  public void javaApplicationPacksJarWithManifestAndDependencies() throws Exception
  {
    // This application is built directly with an attribute map holding ptf.tmp.dir, not through
    // the framework, so tearDown's release does not cover it.
    JavaApplicationImpl app = new JavaApplicationImpl("tool", Collections.singletonMap("ptf.tmp.dir", (Object) tmp.newFolder("java-tmp").getPath()));
    app.addClass(ApplicationTest.class);
    app.setMainClass(ApplicationTest.class);
    app.addJar(jarWith("dep/inside.txt", "inside").getPath());
    // With ptf.pack.dependencies set to "true", the entries of the added jar are merged into the
    // packed jar. With "false" (below) the merge is left out and dep/inside.txt is absent.
    app.setAttribute("ptf.pack.dependencies", "true");
    try (JarFile jar = new JarFile(app.pack(out.getPath())))
    {
      assertEquals(ApplicationTest.class.getName(), jar.getManifest().getMainAttributes().getValue(Name.MAIN_CLASS));
      entry(jar, "com/evroto/prism/tf/application/ApplicationTest.class");
      assertEquals("inside", entry(jar, "dep/inside.txt"));
    }
    app.setAttribute("ptf.pack.dependencies", "false");
    // pack also accepts a full file path as the target.
    try (JarFile jar = new JarFile(app.pack(new File(out, "tool.jar").getPath())))
    {
      assertNull(jar.getEntry("dep/inside.txt"));
    }
  }

  @Test
  public void stringApplicationStoresIntoEachFile() throws Exception
  {
    StringApplication app = new StringApplicationImpl("text");
    app.set("<a/>");
    File f1 = new File(tmp.getRoot(), "one.xml"), f2 = new File(tmp.getRoot(), "two.xml");
    // store writes the same content to every path it is given; both files are expected to exist
    // afterwards.
    app.store(f1.getPath(), f2.getPath());
    assertEquals("<a/>", new String(Files.readAllBytes(f2.toPath())));
    assertTrue(f1.isFile());
    try
    {
      // A directory as the target is rejected.
      app.store(out.getPath());
      fail();
    }
    catch (IllegalArgumentException expected)
    {
    }
  }

  @Test
  public void urlApplicationReadsFileUrlsAndXmlPaths() throws Exception
  {
    File xml = tmp.newFile("app.xml");
    Files.write(xml.toPath(), "<app/>".getBytes());
    URLApplication app = new URLApplicationImpl("url");
    // A file: URI string is accepted, and getContent reads the text through it.
    app.setURL(xml.toURI().toString());
    assertEquals("<app/>", app.getContent());
    // A plain filesystem path is turned into the matching file URL.
    app.setURL(xml.getPath());
    assertEquals(xml.toURI().toURL(), app.getURL());
    // Text that is neither a URL nor a path leaves getURL returning null instead of throwing.
    app.setURL("not a url");
    assertNull(app.getURL());
  }
}
