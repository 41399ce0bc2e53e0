// Stands in for the Prism application server's kernel (see README, stubs/prism). Run by prism.sh
// as a single-file Java program: it serves the kernel MBean over JMX RMI at the address and port
// of conf/sipenv.properties, says in logs/sipmethod.log that it is up, and runs until SIGTERM.
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Map;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Kernel
{
  /**
   * A dynamic MBean, so that getRuntimeReport is an operation rather than an attribute.
   */
  static class Impl implements DynamicMBean
  {
    private final File _home;

    Impl(File home)
    {
      _home = home;
    }

    /**
     * The install as it is now: version, SIP and HTTP ports, and the applications deployed.
     */
    public String getRuntimeReport() throws Exception
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Element config = factory.newDocumentBuilder().parse(new File(_home, "conf/sipmethod.xml")).getDocumentElement();
      String version = factory.newDocumentBuilder().parse(new File(_home, "conf/version.xml")).getDocumentElement().getTextContent().trim();
      Document report = factory.newDocumentBuilder().newDocument();
      Element root = report.createElement("runtime-report");
      report.appendChild(root);
      root.setAttribute("version", version);
      root.setAttribute("home", _home.getPath());
      for (String connector : new String[] { "SIP", "HTTP" })
      {
        Element e = report.createElement(connector);
        e.setAttribute("port", ((Element) config.getElementsByTagName(connector).item(0)).getAttribute("port"));
        root.appendChild(e);
      }
      Element apps = report.createElement("applications");
      root.appendChild(apps);
      for (String dir : new String[] { "apps", "server/apps" })
      {
        String[] names = new File(_home, dir).list();
        for (String name : names == null ? new String[0] : names)
        {
          if (!name.startsWith("."))
          {
            Element app = report.createElement("application");
            app.setAttribute("name", name);
            app.setAttribute("location", dir);
            apps.appendChild(app);
          }
        }
      }
      StringWriter out = new StringWriter();
      javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.transform(new DOMSource(report), new StreamResult(out));
      return out.toString();
    }

    public Object invoke(String action, Object[] params, String[] signature) throws MBeanException, ReflectionException
    {
      if (!"getRuntimeReport".equals(action))
      {
        throw new ReflectionException(new NoSuchMethodException(action));
      }
      try
      {
        return getRuntimeReport();
      }
      catch (Exception e)
      {
        throw new MBeanException(e);
      }
    }

    public MBeanInfo getMBeanInfo()
    {
      return new MBeanInfo(getClass().getName(), "Prism kernel", null, null, new MBeanOperationInfo[] {
          new MBeanOperationInfo("getRuntimeReport", "runtime report", null, String.class.getName(), MBeanOperationInfo.INFO) }, null);
    }

    public Object getAttribute(String name) throws AttributeNotFoundException
    {
      throw new AttributeNotFoundException(name);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException
    {
      throw new AttributeNotFoundException(attribute.getName());
    }

    public AttributeList getAttributes(String[] names)
    {
      return new AttributeList();
    }

    public AttributeList setAttributes(AttributeList attributes)
    {
      return new AttributeList();
    }
  }

  private static void log(File home, String line)
  {
    File logs = new File(home, "logs");
    logs.mkdirs();
    try (FileWriter w = new FileWriter(new File(logs, "sipmethod.log"), true))
    {
      w.write(new java.util.Date() + " " + line + System.lineSeparator());
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) throws Exception
  {
    File home = new File(System.getProperty("kernel.home"));
    Properties env = new Properties();
    try (InputStream in = new FileInputStream(new File(home, "conf/sipenv.properties")))
    {
      env.load(in);
    }
    String address = env.getProperty("kernel.rmi.address", "127.0.0.1").trim();
    int port = Integer.parseInt(env.getProperty("kernel.rmi.port", "1099").trim());
    System.setProperty("java.rmi.server.hostname", address);
    RMIServerSocketFactory ssf = p -> new ServerSocket(p, 50, InetAddress.getByName(address));
    LocateRegistry.createRegistry(port, null, ssf);
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    server.registerMBean(new Impl(home), new ObjectName("com.micromethod.common:type=server.core,name=kernel"));
    JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + address + ":" + port + "/jmxrmi"),
        Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf), server).start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> log(home, "#LAUNCHER#: Evroto Prism Application Server is shut down")));
    log(home, "#LAUNCHER#: Evroto Prism Application Server is started up");
    log(home, "#KERNEL#: All modules are started");
    Thread.currentThread().join();
  }
}
