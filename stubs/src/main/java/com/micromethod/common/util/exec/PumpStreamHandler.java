// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.exec;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Commons Exec's PumpStreamHandler, with an in-memory stream to read a child's output from.
 */
public class PumpStreamHandler extends org.apache.commons.exec.PumpStreamHandler
{
  public PumpStreamHandler(OutputStream out)
  {
    super(out);
  }

  public PumpStreamHandler(OutputStream out, OutputStream err)
  {
    super(out, err);
  }

  public static class DefaultOutputStream extends ByteArrayOutputStream
  {
    public synchronized String getOutput()
    {
      return toString();
    }

    @Override
    public void close()
    {
    }
  }
}
