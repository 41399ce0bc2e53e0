// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.exec;

/**
 * Told how an asynchronous execution ended.
 */
public interface ExecuteResultHandler
{
  void onProcessComplete(int exitValue);

  void onProcessFailed(ExecuteException e);
}
