// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Ant-style pattern scan of a directory, handed on to Ant's DirectoryScanner; the selectors are
 * applied to what it includes.
 */
public class DirectoryScanner
{
  public interface FileSelector
  {
    boolean isSelected(File basedir, String filename, File file);
  }

  private final org.apache.tools.ant.DirectoryScanner _scanner = new org.apache.tools.ant.DirectoryScanner();

  private final File _base;

  private FileSelector[] _selectors = new FileSelector[0];

  private String[] _included = new String[0];

  public DirectoryScanner(File base)
  {
    _base = base;
    _scanner.setBasedir(base);
  }

  public void setIncludes(String[] includes)
  {
    _scanner.setIncludes(Checker.isEmpty(includes) ? null : includes);
  }

  public void setSelectors(FileSelector[] selectors)
  {
    _selectors = selectors == null ? new FileSelector[0] : selectors;
  }

  public void applyDefaultExcludes()
  {
    _scanner.addDefaultExcludes();
  }

  public void scan()
  {
    _scanner.scan();
    List<String> retval = new ArrayList<String>();
    for (String name : _scanner.getIncludedFiles())
    {
      boolean selected = true;
      for (FileSelector selector : _selectors)
      {
        selected = selected && selector.isSelected(_base, name, new File(_base, name));
      }
      if (selected)
      {
        retval.add(name);
      }
    }
    _included = retval.toArray(new String[retval.size()]);
  }

  /**
   * Paths relative to the base directory.
   */
  public String[] getIncludedFiles()
  {
    return _included;
  }
}
