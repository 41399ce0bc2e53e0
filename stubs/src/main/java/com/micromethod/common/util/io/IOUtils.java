// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.io;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Commons IO's IOUtils, with toInputStream in the platform charset.
 */
public class IOUtils extends org.apache.commons.io.IOUtils
{
  public static InputStream toInputStream(String input)
  {
    return toInputStream(input, Charset.defaultCharset());
  }
}
