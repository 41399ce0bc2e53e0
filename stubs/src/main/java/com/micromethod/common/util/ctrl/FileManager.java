// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.ctrl;

import com.micromethod.common.util.FileUtils;
import com.micromethod.common.util.JarUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager implements FileManagerMBean
{
  /**
   * Empties a directory; anything else is left as it is.
   */
  public void clear(String path)
  {
    File dir = new File(path);
    if (dir.isDirectory())
    {
      FileUtils.createAndClear(dir);
    }
  }

  /**
   * Deletes a file or a whole directory; a missing path does nothing.
   */
  public void delete(String path)
  {
    FileUtils.delete(new File(path));
  }

  /**
   * The path of name under dir, whether or not it exists.
   */
  public String find(String dir, String name)
  {
    return new File(dir, name).getPath();
  }

  public boolean isExist(String path)
  {
    return new File(path).exists();
  }

  /**
   * Archives the directory, under its own name, into the zip.
   */
  public void jar(String srcDir, String zip)
  {
    try
    {
      JarUtils.jar(new FileOutputStream(zip), new File[] { new File(srcDir) }, null, null, null);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  public void unjar(String zip, String destDir)
  {
    try
    {
      JarUtils.unjar(new FileInputStream(zip), new File(destDir), false);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  public void write(String path, byte[] data)
  {
    try
    {
      org.apache.commons.io.FileUtils.writeByteArrayToFile(new File(path), data);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
