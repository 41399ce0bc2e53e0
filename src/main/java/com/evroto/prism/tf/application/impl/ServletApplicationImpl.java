/*
 * Builds a servlet application archive (pack type "sar") whose deployment descriptors are either
 * supplied as configurations or generated from per-protocol settings. The setters fill
 * per-protocol maps of servlets, listeners, context parameters, distributable flags and session
 * timeouts, plus URL mappings and a main servlet name. pack stages everything in a temp directory
 * under WEB-INF, writes sip.xml from the SIP settings and web.xml from the HTTP settings unless a
 * configuration of that name exists, then jars the directory. Provided jars join the inherited
 * jars and class directories only in the class loader built by getClassLoader.
 */
package com.evroto.prism.tf.application.impl;

import com.micromethod.common.util.Assert;
import com.micromethod.common.util.CollectionUtils;
import com.micromethod.common.util.DirectoryScanner;
import com.micromethod.common.util.FileUtils;
import com.micromethod.common.util.JarUtils;
import com.micromethod.common.util.StringUtils;
import com.micromethod.common.util.loader.ClassLoaderUtils;
import com.micromethod.common.util.xml.XmlHelper;
import com.evroto.prism.tf.application.ServletApplication;
import com.evroto.prism.tf.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.antlr.stringtemplate.StringTemplate;

public class ServletApplicationImpl extends JavaApplicationImpl implements ServletApplication {
  /**
   * Root of the generated sip.xml; each $...$ slot is filled with a pre-rendered fragment by
   * genSipXml.
   */
  private static final StringTemplate TEMPLATE_SIP_APP = new StringTemplate(
     "<sip-app>\r\n" +
     "$appname$\r\n" +
     "$contextparams$\r\n" +
     "$listeners$\r\n" +
     "$servlets$\r\n" +
     "$distributable$\r\n" +
     "$mainservlet$\r\n" +
     "$sessiontimeout$\r\n" +
     "</sip-app>");
  /**
   * Root of the generated web.xml; unlike the SIP root it has no app name or main servlet slot,
   * but it does have one for servlet mappings.
   */
  private static final StringTemplate TEMPLATE_WEB_APP = new StringTemplate(
     "<web-app>\r\n" +
     "$contextparams$\r\n" +
     "$listeners$\r\n" +
     "$servlets$\r\n" +
     "$distributable$\r\n\r\n" +
     "$urlpatterns$\r\n" +
     "$sessiontimeout$\r\n" +
     "</web-app>");
  
  private static final StringTemplate TEMPLATE_APP_NAME = new StringTemplate("<app-name>$name$</app-name>\r\n");
  /**
   * $parameters$ receives the concatenated init-param fragments; formatServlet leaves it unset
   * when a servlet has no parameters.
   */
  private static final StringTemplate TEMPLATE_SERVLET = new StringTemplate(
     "<servlet>\r\n" +
     "\t<servlet-name>$name$</servlet-name>\r\n" +
     "\t<servlet-class>$class$</servlet-class>\r\n" +
     "\t<load-on-startup>$los$</load-on-startup>\r\n" +
     "$parameters$" +
     "</servlet>\r\n");
  /**
   * Always emitted by both generators; with the constructor default the body is "-1".
   */
  private static final StringTemplate TEMPLATE_SESSION_TIMEOUT = new StringTemplate(
   "<session-config>\r\n" +
   "\t<session-timeout>$timeout$</session-timeout>\r\n" +
   "</session-config>\r\n");
  private static final StringTemplate TEMPLATE_MAIN_SERVLET = new StringTemplate(
     "<servlet-selection>\r\n" +
     "\t<main-servlet>$name$</main-servlet>\r\n" +
     "</servlet-selection>\r\n");
  private static final StringTemplate TEMPLATE_URL_PATTERN = new StringTemplate(
    "<servlet-mapping>\r\n" +
    "\t<servlet-name>$name$</servlet-name>\r\n" +
    "\t<url-pattern>$url$</url-pattern>\r\n" +
    "</servlet-mapping>\r\n");
  private static final StringTemplate TEMPLATE_LISTENER = new StringTemplate("<listener><listener-class>$class$</listener-class></listener>\r\n");
  private static final StringTemplate TEMPLATE_CONTEXT_PARAM = new StringTemplate("<context-param><param-name>$name$</param-name><param-value>$value$</param-value></context-param>\r\n");
  private static final StringTemplate TEMPLATE_SERVLET_PARAM = new StringTemplate("\t<init-param><param-name>$name$</param-name><param-value>$value$</param-value></init-param>\r\n");
  
  /**
   * Emitted only when the protocol's distributable flag is true.
   */
  protected static final String TAG_DISTRIBUTABLE = "<distributable/>\r\n";
  
  protected boolean _embedded = false;
  /**
   * Jar files added one by one or by directory scan; they feed getClassLoader, and the list may
   * hold the same file more than once.
   */
  protected List<File> _providedJars = new ArrayList<File>();
  /**
   * Keyed by descriptor file name; the value is either an absolute file path or the file's
   * content, told apart by whether it ends with the key.
   */
  protected Map<String, String> _configurations = new HashMap<String, String>();
  protected String _mainServlet;
  protected Map<Protocol, Boolean> _distributable = new HashMap<Protocol, Boolean>();
  protected Map<Protocol, Integer> _sessionTimeout = new HashMap<Protocol, Integer>();
  protected Map<Protocol, Map<String, String>> _ctxParams = new HashMap<Protocol, Map<String, String>>();
  protected Map<Protocol, List<String>> _listeners = new HashMap<Protocol, List<String>>();
  protected Map<Protocol, Map<String, ServletDef>> _servlets = new HashMap<Protocol, Map<String, ServletDef>>();
  /**
   * Servlet name to URL pattern, so each servlet gets at most one mapping and a later
   * addURLPattern for the same name replaces the earlier one.
   */
  protected Map<String, String> _urlPatterns = new HashMap<String, String>();

  public ServletApplicationImpl(String name) {
    this(name, null);
  }
  
  /**
   * Seeds every Protocol with defaults (not distributable, timeout -1, empty collections) so the
   * generators can read any protocol without null checks; _distributable is unboxed directly
   * there.
   */
  public ServletApplicationImpl(String name, Map<String, Object> attributes) {
    super(name, attributes);
    setPackType("sar");
    for (Protocol type: Protocol.values()) {
      _distributable.put(type, false);
      _sessionTimeout.put(type, -1);
      _ctxParams.put(type, new HashMap<String, String>());
      _listeners.put(type, new ArrayList<String>());
      _servlets.put(type, new HashMap<String, ServletDef>());
    }
  }

  @Override
  public synchronized String pack(String location) {
    // Throws unless the temp directory already exists as a writable directory. Steps run in order:
    // resources, classes, jars, configurations, then generated descriptors, so a configured
    // sip.xml or web.xml is copied and its generation skipped. Any failure is rethrown as a
    // RuntimeException and the temp directory is then not deleted. Returns the absolute path of
    // the written archive.
    Assert.notNull(location);
    Assert.notNull(getPackType());
    File target = getPackLocation(location);
    File tmpDir = Utils.getTempDirectory(_container, getName());

    if (tmpDir.exists() && tmpDir.isDirectory() && tmpDir.canWrite()) {
      File webinf = new File(tmpDir, "WEB-INF");
      File classes = new File(webinf, "classes");
      File lib = new File(webinf, "lib");

      // The layout WEB-INF/classes and WEB-INF/lib must exist before the copy steps write into it.
      Assert.isTrue(FileUtils.createPath(classes));
      Assert.isTrue(FileUtils.createPath(lib));

      try {
        copyResources(tmpDir);
        copyClasses(classes);
        copyJars(lib);
        copyConfigurations(webinf);
        if (!_configurations.containsKey("sip.xml")) {
          com.micromethod.common.util.io.FileUtils.writeStringToFile(new File(webinf, "sip.xml"), genSipXml());
        }
        if (!_configurations.containsKey("web.xml")) {
          com.micromethod.common.util.io.FileUtils.writeStringToFile(new File(webinf, "web.xml"), genWebXml());
        }

        // Jars the top-level entries of the temp directory together with the generated manifest,
        // so WEB-INF ends up at the archive root.
        JarUtils.jar(com.micromethod.common.util.io.FileUtils.openOutputStream(target), tmpDir.listFiles(), null,
           null, genManifest());
        FileUtils.delete(tmpDir);
        return target.getAbsolutePath();
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    } else {
      throw new IllegalArgumentException("wrong temp dir: " + tmpDir);
    }
  }

  

  public synchronized void addProvidedJar(String file) {
    // Paths go through the container's format first; a missing path or a directory is ignored
    // without error.
    File f = new File(_container.format(file));
    if (f.exists() && f.isFile()) {
      _providedJars.add(f);
    }
  }

  public synchronized void removeProvidedJar(String file) {
    // Matches by File equality, so the argument must produce the same formatted path as when it
    // was added; only the first of duplicate entries is removed.
    _providedJars.remove(new File(_container.format(file)));
  }
  
  /**
   * Not synchronized itself; each found jar takes the lock separately through addProvidedJar. A
   * missing base directory adds nothing.
   */
  public void addProvidedJars(String dir, final String... patterns) {
    File base = new File(_container.format(dir));
    if (base.exists() && base.isDirectory()) {
      DirectoryScanner scanner = new DirectoryScanner(base);
      scanner.setIncludes(patterns);
      // Whatever the include patterns match, only names ending in ".jar" are kept.
      scanner.setSelectors(new DirectoryScanner.FileSelector[] {new DirectoryScanner.FileSelector() {
        @Override
        public boolean isSelected(File basedir, String filename, File file) {
          return filename.endsWith(".jar");
        }
      }});
      scanner.scan();
      for (String name : scanner.getIncludedFiles()) {
        addProvidedJar(new File(base, name).getAbsolutePath());
      }
    }
  }
  
  /**
   * Matches jars whose absolute path lies under dir, so "/opt/c/lib" keeps "/opt/c/lib2/a.jar".
   * Matches are collected first and removed afterwards, so the list is not modified while being
   * iterated.
   */
  public synchronized void removeProvidedJars(String dir) {
    String base = _container.format(dir);
    List<File> list = new ArrayList<File>();
    for (File f : _providedJars) {
      if (f.getAbsoluteFile().toPath().startsWith(base)) {
        list.add(f);
      }
    }
    for (File f : list) {
      _providedJars.remove(f);
    }
    list.clear();
  }

  public synchronized void clearProvidedJars() {
    _providedJars.clear();
  }
  
  public void setContainerLocation(String location) {
    File f = new File(_container.format(location));
    if (f.exists() && f.isDirectory()) {
      // Scans lib/jars and common/lib under the container directory, then server/lib when embedded
      // or shared/lib otherwise; setEmbedded must therefore be called before this method for the
      // choice to apply.
      addProvidedJars(new File(f, "lib" + File.separator + "jars").getAbsolutePath());
      addProvidedJars(new File(f, "common" + File.separator + "lib").getAbsolutePath());
      if (isEmbedded()) {
        addProvidedJars(new File(f, "server" + File.separator + "lib").getAbsolutePath());
      } else {
        addProvidedJars(new File(f, "shared" + File.separator + "lib").getAbsolutePath());
      }
    }
  }
  
  public boolean isEmbedded() {
    return _embedded;
  }
  
  public void setEmbedded(boolean embedded) {
    _embedded = embedded;
  }
  
  public synchronized void addConfiguration(String fileName, String fileContentOrPath) {
    // A value ending with the file name is taken as a path, e.g. ("sip.xml", "conf/sip.xml"); it
    // must name a readable file, and its absolute path is stored. Any other value is content, e.g.
    // ("sip.xml", "<sip-app>...</sip-app>"), so content that happens to end with the name is
    // treated as a path.
    if (fileContentOrPath.endsWith(fileName)) {
      String filePath = fileContentOrPath;
      File f = new File(_container.format(filePath));
      if (f.exists() && f.isFile() && f.canRead()) {
        filePath = f.getAbsolutePath();
        _configurations.put(fileName, filePath);
      } else {
        throw new IllegalArgumentException("wroing file: " + fileContentOrPath);
      }
    } else {
      if (fileName.endsWith(".xml")) {
        try {
          // XML content is parsed and reserialized, so malformed XML is rejected here rather than
          // at pack time; a parse IOException becomes IllegalArgumentException.
          _configurations.put(fileName, XmlHelper.toString(XmlHelper.parse(fileContentOrPath)));
        } catch (IOException e) {
          throw new IllegalArgumentException(e);
        }
      } else {
        _configurations.put(fileName, fileContentOrPath);
      }
    }
  }
  
  public synchronized void removeConfiguration(String name) {
    _configurations.remove(name);
  }
  
  public synchronized void clearConfigurations() {
    _configurations.clear();
  }
  
  public void setDistributable(Protocol type, boolean d) {
    _distributable.put(type, d);
  }
  
  public void setSessionTimeout(Protocol type, int timeout) {
    _sessionTimeout.put(type, timeout);
  }
  
  public void setMainServlet(String name) {
    _mainServlet = name;
  }
  
  public void addContextParameter(Protocol type, String name, String value) {
    // Each collection map is guarded by its own monitor, which the generators also take while
    // reading that map.
    synchronized (_ctxParams) {
      Map<String, String> map = _ctxParams.get(type);
      if (map == null) {
        map = new HashMap<String, String>();
        _ctxParams.put(type, map);
      }
      map.put(name, value);
    }
  }
  
  public void removeContextParameter(Protocol type, String name) {
    synchronized (_ctxParams) {
      Map<String, String> map = _ctxParams.get(type);
      if (map != null) {
        map.remove(name);
      }
    }
  }
  
  public void clearContextParameter(Protocol type) {
    synchronized (_ctxParams) {
      Map<String, String> map = _ctxParams.get(type);
      if (map != null) {
        map.clear();
      }
    }
  }
  
  public void addURLPattern(String url, String name) {
    synchronized (_urlPatterns) {
      // Stored under the servlet name, which is why the argument order differs from the map's key
      // order.
      _urlPatterns.put(name, url);
    }
  }
  
  public void removeURLPattern(String name) {
    synchronized (_urlPatterns) {
      _urlPatterns.remove(name);
    }
  }
  
  public void clearURLPattern() {
    synchronized (_urlPatterns) {
      _urlPatterns.clear();
    }
  }
  
  public void addListener(Protocol type, String clazz) {
    synchronized (_listeners) {
      List<String> list = _listeners.get(type);
      if (list == null) {
        list = new ArrayList<String>();
        _listeners.put(type, list);
      }
      list.add(clazz);
    }
  }
  
  public void removeListener(Protocol type, String clazz) {
    synchronized (_listeners) {
      List<String> list = _listeners.get(type);
      if (list != null) {
        list.remove(clazz);
      }
    }
  }
  
  public void clearListener(Protocol type) {
    synchronized (_listeners) {
      List<String> list = _listeners.get(type);
      if (list != null) {
        list.clear();
      }
    }
  }
  
  public void addServlet(Protocol type, String name, String clzName) {
    // Defaults to load-on-startup 1 with no init parameters.
    addServlet(type, name, clzName, 1, null);
  }
  
  public void addServlet(Protocol type, String name, String clzName, int loadOnStartup, Map<String, String> params) {
    synchronized (_servlets) {
      Map<String, ServletDef> servlets = _servlets.get(type);
      if (servlets == null) {
        servlets = new HashMap<String, ServletDef>();
        _servlets.put(type, servlets);
      }
      // A servlet of the same name under the same protocol is replaced, dropping any parameters
      // added to the old one.
      servlets.put(name, new ServletDef(name, clzName, loadOnStartup, params));
    }
  }
  
  public void removeServlet(Protocol type, String name) {
    synchronized (_servlets) {
      Map<String, ServletDef> servlets = _servlets.get(type);
      if (servlets != null) {
        servlets.remove(name);
      }
    }
  }
  
  public void clearServlet(Protocol type) {
    synchronized (_servlets) {
      Map<String, ServletDef> servlets = _servlets.get(type);
      if (servlets != null) {
        servlets.clear();
      }
    }
  }
  
  public void addServletParameter(Protocol type, String name, String pname, String pvalue) {
    synchronized (_servlets) {
      Map<String, ServletDef> servlets = _servlets.get(type);
      // The servlet must already exist under that protocol. Locks are taken as _servlets then the
      // servlet's params, the same order used by the other parameter methods.
      Assert.notNull(servlets, "Unknow type: " + name);
      ServletDef servlet = servlets.get(name);
      Assert.notNull(servlet, "Unknow servlet: " + name);
      synchronized (servlet.params) {
        servlet.params.put(pname, pvalue);
      }
    }
  }
  
  public void removeServletParameter(Protocol type, String name, String pname) {
    synchronized (_servlets) {
      Map<String, ServletDef> servlets = _servlets.get(type);
      Assert.notNull(servlets, "Unknow type: " + name);
      ServletDef servlet = servlets.get(name);
      Assert.notNull(servlet, "Unknow servlet: " + name);
      synchronized (servlet.params) {
        servlet.params.remove(pname);
      }
    }
  }
  
  public void clearServletParameter(Protocol type, String name) {
    synchronized (_servlets) {
      Map<String, ServletDef> servlets = _servlets.get(type);
      Assert.notNull(servlets, "Unknow type: " + name);
      ServletDef servlet = servlets.get(name);
      Assert.notNull(servlet, "Unknow servlet: " + name);
      synchronized (servlet.params) {
        servlet.params.clear();
      }
    }
  }
  
  /**
   * Emits one servlet element per definition in HashMap iteration order, not insertion order; init
   * parameters are rendered first and passed in as one string.
   */
  protected String formatServlet(Map<String, ServletDef> servlets) {
    StringBuffer buffer = new StringBuffer();
    if (servlets != null) {
      synchronized (_servlets) {
        for (ServletDef servlet : servlets.values()) {
          if (CollectionUtils.isEmpty(servlet.params)) {
            buffer.append(Utils.formatValue(TEMPLATE_SERVLET, "name", servlet.name, "class", servlet.clazz, "los", String.valueOf(servlet.loadOnStartup)));
          } else {
            StringBuffer pBuffer = new StringBuffer();
            for (String pname : servlet.params.keySet()) {
              String pvalue = servlet.params.get(pname);
              pBuffer.append(Utils.formatValue(TEMPLATE_SERVLET_PARAM, "name", pname, "value", pvalue));
            }
            buffer.append(Utils.formatValue(TEMPLATE_SERVLET, "name", servlet.name, "class", servlet.clazz, "los", String.valueOf(servlet.loadOnStartup), "parameters", pBuffer.toString()));
          }
        }
      }
    }
    return buffer.toString();
  }
  
  protected synchronized String genSipXml() {  
    // Returns the configured value as is when one is non-empty, whether content or path; pack only
    // reaches this when no sip.xml configuration exists.
    String retval = _configurations.get("sip.xml");

    if (StringUtils.isEmpty(retval)) {
      String tagAppName = Utils.formatValue(TEMPLATE_APP_NAME, "name", getName());
      // The main servlet selection appears only in sip.xml and only when a name was set.
      String tagMainServlet = _mainServlet == null ? "" : Utils.formatValue(TEMPLATE_MAIN_SERVLET, "name", _mainServlet);
      String tagServlets = formatServlet(_servlets.get(Protocol.SIP));
      String tagDistributable = _distributable.get(Protocol.SIP) ? TAG_DISTRIBUTABLE : "";
      // Example: with defaults this yields a session-config whose timeout is -1, because the
      // constructor stores -1 and it is printed with String.valueOf.
      String tagSessionTimeout = Utils.formatValue(TEMPLATE_SESSION_TIMEOUT, "timeout", String.valueOf(_sessionTimeout.get(Protocol.SIP)));

      StringBuffer buffer = new StringBuffer();
      synchronized (_listeners) {
        List<String> listeners = _listeners.get(Protocol.SIP);
        if (listeners != null) {
          for (String clazz : listeners) {
            buffer.append(Utils.formatValue(TEMPLATE_LISTENER, "class", clazz));
          }
        }
      }
      String tagListeners = buffer.toString();
      
      buffer = new StringBuffer();
      synchronized (_ctxParams) {
        Map<String, String> params = _ctxParams.get(Protocol.SIP);
        if (params != null) {
          for (String name : params.keySet()) {
            String value = params.get(name);
            buffer.append(Utils.formatValue(TEMPLATE_CONTEXT_PARAM, "name", name, "value", value));
          }
        }
      }
      String tagContextParams = buffer.toString();

      retval = Utils.formatValue(TEMPLATE_SIP_APP,
         "appname", tagAppName, 
         "contextparams", tagContextParams,
         "listeners", tagListeners,
         "servlets", tagServlets,
         "distributable", tagDistributable,
         "mainservlet", tagMainServlet,
         "sessiontimeout", tagSessionTimeout);
    }
    return retval;
  }
  
  protected synchronized String genWebXml() {
    // Same shape as genSipXml but reads the HTTP entries, adds servlet mappings and has no app
    // name or main servlet.
    String retval = _configurations.get("web.xml");
    if (StringUtils.isEmpty(retval)) {
      String tagServlets = formatServlet(_servlets.get(Protocol.HTTP));
      String tagDistributable = _distributable.get(Protocol.HTTP) ? TAG_DISTRIBUTABLE : "";
      String tagSessionTimeout = Utils.formatValue(TEMPLATE_SESSION_TIMEOUT, "timeout", String.valueOf(_sessionTimeout.get(Protocol.HTTP)));
  
      StringBuffer buffer = new StringBuffer();
      synchronized (_listeners) {
        List<String> listeners = _listeners.get(Protocol.HTTP);
        if (listeners != null) {
          for (String clazz : listeners) {
            buffer.append(Utils.formatValue(TEMPLATE_LISTENER, "class", clazz));
          }
        }
      }
      String tagListeners = buffer.toString();
  
      buffer = new StringBuffer();
      synchronized (_ctxParams) {
        Map<String, String> params = _ctxParams.get(Protocol.HTTP);
        if (params != null) {
          for (String name : params.keySet()) {
            String value = params.get(name);
            buffer.append(Utils.formatValue(TEMPLATE_CONTEXT_PARAM, "name", name, "value", value));
          }
        }
      }
      String tagContextParams = buffer.toString();
  
      buffer = new StringBuffer();
      synchronized (_urlPatterns) {
        // Mappings are global rather than per protocol and appear only in web.xml; a name need not
        // match an HTTP servlet.
        for (String name : _urlPatterns.keySet()) {
          String url = _urlPatterns.get(name);
          buffer.append(Utils.formatValue(TEMPLATE_URL_PATTERN, "name", name, "url", url));
        }
      }
      String tagURLPatterns = buffer.toString();
  
      retval = Utils.formatValue(TEMPLATE_WEB_APP, 
         "contextparams", tagContextParams,
         "listeners", tagListeners,
         "servlets", tagServlets,
         "distributable", tagDistributable,
         "urlpatterns", tagURLPatterns,
         "sessiontimeout", tagSessionTimeout);
    }
    
    return retval;
  }

  
  /**
   * Uses the same endsWith test as addConfiguration: path values are copied into the target and
   * content values are written, both under their key.
   */
  protected synchronized void copyConfigurations(File target) throws IOException {
    String fileName, filePathOrContent;
    for (Iterator<String> iter = _configurations.keySet().iterator(); iter.hasNext();) {
      fileName = iter.next();
      filePathOrContent = _configurations.get(fileName);
      // A path value is copied from disk, so the file is read at pack time, not when the
      // configuration was added.
      if (filePathOrContent.endsWith(fileName)) {
        com.micromethod.common.util.io.FileUtils.copyFile(new File(filePathOrContent), new File(target, fileName));
      } else {
        com.micromethod.common.util.io.FileUtils.writeStringToFile(new File(target, fileName), filePathOrContent);
      }
    }
  }

  @Override
  protected synchronized ClassLoader getClassLoader() {
    try {
      List<File> jars = new ArrayList<File>();
      // Class directories and both jar lists form the search path, with this class's own loader as
      // parent; any creation failure surfaces as RuntimeException.
      jars.addAll(_jars);
      jars.addAll(_providedJars);
      return ClassLoaderUtils.createClassLoader(_classDirs.toArray(new File[_classDirs.size()]), 
          jars.toArray(new File[jars.size()]),
          ServletApplicationImpl.class.getClassLoader());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Holds one servlet's name, class, load-on-startup value and its own params map, which the
   * parameter methods mutate under the params monitor.
   */
  protected class ServletDef {
    public ServletDef(String name, String clazz, int los, Map<String, String> params) {
      this.name = name;
      this.clazz = clazz;
      this.loadOnStartup = los;
      // Copies the given entries into a fresh map, so later changes to the caller's map do not
      // affect the definition; null or empty params leave it empty.
      if (!CollectionUtils.isEmpty(params)) {
        this.params.putAll(params);
      }
    }
    public String name;
    public String clazz;
    public int loadOnStartup = 1;
    public Map<String, String> params = new HashMap<String, String>();
  }
}
