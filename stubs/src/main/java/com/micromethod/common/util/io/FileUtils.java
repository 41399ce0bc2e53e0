// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Commons IO's FileUtils, with writeStringToFile in the platform charset.
 */
public class FileUtils extends org.apache.commons.io.FileUtils
{
  public static void writeStringToFile(File file, String data) throws IOException
  {
    writeStringToFile(file, data, Charset.defaultCharset());
  }
}
