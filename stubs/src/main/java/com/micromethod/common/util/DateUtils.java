// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils
{
  /**
   * The current time as a stamp that is safe in a file name, e.g. 20261217-213000-123.
   */
  public static String now()
  {
    return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
  }
}
