// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.agent;

import com.micromethod.common.util.xml.XmlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Edits a Prism install's files:
 * <ul>
 * <li>conf/sipmethod.xml: one element per section under the root; ports are the "port" attribute
 * of SIP and HTTP, "client-port" and "server-port" of XMPP, and MediaControl's "wave-uri";</li>
 * <li>conf/config.xml: RTP "base-port" and MRCP "listen-port";</li>
 * <li>conf/sipenv.properties: kernel.rmi.address and kernel.rmi.port;</li>
 * <li>conf/log4j.properties: the level before the first comma of log4j.rootLogger;</li>
 * <li>conf/license.xml and conf/vxlaunch.xml: the root's "license-port";</li>
 * <li>conf/version.xml: the version as the root's text.</li>
 * </ul>
 */
public class PrismAgent implements PrismAgentMBean
{
  private static final String RMI_ADDRESS = "kernel.rmi.address";

  private static final String RMI_PORT = "kernel.rmi.port";

  private static final String ROOT_LOGGER = "log4j.rootLogger";

  public String getVersion(String versionFile)
  {
    return read(versionFile).getTextContent().trim();
  }

  /**
   * Every section of that name gives way to the fragments, in the place of the first one.
   */
  public void setSections(String sipmethodFile, String section, String[] fragments)
  {
    Element root = read(sipmethodFile);
    NodeList found = root.getElementsByTagName(section);
    Node[] old = new Node[found.getLength()];
    for (int i = 0; i < old.length; i++)
    {
      old[i] = found.item(i);
    }
    Node before = old.length == 0 ? null : old[0];
    Node parent = before == null ? root : before.getParentNode();
    for (String fragment : fragments)
    {
      try
      {
        parent.insertBefore(root.getOwnerDocument().importNode(XmlHelper.parse(fragment), true), before);
      }
      catch (IOException e)
      {
        throw new IllegalArgumentException("Bad section: " + fragment, e);
      }
    }
    for (Node n : old)
    {
      n.getParentNode().removeChild(n);
    }
    write(sipmethodFile, root);
  }

  public void setRMIPort(String envFile, int port)
  {
    Properties p = load(envFile);
    p.setProperty(RMI_PORT, String.valueOf(port));
    store(envFile, p);
  }

  public int getRMIPort(String envFile, int defaultPort)
  {
    String port = load(envFile).getProperty(RMI_PORT);
    return port == null ? defaultPort : Integer.parseInt(port.trim());
  }

  public String getRMIAddress(String envFile)
  {
    return load(envFile).getProperty(RMI_ADDRESS, "127.0.0.1").trim();
  }

  public void setLoggingLevel(String log4jFile, String level)
  {
    Properties p = load(log4jFile);
    String logger = p.getProperty(ROOT_LOGGER, "");
    int comma = logger.indexOf(',');
    p.setProperty(ROOT_LOGGER, comma < 0 ? level : level + logger.substring(comma));
    store(log4jFile, p);
  }

  public void setSIPPort(String sipmethodFile, int port)
  {
    setAttribute(sipmethodFile, "SIP", "port", String.valueOf(port));
  }

  public void setHTTPPort(String sipmethodFile, int port)
  {
    setAttribute(sipmethodFile, "HTTP", "port", String.valueOf(port));
  }

  /**
   * type is "client" or "server".
   */
  public void setXMPPPort(String sipmethodFile, String type, int port)
  {
    setAttribute(sipmethodFile, "XMPP", type + "-port", String.valueOf(port));
  }

  public void setRTPBasePort(String configFile, int port)
  {
    setAttribute(configFile, "RTP", "base-port", String.valueOf(port));
  }

  public void setMRCPListenPort(String configFile, int port)
  {
    setAttribute(configFile, "MRCP", "listen-port", String.valueOf(port));
  }

  /**
   * Points MediaControl at the media server's MRCP port, e.g. mrcp://127.0.0.1:6075.
   */
  public void setWaveURI(String sipmethodFile, String configFile)
  {
    String port = ((Element) read(configFile).getElementsByTagName("MRCP").item(0)).getAttribute("listen-port");
    setAttribute(sipmethodFile, "MediaControl", "wave-uri", "mrcp://127.0.0.1:" + port);
  }

  public void setLicense(String licenseFile, String launchFile, int port)
  {
    for (String file : new String[] { licenseFile, launchFile })
    {
      Element root = read(file);
      root.setAttribute("license-port", String.valueOf(port));
      write(file, root);
    }
  }

  private void setAttribute(String file, String section, String name, String value)
  {
    Element root = read(file);
    NodeList sections = root.getElementsByTagName(section);
    if (sections.getLength() == 0)
    {
      throw new IllegalArgumentException("No " + section + " in " + file);
    }
    ((Element) sections.item(0)).setAttribute(name, value);
    write(file, root);
  }

  private Element read(String file)
  {
    try
    {
      return XmlHelper.parse(new FileInputStream(file));
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Cannot read " + file, e);
    }
  }

  private void write(String file, Element root)
  {
    try
    {
      XmlHelper.write(root, new FileOutputStream(file));
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Cannot write " + file, e);
    }
  }

  private Properties load(String file)
  {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      p.load(in);
      return p;
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Cannot read " + file, e);
    }
  }

  private void store(String file, Properties p)
  {
    try (OutputStream out = new FileOutputStream(new File(file)))
    {
      p.store(out, null);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Cannot write " + file, e);
    }
  }
}
