// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.ctrl;

import com.micromethod.common.util.exec.CommandLine;
import com.micromethod.common.util.exec.DefaultExecutor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs command lines to completion, with PROGRAM_FILES set to what OSManager reports.
 */
public class ShellManager implements ShellManagerMBean
{
  public void run(String commandLine, String directory)
  {
    DefaultExecutor executor = new DefaultExecutor();
    if (directory != null)
    {
      executor.setWorkingDirectory(new File(directory));
    }
    Map<String, String> environment = new HashMap<String, String>(System.getenv());
    environment.put("PROGRAM_FILES", new OSManager().getProgramFiles());
    try
    {
      executor.execute(CommandLine.parse(commandLine), environment);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Failed: " + commandLine, e);
    }
  }
}
