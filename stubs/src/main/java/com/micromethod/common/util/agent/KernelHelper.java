// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.agent;

public class KernelHelper
{
  /**
   * The port of the kernel's JMX RMI registry when conf/sipenv.properties names none.
   */
  public static final int DEFAULT_KERNEL_PORT = 1099;
}
