// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

/**
 * A flag that one thread presses and another reads.
 */
public class Button
{
  private volatile boolean _down = false;

  public void down()
  {
    _down = true;
  }

  public boolean isDown()
  {
    return _down;
  }
}
