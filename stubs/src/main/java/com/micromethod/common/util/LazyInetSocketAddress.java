// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

/**
 * A host and port kept as given; the name is resolved only by whoever connects.
 */
public class LazyInetSocketAddress
{
  private final String _hostName;

  private final int _port;

  public LazyInetSocketAddress(String hostName, int port)
  {
    _hostName = hostName;
    _port = port;
  }

  public String getHostName()
  {
    return _hostName;
  }

  public int getPort()
  {
    return _port;
  }
}
