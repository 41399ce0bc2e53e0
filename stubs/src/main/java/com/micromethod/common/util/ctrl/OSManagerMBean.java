// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.ctrl;

import com.micromethod.common.util.jmx.ObjectNameFactory;

import javax.management.ObjectName;

public interface OSManagerMBean
{
  ObjectName ONAME = ObjectNameFactory.create("com.micromethod.common.ctrl", "name=os");

  /**
   * "win" or "unix".
   */
  String getOSFamily();

  String getProgramFiles();
}
