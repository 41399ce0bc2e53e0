// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

public class NetworkUtils
{
  private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

  /**
   * The address that servers listen on; this replacement serves on the loopback interface only.
   */
  public static String getPreferAnyAddress()
  {
    return LOOPBACK;
  }

  public static String getPreferLoopbackAddress()
  {
    return LOOPBACK;
  }

  /**
   * A port that nothing listens on right now.
   */
  public static int getFreePort()
  {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      return socket.getLocalPort();
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * "host[:port]"; without a port, defaultPort.
   */
  public static LazyInetSocketAddress translateAddress(String address, int defaultPort)
  {
    int colon = address.lastIndexOf(':');
    if (colon < 0)
    {
      return new LazyInetSocketAddress(address, defaultPort);
    }
    return new LazyInetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
  }

  /**
   * Sends the data as one UDP datagram.
   */
  public static void sendPacket(byte[] data, String host, int port)
  {
    try (DatagramSocket socket = new DatagramSocket())
    {
      socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
