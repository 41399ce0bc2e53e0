// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ObjectNameFactory
{
  /**
   * domain:properties, e.g. create("com.evroto.prism.tf", "name=handler").
   */
  public static ObjectName create(String domain, String properties)
  {
    try
    {
      return new ObjectName(domain + ":" + properties);
    }
    catch (MalformedObjectNameException e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
