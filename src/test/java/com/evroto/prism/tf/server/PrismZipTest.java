package com.evroto.prism.tf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evroto.prism.tf.ConfigurationItems;
import com.evroto.prism.tf.TestFramework;
import com.micromethod.common.util.JarUtils;
import com.micromethod.common.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrismZipTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestFramework fw;

  private File zip;

  /**
   * An SFTP server on 127.0.0.1 rooted in root, for user "ptf" with password "secret"; the SFTP
   * port setting points at it.
   */
  public static SshServer sftpServer(File root) throws Exception
  {
    SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    sshd.setPort(0);
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    sshd.setPasswordAuthenticator((user, password, session) -> "ptf".equals(user) && "secret".equals(password));
    sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
    sshd.start();
    System.setProperty("sftp.port", String.valueOf(sshd.getPort()));
    return sshd;
  }

  @Before
  public void setUp() throws Exception
  {
    fw = TestFramework.create(NetworkUtils.getFreePort()).setHome(tmp.newFolder("home").getPath());
    fw.setAttribute("ptf.tmp.dir", tmp.newFolder("ptf-tmp").getPath());
    zip = new File(tmp.newFolder("served"), "prism.zip");
    JarUtils.jar(new FileOutputStream(zip), new File("stubs/prism").listFiles(), null, null, null);
  }

  @After
  public void tearDown()
  {
    TestFramework.release(fw);
  }

  @Test
  public void localZipIsUnpackedIntoTargetOrTemp() throws Exception
  {
    File target = new File(tmp.getRoot(), "installed");
    PrismServer server = fw.createPrismServer(zip.getPath(), target.getPath());
    assertEquals("3.2.0-standin", server.getVersion());
    assertEquals(target.getAbsolutePath(), server.getHome());
    server.set(ConfigurationItems.SIP_PORT, NetworkUtils.getFreePort()).set(ConfigurationItems.RMICTRL_PORT, NetworkUtils.getFreePort());
    server.start("zip");
    assertTrue(server.isRunning());
    server.stop();
    assertFalse(server.isRunning());
    assertEquals("3.2.0-standin", fw.createPrismServer(zip.getPath()).getVersion());
  }

  @Test
  public void sftpZipIsDownloadedThenUnpacked() throws Exception
  {
    SshServer sshd = sftpServer(zip.getParentFile());
    try
    {
      assertEquals("3.2.0-standin", fw.createPrismServer("sftp://ptf:secret@127.0.0.1/prism.zip").getVersion());
      try
      {
        fw.createPrismServer("sftp://ptf:wrong@127.0.0.1/prism.zip");
        fail();
      }
      catch (IllegalArgumentException expected)
      {
      }
    }
    finally
    {
      sshd.stop(true);
    }
  }
}
