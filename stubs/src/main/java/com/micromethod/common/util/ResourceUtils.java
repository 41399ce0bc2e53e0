// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import java.net.MalformedURLException;
import java.net.URL;

public class ResourceUtils
{
  public static boolean isUrl(String location)
  {
    if (location == null)
    {
      return false;
    }
    try
    {
      new URL(location);
      return true;
    }
    catch (MalformedURLException e)
    {
      return false;
    }
  }
}
