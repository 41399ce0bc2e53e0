// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.exec;

public class ExecuteException extends org.apache.commons.exec.ExecuteException
{
  private static final long serialVersionUID = 1L;

  public ExecuteException(String message, int exitValue, Throwable cause)
  {
    super(message, exitValue, cause);
  }
}
