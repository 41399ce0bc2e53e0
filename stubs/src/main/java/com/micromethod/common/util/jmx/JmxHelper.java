// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.jmx;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * JMX calls whose failures are unchecked (IllegalArgumentException).
 */
public class JmxHelper
{
  static JMXServiceURL serviceURL(String host, int port) throws java.net.MalformedURLException
  {
    return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
  }

  /**
   * Connects to what a JmxRMIAdapter serves at host:port; credentials are sent when user is set.
   */
  public static JMXConnector connect(String host, int port, String user, String pwd)
  {
    try
    {
      Map<String, Object> env = new HashMap<String, Object>();
      if (user != null)
      {
        env.put(JMXConnector.CREDENTIALS, new String[] { user, pwd });
      }
      return JMXConnectorFactory.connect(serviceURL(host, port), env);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Cannot connect to " + host + ":" + port, e);
    }
  }

  public static Object invokeMBean(MBeanServerConnection connection, ObjectName name, String operation, Object[] params, String[] signature)
  {
    try
    {
      return connection.invoke(name, operation, params, signature);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Cannot invoke " + name + "." + operation, e);
    }
  }

  public static void registerMBean(MBeanServer server, ObjectName name, Object mbean)
  {
    try
    {
      server.registerMBean(mbean, name);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Cannot register " + name, e);
    }
  }

  public static void unregisterMBean(MBeanServer server, ObjectName name)
  {
    try
    {
      server.unregisterMBean(name);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Cannot unregister " + name, e);
    }
  }
}
