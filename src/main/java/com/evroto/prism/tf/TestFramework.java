package com.evroto.prism.tf;

import com.micromethod.common.util.Assert;
import com.micromethod.common.util.AttributeContainer;
import com.micromethod.common.util.DateUtils;
import com.micromethod.common.util.JarUtils;
import com.micromethod.common.util.LazyInetSocketAddress;
import com.micromethod.common.util.NetworkUtils;
import com.micromethod.common.util.StringUtils;
import com.micromethod.common.util.ctrl.FileManagerMBean;
import com.micromethod.common.util.ctrl.NetworkMananger;
import com.micromethod.common.util.ctrl.NetworkManangerMBean;
import com.micromethod.common.util.ctrl.OSManagerMBean;
import com.micromethod.common.util.ctrl.ShellManagerMBean;
import com.micromethod.common.util.io.FileUtils;
import com.micromethod.common.util.io.IOUtils;
import com.micromethod.common.util.jmx.JmxHelper;
import com.micromethod.common.util.jmx.JmxRMIAdapter;
import com.micromethod.common.util.jmx.ObjectNameFactory;
import com.micromethod.common.util.xml.XmlHelper;
import com.evroto.prism.tf.application.FileApplication;
import com.evroto.prism.tf.application.ServletApplication;
import com.evroto.prism.tf.application.impl.FileApplicationImpl;
import com.evroto.prism.tf.application.impl.ServletApplicationImpl;
import com.evroto.prism.tf.server.PrismServer;
import com.evroto.prism.tf.server.Server;
import com.evroto.prism.tf.server.impl.LocalPrismServerImpl;
import com.evroto.prism.tf.server.impl.RemotePrismServerBase;
import com.evroto.prism.tf.server.impl.RemotePrismServerImpl;
import com.evroto.prism.tf.simulator.sipp.SippSimulator;
import com.evroto.prism.tf.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.log4j.Logger;

/**
 * Keeps one instance per JMX port. Each instance serves its command handler MBean through an RMI
 * adaptor and writes report files under its home directory.
 */
public class TestFramework
{
  private static final Logger log = Logger.getLogger(TestFramework.class);

  private static final String DOMAIN_NAME = "com.evroto.prism.tf";

  /**
   * Maps JMX port to instance. All access synchronizes on the map itself, so create and release
   * can run from different threads.
   */
  private static Map<Integer, TestFramework> _frameworks = new HashMap<Integer, TestFramework>(1);
  
  public static enum RTYPE {ERROR, FAIL, SUCCESS, INFO}

  public static final ObjectName ONAME_HANDLER = ObjectNameFactory.create(DOMAIN_NAME, "name=handler");

  /**
   * The same port always returns the same instance until it is released. The adaptor is therefore
   * never started twice on one port.
   */
  public static TestFramework create(int port)
  {
    synchronized (_frameworks)
    {
      TestFramework retval = _frameworks.get(port);
      if(retval == null)
      {
        retval = new TestFramework(port);
        _frameworks.put(port, retval);
      }
      return retval;
    }
  }

  /**
   * Unregisters the port first, so a later create on that port builds a new instance. Returns
   * whether the finished run succeeded.
   */
  public static boolean release(TestFramework framework)
  {
    synchronized (_frameworks)
    {
      _frameworks.remove(framework.getPort());
    }
    return framework.release();
  }

  private MBeanServer _server;

  private JmxRMIAdapter _adaptor;

  private CommandHandler _handler;

  private int _port = -1;

  private String _date;

  private String _home;

  private AttributeContainer _container = new AttributeContainer();

  private TestFramework(int port)
  {
    // Sets the date prefix before any report can be written.
    go();
    _port = port;
    _server = ManagementFactory.getPlatformMBeanServer();
    _adaptor = new JmxRMIAdapter(DOMAIN_NAME, NetworkUtils.getPreferAnyAddress(), port, null, null);
    _adaptor.init(_server);
    _adaptor.start();
    _handler = new CommandHandler();
    // The handler is registered only after the adaptor has started.
    JmxHelper.registerMBean(_server, ONAME_HANDLER, _handler);
  }

  /**
   * Stops the JMX side, then writes the handler's report. Parsed XML is preferred, and the raw
   * string is written if parsing or writing fails. Only a failure of that fallback is thrown.
   */
  private boolean release()
  {
    JmxHelper.unregisterMBean(_server, ONAME_HANDLER);
    _adaptor.stop();
    _adaptor.destroy();
    _adaptor = null;
    _server = null;
    String xml = _handler.genReport();
    // nanoTime keeps names distinct when two reports share the same timestamp.
    File report = new File(getHome(), _date + "-ptf-report-" + DateUtils.now() + "-"+System.nanoTime()+".xml");
    try
    {
      XmlHelper.write(XmlHelper.parse(xml), new FileOutputStream(report));
    }
    catch (Throwable t)
    {
      try
      {
        FileUtils.writeStringToFile(report, xml);
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
    }
    finally
    {
      // Runs even if writing fails, so the next test cases get a new date prefix.
      go();// next test cases.
    }
    return isSuccessful();
  }

  /**
   * Re-stamps the date prefix that groups all report files written after this call.
   */
  public TestFramework go()
  {
    _date = DateUtils.now();
    return this;
  }
  
  public TestFramework report(Server server)
  {
    String result = server.getLastResult();
    // The result path is only read locally, so it is skipped for remote servers. Copy errors are
    // logged, not thrown.
    if(result != null && !(server instanceof RemotePrismServerBase))
    { 
      try
      {
        File source = new File(result);
        FileUtils.copyFile(source, new File(getHome(), _date + "-" + source.getName()), true);
      }
      catch (Throwable t)
      {
        log.error("", t);
      }
    }
    String report = server.getLastReport();
    if (report != null)
    {
      try
      {
        com.micromethod.common.util.FileUtils.setContent(new File(getHome(), _date + "-prism-report-" + server.getVersion() + "-"
            + server.getLastDescription() + "-" + DateUtils.now() + "-" + System.nanoTime() + ".xml"), report);
      }
      catch (Throwable t)
      {
        log.error("", t);
      }
    }
    return this;
  }

  public TestFramework report(SippSimulator simulator)
  {
    String result = simulator.getLastReport();
    if (result != null)
    {
      try
      {
        com.micromethod.common.util.FileUtils.setContent(new File(getHome(), _date + "-sipp-report-" + simulator.getLastScenario() + "-"
            + DateUtils.now() + "-" + System.nanoTime() + ".txt"), result);
      }
      catch (Throwable t)
      {
        log.error("", t);
      }
    }
    else
    {
      log.warn("Not found SippSimulator report.");
    }
    return this;
  }

  /**
   * A null type matches no branch and ends in the IllegalArgumentException.
   */
  public TestFramework report(RTYPE type, String name, String desc)
  {
    if (type == RTYPE.ERROR)
    {
      _handler.error(name, desc);
    }
    else if (type == RTYPE.FAIL)
    {
      _handler.fail(name, desc);
    }
    else if (type == RTYPE.SUCCESS)
    {
      _handler.success(name, desc);
    }
    else if (type == RTYPE.INFO)
    {
      _handler.info(name, desc);
    }
    else
    {
      throw new IllegalArgumentException("unknow type: "+type);
    }
    return this;
  }

  public FileApplication createFileApplication(String name)
  {
    return new FileApplicationImpl(name, _container.getAttributes());
  }

  public ServletApplication createServletApplication(String name)
  {
    return new ServletApplicationImpl(name, _container.getAttributes());
  }

  public SippSimulator createSippSimulator(String path)
  {
    return new SippSimulator(path, _container.getAttributes());
  }

  /**
   * 支持以下样式：
   * <ul>
   * <li>本地目录</li>
   * <li>本地压缩文件</li>
   * <li>远程文件</li>
   * </ul>
   */
  public PrismServer createPrismServer(String source)
  {
    return createPrismServer(source, null);
  }

  public PrismServer createPrismServer(String source, String target)
  {
    PrismServer retval = null;
    if (source.startsWith("sftp://"))
    {
      if (target != null && target.startsWith("remote://"))
      {
        retval = createRemotePrismServerByRemoteSFTPInstaller(source, target);
        // Servers installed this way are marked as deletable.
        retval.setCanBeDeleted(true);
      }
      else if (source.endsWith(".zip"))
      {
        retval = createLocalPrismServerByRemoteSFTPZip(source, target);
      }
    }
    else if (source.endsWith(".zip"))
    {
      retval = createLocalPrismServerByLocalZip(source, target);
    }
    else
    {
      retval = createLocalPrismServerByLocalDirectory(source, target);
    }
    return retval;
  }

  public TestFramework releasePrismServer(PrismServer server)
  {
    server.uninstall();
    return this;
  }

  public TestFramework clearAttributes()
  {
    _container.clearAttributes();
    return this;
  }

  public String getAttribute(String name)
  {
    return _container.getAttribute(name);
  }

  public TestFramework removeAttribute(String name)
  {
    _container.removeAttribute(name);
    return this;
  }

  public TestFramework setAttribute(String name, Object value)
  {
    _container.setAttribute(name, value);
    return this;
  }

  /**
   * The path is passed through the attribute container's format on every report write, not just
   * here.
   */
  public TestFramework setHome(String home)
  {
    _home = home;
    return this;
  }

  public boolean isSuccessful()
  {
    return _handler.isSuccessful();
  }

  /**
   * Without a home, uses user.home/.ptfbase/ptf-home-<port>, for example ptf-home-9000 for port
   * 9000. Either way the directory is created if it is missing or not a directory.
   */
  private File getHome()
  {
    File home = (_home == null ? null : new File(_container.format(_home)));
    if (home == null)
    {
      home = new File(System.getProperty("user.home") + File.separator + ".ptfbase" + File.separator + "ptf-home-" + getPort());
      com.micromethod.common.util.FileUtils.createPath(home);
    }
    else if(!home.exists() || !home.isDirectory())
    {
      com.micromethod.common.util.FileUtils.createPath(home);
    }
    return home;
  }

  private int getPort()
  {
    return _port;
  }
  
  /**
   * With a target, the Prism directory is copied there and the copy is used. The directory must
   * contain conf/sipmethod.xml.
   */
  private PrismServer createLocalPrismServerByLocalDirectory(String source, String target)
  {
    String home = source;
    if (target != null)
    {
      try
      {
        FileUtils.copyDirectory(new File(_container.format(source)), new File(_container.format(target)));
        home = target;
      }
      catch (IOException e)
      {
        throw new IllegalArgumentException("Cannot found Prism under: " + source);
      }
    }
    if (!new File(_container.format(home), "conf" + File.separator + "sipmethod.xml").exists())
    {
      throw new IllegalArgumentException("Cannot found Prism under: " + home);
    }
    return new LocalPrismServerImpl(home, _container.getAttributes());
  }

  /**
   * Unpacks the zip, which holds the install at its root, into target (a temp directory without
   * one), makes the launchers under its bin/ executable, and uses that directory.
   */
  private PrismServer createLocalPrismServerByLocalZip(String zip, String target)
  {
    File home = (target == null ? Utils.getTempDirectory(_container, "prism") : new File(_container.format(target)));
    try
    {
      JarUtils.unjar(FileUtils.openInputStream(new File(_container.format(zip))), home, false);
      File[] launchers = new File(home, "bin").listFiles();
      for (int i = 0; launchers != null && i < launchers.length; i++)
      {
        launchers[i].setExecutable(true);
      }
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException("Cannot unpack Prism: " + zip, e);
    }
    return createLocalPrismServerByLocalDirectory(home.getAbsolutePath(), null);
  }

  /**
   * Downloads sftp://user:pwd@host/path/prism.zip, then goes on as for a local zip.
   */
  private PrismServer createLocalPrismServerByRemoteSFTPZip(String zip, String target)
  {
    try
    {
      URL u = new URL(zip.substring(1));
      String info = u.getUserInfo();
      int comma = info.indexOf(":");
      String user = (comma > 0 ? info.substring(0, comma) : info);
      String pwd = (comma > 0 ? info.substring(comma + 1) : null);
      log.info("Begin download Prism from " + u.getHost() + u.getPath());
      String local = new NetworkMananger().download(NetworkManangerMBean.Protocol.SFTP, u.getHost(), user, pwd, u.getPath(), null, null, 20 * 60 * 1000);
      return createLocalPrismServerByLocalZip(local, target);
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  private PrismServer createRemotePrismServerByRemoteSFTPInstaller(String url, String target)
  {
    JMXConnector jmxc = null;
    try
    {
      String s = StringUtils.trimLeading(target, "remote://");
      LazyInetSocketAddress address = NetworkUtils.translateAddress(s, 56790);
      jmxc = JmxHelper.connect(address.getHostName(), address.getPort(), null, null);
      MBeanServerConnection conn = jmxc.getMBeanServerConnection();
      NetworkManangerMBean nmgr = MBeanServerInvocationHandler.newProxyInstance(conn, NetworkManangerMBean.ONAME,
          NetworkManangerMBean.class, false);
      OSManagerMBean osmgr = MBeanServerInvocationHandler
          .newProxyInstance(conn, OSManagerMBean.ONAME, OSManagerMBean.class, false);
      ShellManagerMBean shellmgr = MBeanServerInvocationHandler.newProxyInstance(conn, ShellManagerMBean.ONAME,
          ShellManagerMBean.class, false);
      FileManagerMBean fmgr = MBeanServerInvocationHandler
          .newProxyInstance(conn, FileManagerMBean.ONAME, FileManagerMBean.class, false);

      URL u = new URL(url.substring(1));
      String host = u.getHost();
      String path = u.getPath();
      String file = u.getFile();
      // A file name is passed to the download only for .exe, .bin or .zip paths; otherwise null is
      // passed.
      if (file.endsWith(".exe") || file.endsWith(".bin") || file.endsWith(".zip"))
      {
        file = file.substring(file.lastIndexOf("/") + 1);
      }
      else
      {
        file = null;
      }

      String user = u.getUserInfo();
      String pwd = null;
      int comma = user.indexOf(":");
      // Splits at the first colon. A leading colon gives no split, so pwd stays null.
      if (comma > 0)
      {
        user = u.getUserInfo().substring(0, comma);
        pwd = u.getUserInfo().substring(comma + 1);
      }

      // the URL carries the credentials, so only host and path are logged
      log.info("Begin download installer from " + host + path);
      // download a local installer.
      String installer = nmgr.download(NetworkManangerMBean.Protocol.SFTP, host, user, pwd, path, file, null, 20 * 60 * 1000);
      if (installer == null)
      {
        throw new RuntimeException("cannot fetch installer.");
      }
      log.info("Download completed.");
      // The OS family picks both the install directory casing and the delete command.
      boolean win = osmgr.getOSFamily().equals("win");
      log.info("Begin install " + installer + " to " + target);
      shellmgr.run("\"" + installer + "\" -i silent -DCONSOLE_PRISM_MODULES_BOOLEAN_1=0 -DCONSOLE_PRISM_MODULES_BOOLEAN_2=0 -DCONSOLE_PRISM_MODULES_BOOLEAN_3=0 -DCONSOLE_PRISM_MODULES_BOOLEAN_4=0", null);
      String dir = osmgr.getProgramFiles() + "/" + (win ? "Evroto/Prism" : "evroto/prism");
      log.info("Install completed: " + dir);

      Assert.isTrue(fmgr.isExist(dir));
      RemotePrismServerImpl server = new RemotePrismServerImpl(target + "/" + dir, _container.getAttributes());
      // The freshly installed server is stopped before the installer is deleted.
      server.forceStop();
      shellmgr.run((win ? "cmd.exe /C del" : "rm -f") + " \"" + installer + "\"", null);
      return server;
    }
    catch (Throwable t)
    {
      throw new IllegalArgumentException(t);
    }
    finally
    {
      IOUtils.closeQuietly(jmxc);
    }
  }
}
