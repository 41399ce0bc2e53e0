// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import java.util.Map;

public class CollectionUtils
{
  public static boolean isEmpty(Map<?, ?> map)
  {
    return map == null || map.isEmpty();
  }
}
