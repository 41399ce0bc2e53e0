// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

public class Assert
{
  public static void isTrue(boolean expression)
  {
    if (!expression)
    {
      throw new IllegalArgumentException("Assertion failed: expression is not true");
    }
  }

  public static void notNull(Object object)
  {
    notNull(object, "Assertion failed: object is null");
  }

  public static void notNull(Object object, String message)
  {
    if (object == null)
    {
      throw new IllegalArgumentException(message);
    }
  }
}
