// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

public class OSUtils
{
  public static boolean isFamilyWindows()
  {
    return System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
  }

  /**
   * The pid of a live process, other than this one, whose "pid command line" text holds every
   * keyword; null when there is none.
   */
  public static String findProcess(String[] keywords)
  {
    long self = ProcessHandle.current().pid();
    for (Iterator<ProcessHandle> i = ProcessHandle.allProcesses().iterator(); i.hasNext();)
    {
      ProcessHandle p = i.next();
      String commandLine = p.info().commandLine().orElse(null);
      if (p.pid() == self || commandLine == null || !p.isAlive())
      {
        continue;
      }
      String text = p.pid() + " " + commandLine;
      boolean all = true;
      for (String keyword : keywords)
      {
        all = all && text.contains(keyword);
      }
      if (all)
      {
        return String.valueOf(p.pid());
      }
    }
    return null;
  }

  /**
   * SIGKILL.
   */
  public static void killProcess(String pid)
  {
    if (pid != null)
    {
      ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroyForcibly);
    }
  }

  /**
   * SIGTERM.
   */
  public static void quitProcess(String pid)
  {
    if (pid != null)
    {
      ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
    }
  }

  /**
   * Sends the named signal, e.g. "SIGUSR2", through kill(1).
   */
  public static void postSignal(String pid, String signal)
  {
    if (pid == null)
    {
      return;
    }
    try
    {
      new ProcessBuilder("kill", "-" + signal.replaceFirst("^SIG", ""), pid).inheritIO().start().waitFor();
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }
}
