/*
 * Declares the four two-string recording operations the handler exposes through JMX.
 */
package com.evroto.prism.tf;

public interface CommandHandlerMBean
{

  void success(String name, String desc);

  void fail(String name, String desc);

  void error(String name, String desc);

  void info(String name, String desc);
  
}
