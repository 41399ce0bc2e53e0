// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import com.micromethod.common.util.annotation.StringPart;

import java.lang.reflect.Field;

public class CodeUtils
{
  /**
   * The simple class name with each @StringPart field, e.g. ConfigurationItem[_name=MODE, _type=...].
   */
  public static String toStringByAnnotation(Object object)
  {
    StringBuilder buffer = new StringBuilder(object.getClass().getSimpleName()).append("[");
    String separator = "";
    for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
    {
      for (Field f : c.getDeclaredFields())
      {
        if (f.isAnnotationPresent(StringPart.class))
        {
          try
          {
            f.setAccessible(true);
            buffer.append(separator).append(f.getName()).append("=").append(f.get(object));
            separator = ", ";
          }
          catch (IllegalAccessException e)
          {
            throw new IllegalArgumentException(e);
          }
        }
      }
    }
    return buffer.append("]").toString();
  }
}
