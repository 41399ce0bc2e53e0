// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.ctrl;

import com.micromethod.common.util.OSUtils;

/**
 * The program files directory is the system property "program.files", /opt by default.
 */
public class OSManager implements OSManagerMBean
{
  public String getOSFamily()
  {
    return OSUtils.isFamilyWindows() ? "win" : "unix";
  }

  public String getProgramFiles()
  {
    return System.getProperty("program.files", "/opt");
  }
}
