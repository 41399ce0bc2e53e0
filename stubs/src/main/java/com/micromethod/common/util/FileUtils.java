// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

public class FileUtils
{
  /**
   * "demo.war" gives "demo"; a name without an extension is returned as it is.
   */
  public static String stripFilenameExtension(String path)
  {
    if (path == null)
    {
      return null;
    }
    int dot = path.lastIndexOf('.');
    int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return dot > separator ? path.substring(0, dot) : path;
  }

  public static void setContent(File file, String content) throws IOException
  {
    org.apache.commons.io.FileUtils.writeStringToFile(file, content, Charset.defaultCharset());
  }

  /**
   * True when the directory exists afterwards.
   */
  public static boolean createPath(File dir)
  {
    dir.mkdirs();
    return dir.isDirectory();
  }

  /**
   * True when the directory exists and is empty afterwards.
   */
  public static boolean createAndClear(File dir)
  {
    if (dir.exists() && !dir.isDirectory())
    {
      delete(dir);
    }
    if (!createPath(dir))
    {
      return false;
    }
    try
    {
      org.apache.commons.io.FileUtils.cleanDirectory(dir);
    }
    catch (IOException e)
    {
      return false;
    }
    return dir.list().length == 0;
  }

  /**
   * Deletes a file or a whole directory; true when it is gone.
   */
  public static boolean delete(File file)
  {
    org.apache.commons.io.FileUtils.deleteQuietly(file);
    return !file.exists();
  }

  /**
   * Copies the file beside itself as &lt;name&gt;.&lt;now&gt;.bak.
   */
  public static void backup(File file) throws IOException
  {
    org.apache.commons.io.FileUtils.copyFile(file, new File(file.getParentFile(), file.getName() + "." + DateUtils.now() + ".bak"));
  }

  public static boolean isValidReadableFile(File file)
  {
    return file != null && file.isFile() && file.canRead();
  }

  /**
   * Whether the file holds any of the keywords, or all of them with matchAll; false where the file
   * cannot be read.
   */
  public static boolean hasKeywords(String file, boolean ignoreCase, boolean matchAll, String[] keywords)
  {
    File f = new File(file);
    if (!isValidReadableFile(f) || Checker.isEmpty(keywords))
    {
      return false;
    }
    String content;
    try
    {
      content = org.apache.commons.io.FileUtils.readFileToString(f, Charset.defaultCharset());
    }
    catch (IOException e)
    {
      return false;
    }
    if (ignoreCase)
    {
      content = content.toLowerCase(Locale.ROOT);
    }
    for (String keyword : keywords)
    {
      boolean found = content.contains(ignoreCase ? keyword.toLowerCase(Locale.ROOT) : keyword);
      if (found != matchAll)
      {
        return found;
      }
    }
    return matchAll;
  }

  /**
   * The same test on every file under dir that matches the Ant-style pattern; true when any holds
   * the keywords.
   */
  public static boolean hasKeywords(String dir, String pattern, boolean ignoreCase, boolean matchAll, String[] keywords)
  {
    File base = new File(dir);
    if (!base.isDirectory())
    {
      return false;
    }
    DirectoryScanner scanner = new DirectoryScanner(base);
    scanner.setIncludes(new String[] { pattern });
    scanner.scan();
    for (String name : scanner.getIncludedFiles())
    {
      if (hasKeywords(new File(base, name).getPath(), ignoreCase, matchAll, keywords))
      {
        return true;
      }
    }
    return false;
  }
}
