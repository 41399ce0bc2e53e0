// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.ctrl;

import com.micromethod.common.util.jmx.ObjectNameFactory;

import javax.management.ObjectName;

public interface NetworkManangerMBean
{
  ObjectName ONAME = ObjectNameFactory.create("com.micromethod.common.ctrl", "name=network");

  enum Protocol
  {
    SFTP
  }

  /**
   * Fetches remotePath from host into dir (null: a temp directory), as fileName (null: the remote
   * name); returns the local path.
   */
  String download(Protocol protocol, String host, String user, String pwd, String remotePath, String fileName, String dir, long timeout);
}
