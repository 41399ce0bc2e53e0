// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.ctrl;

import com.micromethod.common.util.jmx.ObjectNameFactory;

import javax.management.ObjectName;

public interface ShellManagerMBean
{
  ObjectName ONAME = ObjectNameFactory.create("com.micromethod.common.ctrl", "name=shell");

  /**
   * Runs the command line to completion in the given working directory (null: the current one).
   */
  void run(String commandLine, String directory);
}
