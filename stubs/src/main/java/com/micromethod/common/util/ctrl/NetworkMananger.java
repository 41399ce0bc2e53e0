// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.ctrl;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Downloads over SFTP through JSch. The SFTP port is the system property "sftp.port", 22 by
 * default.
 */
public class NetworkMananger implements NetworkManangerMBean
{
  public String download(Protocol protocol, String host, String user, String pwd, String remotePath, String fileName, String dir, long timeout)
  {
    Session session = null;
    try
    {
      File target = dir == null ? Files.createTempDirectory("download").toFile() : new File(dir);
      target.mkdirs();
      File local = new File(target, fileName == null ? new File(remotePath).getName() : fileName);
      session = new JSch().getSession(user, host, Integer.getInteger("sftp.port", 22));
      session.setPassword(pwd);
      session.setConfig("StrictHostKeyChecking", "no");
      session.connect((int) timeout);
      ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
      sftp.connect((int) timeout);
      sftp.get(remotePath, local.getPath());
      local.setExecutable(true);
      return local.getPath();
    }
    catch (IOException | JSchException | SftpException e)
    {
      throw new IllegalArgumentException("Cannot download " + remotePath + " from " + host, e);
    }
    finally
    {
      if (session != null)
      {
        session.disconnect();
      }
    }
  }
}
