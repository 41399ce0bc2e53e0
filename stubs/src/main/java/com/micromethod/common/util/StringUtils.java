// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

public class StringUtils
{
  public static String capitalize(String text)
  {
    if (isEmpty(text))
    {
      return text;
    }
    return Character.toUpperCase(text.charAt(0)) + text.substring(1);
  }

  public static boolean isEmpty(String text)
  {
    return text == null || text.length() == 0;
  }

  /**
   * "true", "yes", "on" and "1", in any case, are true; anything else, null included, is false.
   */
  public static boolean toBoolean(String text)
  {
    if (text == null)
    {
      return false;
    }
    String s = text.trim();
    return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
  }

  public static String trim(String text)
  {
    return text == null ? null : text.trim();
  }

  public static String trimLeading(String text, String prefix)
  {
    if (text == null || prefix == null)
    {
      return text;
    }
    return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
  }
}
