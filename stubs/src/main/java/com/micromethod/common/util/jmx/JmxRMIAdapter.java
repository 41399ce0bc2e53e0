// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.jmx;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * Serves an MBean server over JMX RMI: an RMI registry on the port, bound to the address, holding
 * the connector under "jmxrmi". RMI keeps a port it has listened on, so the registry of a port is
 * kept for the JVM, and a later adapter on the port serves through it again.
 */
public class JmxRMIAdapter
{
  private static final Map<Integer, Registry> REGISTRIES = new HashMap<Integer, Registry>();

  private final String _domain;

  private final String _address;

  private final int _port;

  private final String _user;

  private final String _pwd;

  private MBeanServer _server;

  private JMXConnectorServer _connector;

  public JmxRMIAdapter(String domain, String address, int port, String user, String pwd)
  {
    _domain = domain;
    _address = address;
    _port = port;
    _user = user;
    _pwd = pwd;
  }

  public void init(MBeanServer server)
  {
    _server = server;
  }

  public synchronized void start()
  {
    try
    {
      // Remote stubs carry this host, so clients call back on the served address.
      if (System.getProperty("java.rmi.server.hostname") == null)
      {
        System.setProperty("java.rmi.server.hostname", _address);
      }
      synchronized (REGISTRIES)
      {
        if (!REGISTRIES.containsKey(_port))
        {
          REGISTRIES.put(_port, LocateRegistry.createRegistry(_port, null, new BoundSocketFactory(_address)));
        }
      }
      Map<String, Object> env = new HashMap<String, Object>();
      env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new BoundSocketFactory(_address));
      if (_user != null)
      {
        env.put(JMXConnectorServer.AUTHENTICATOR, (javax.management.remote.JMXAuthenticator) credentials -> {
          String[] pair = (String[]) credentials;
          if (pair == null || !_user.equals(pair[0]) || !String.valueOf(_pwd).equals(pair[1]))
          {
            throw new SecurityException("Bad credentials for " + _domain);
          }
          return new javax.security.auth.Subject();
        });
      }
      _connector = JMXConnectorServerFactory.newJMXConnectorServer(JmxHelper.serviceURL(_address, _port), env, _server);
      _connector.start();
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot serve JMX on " + _address + ":" + _port, e);
    }
  }

  public synchronized void stop()
  {
    try
    {
      if (_connector != null)
      {
        _connector.stop();
      }
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      _connector = null;
    }
  }

  public synchronized void destroy()
  {
    stop();
    _server = null;
  }

  private static class BoundSocketFactory implements RMIServerSocketFactory, Serializable
  {
    private static final long serialVersionUID = 1L;

    private final String _address;

    BoundSocketFactory(String address)
    {
      _address = address;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException
    {
      return new ServerSocket(port, 50, InetAddress.getByName(_address));
    }
  }
}
