// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

public class Checker
{
  public static boolean isEmpty(Object[] array)
  {
    return array == null || array.length == 0;
  }
}
