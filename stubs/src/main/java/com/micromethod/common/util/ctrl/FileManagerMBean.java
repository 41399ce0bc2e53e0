// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.ctrl;

import com.micromethod.common.util.jmx.ObjectNameFactory;

import javax.management.ObjectName;

/**
 * File operations on the host that serves it.
 */
public interface FileManagerMBean
{
  ObjectName ONAME = ObjectNameFactory.create("com.micromethod.common.ctrl", "name=file");

  void clear(String path);

  void delete(String path);

  String find(String dir, String name);

  boolean isExist(String path);

  void jar(String srcDir, String zip);

  void unjar(String zip, String destDir);

  void write(String path, byte[] data);
}
