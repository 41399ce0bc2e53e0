// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.loader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class ClassLoaderUtils
{
  /**
   * A URLClassLoader over the directories, then the jars.
   */
  public static ClassLoader createClassLoader(File[] dirs, File[] jars, ClassLoader parent) throws MalformedURLException
  {
    List<URL> urls = new ArrayList<URL>();
    for (File[] files : new File[][] { dirs, jars })
    {
      if (files != null)
      {
        for (File f : files)
        {
          urls.add(f.toURI().toURL());
        }
      }
    }
    return new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
  }
}
