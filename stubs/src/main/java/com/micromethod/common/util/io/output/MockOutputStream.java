// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.io.output;

import java.io.OutputStream;

/**
 * An output stream that discards all it is given.
 */
public class MockOutputStream extends OutputStream
{
  public static final MockOutputStream NULL_OUTPUT_STREAM = new MockOutputStream();

  @Override
  public void write(int b)
  {
  }

  @Override
  public void write(byte[] b, int off, int len)
  {
  }
}
