// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.exec;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.exec.ExecuteWatchdog;

/**
 * Commons Exec's executor with a watchdog, so that destroy ends a child still running.
 */
public class DefaultExecutor extends org.apache.commons.exec.DefaultExecutor
{
  private final ExecuteWatchdog _watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);

  @SuppressWarnings("deprecation")
  public DefaultExecutor()
  {
    setWatchdog(_watchdog);
  }

  public void executeAsync(CommandLine command, Map<String, String> environment, final ExecuteResultHandler handler) throws IOException
  {
    execute(command, environment, new org.apache.commons.exec.ExecuteResultHandler()
    {
      @Override
      public void onProcessComplete(int exitValue)
      {
        handler.onProcessComplete(exitValue);
      }

      @Override
      public void onProcessFailed(org.apache.commons.exec.ExecuteException e)
      {
        handler.onProcessFailed(new ExecuteException(e.getMessage(), e.getExitValue(), e));
      }
    });
  }

  public void destroy()
  {
    _watchdog.destroyProcess();
  }
}
