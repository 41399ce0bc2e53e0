// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import java.io.File;
import java.net.URISyntaxException;

public class ClassUtils
{
  public static Class<?> resolveClassName(String name, ClassLoader loader)
  {
    try
    {
      return Class.forName(name, false, loader);
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalArgumentException("Cannot find class: " + name, e);
    }
  }

  /**
   * The class-path root (directory or jar) that the class was loaded from.
   */
  public static String getClassDir(Class<?> clz)
  {
    try
    {
      return new File(clz.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
    }
    catch (URISyntaxException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  public static File getClassFile(Class<?> clz)
  {
    return new File(getClassDir(clz), clz.getName().replace('.', File.separatorChar) + ".class");
  }
}
