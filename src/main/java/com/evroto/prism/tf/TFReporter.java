/*
 * Client-side counterpart of the handler. It opens a JMX connection to a given address, or to the
 * preferred loopback address, and forwards each success, error, fail or info report as an
 * operation call on the MBean named ONAME_HANDLER. The connection is made once in the constructor
 * and reused for every call. Each get call builds a new reporter and therefore opens a new
 * connection.
 */
package com.evroto.prism.tf;

import com.micromethod.common.util.NetworkUtils;
import com.micromethod.common.util.jmx.JmxHelper;
import com.micromethod.common.util.jmx.ObjectNameFactory;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

public class TFReporter
{
  
  private static final String DOMAIN_NAME = "com.evroto.prism.tf";

  /**
   * Built from the domain plus name=handler; a handler must be registered on the server under this
   * same name for the invocations to reach it.
   */
  public static final ObjectName ONAME_HANDLER = ObjectNameFactory.create(DOMAIN_NAME, "name=handler");
  
  public static TFReporter get(int port)
  {
    return new TFReporter(port);
  }

  public static TFReporter get(String address, int port)
  {
    return new TFReporter(address, port);
  }
  
  private MBeanServerConnection _server = null;
  
  protected TFReporter(int port)
  {
    this(NetworkUtils.getPreferLoopbackAddress(), port);
  }
  
  /**
   * The connector is opened first and then asked for its server connection; an IOException at that
   * step is rethrown unchecked as IllegalArgumentException.
   */
  protected TFReporter(String address, int port)
  {
    JMXConnector jmxc = JmxHelper.connect(address, port, null, null);
    try
    {
      _server = jmxc.getMBeanServerConnection();
    }
    catch(IOException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  public void success(String name, String desc)
  {
    // The signature array names java.lang.String twice so the server selects the two-string
    // success operation declared by CommandHandlerMBean.
    JmxHelper.invokeMBean(_server, ONAME_HANDLER, "success", new String[] { name, desc }, new String[] {
        String.class.getName(), String.class.getName()});
  }

  public void error(String name, String desc)
  {
    JmxHelper.invokeMBean(_server, ONAME_HANDLER, "error", new String[] { name, desc }, new String[] {
        String.class.getName(), String.class.getName()});
  }

  public void fail(String name, String desc)
  {
    JmxHelper.invokeMBean(_server, ONAME_HANDLER, "fail", new String[] { name, desc }, new String[] {
        String.class.getName(), String.class.getName()});
  }

  public void info(String name, String desc)
  {
    JmxHelper.invokeMBean(_server, ONAME_HANDLER, "info", new String[] { name, desc }, new String[] {
        String.class.getName(), String.class.getName()});
  }

}
