// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.exec;

/**
 * Commons Exec's CommandLine: parse keeps quoted arguments whole.
 */
public class CommandLine extends org.apache.commons.exec.CommandLine
{
  protected CommandLine(org.apache.commons.exec.CommandLine other)
  {
    super(other);
  }

  public static CommandLine parse(String line)
  {
    return new CommandLine(org.apache.commons.exec.CommandLine.parse(line));
  }
}
