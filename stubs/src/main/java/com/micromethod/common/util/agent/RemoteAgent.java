// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util.agent;

import com.micromethod.common.util.NetworkUtils;
import com.micromethod.common.util.ctrl.FileManager;
import com.micromethod.common.util.ctrl.FileManagerMBean;
import com.micromethod.common.util.ctrl.NetworkMananger;
import com.micromethod.common.util.ctrl.NetworkManangerMBean;
import com.micromethod.common.util.ctrl.OSManager;
import com.micromethod.common.util.ctrl.OSManagerMBean;
import com.micromethod.common.util.ctrl.ShellManager;
import com.micromethod.common.util.ctrl.ShellManagerMBean;
import com.micromethod.common.util.jmx.JmxHelper;
import com.micromethod.common.util.jmx.JmxRMIAdapter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * Stands in for the agent of a remote Prism host: serves FileManager, ShellManager, OSManager,
 * PrismAgent and NetworkMananger over JMX RMI on 127.0.0.1:&lt;port&gt; (argument, 56790 by
 * default), and vxlaunch over HTTP on 127.0.0.1:10086, acting on the install at
 * &lt;program files&gt;/evroto/prism. Run: java -Dprogram.files=DIR [-Dsftp.port=N] -cp ...
 * com.micromethod.common.util.agent.RemoteAgent [port]
 */
public class RemoteAgent
{
  private static final String[] SERVICES = { "as", "ms" };

  private final Map<String, Process> _processes = new HashMap<String, Process>();

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 56790;
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    JmxHelper.registerMBean(server, FileManagerMBean.ONAME, new FileManager());
    JmxHelper.registerMBean(server, ShellManagerMBean.ONAME, new ShellManager());
    JmxHelper.registerMBean(server, OSManagerMBean.ONAME, new OSManager());
    JmxHelper.registerMBean(server, PrismAgentMBean.ONAME, new PrismAgent());
    JmxHelper.registerMBean(server, NetworkManangerMBean.ONAME, new NetworkMananger());
    final RemoteAgent agent = new RemoteAgent();
    HttpServer vxlaunch = HttpServer.create(new InetSocketAddress(NetworkUtils.getPreferLoopbackAddress(), 10086), 0);
    vxlaunch.createContext("/", agent::handle);
    vxlaunch.start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> agent.stop(SERVICES)));
    JmxRMIAdapter adapter = new JmxRMIAdapter("agent", NetworkUtils.getPreferLoopbackAddress(), port, null, null);
    adapter.init(server);
    adapter.start();
    System.out.println("Agent serves JMX on port " + port + " and vxlaunch on port 10086");
  }

  private File home()
  {
    return new File(new OSManager().getProgramFiles(), "evroto/prism");
  }

  /**
   * The log whose ready line tells that the service runs.
   */
  private File log(String service)
  {
    return "as".equals(service) ? new File(home(), "logs/sipmethod.log") : new File(home(), "logs/vcs/vcs.txt");
  }

  private synchronized String status(String service) throws IOException
  {
    Process p = _processes.get(service);
    if (p == null || !p.isAlive())
    {
      return "Stopped";
    }
    File log = log(service);
    String ready = "as".equals(service) ? "#KERNEL#: All modules are started" : "system running:";
    return log.isFile() && new String(Files.readAllBytes(log.toPath())).contains(ready) ? "Running" : "pending";
  }

  private synchronized String start(String service) throws IOException
  {
    if (!"Stopped".equals(status(service)))
    {
      return "failure already started";
    }
    File launcher = new File(home(), "bin/prism.sh");
    if (!launcher.canExecute())
    {
      return "failure no launcher at " + launcher;
    }
    Files.deleteIfExists(log(service).toPath());
    ProcessBuilder builder = new ProcessBuilder(launcher.getPath(), "run", service).directory(launcher.getParentFile());
    builder.environment().putIfAbsent("JAVA_HOME", System.getProperty("java.home"));
    builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
    _processes.put(service, builder.start());
    return "success";
  }

  private synchronized String stop(String... services)
  {
    StringBuilder answer = new StringBuilder();
    for (String service : services)
    {
      Process p = _processes.remove(service);
      if (p != null)
      {
        p.destroy();
      }
      answer.append(service).append("=success\n");
    }
    return answer.toString();
  }

  /**
   * GET /start|stop|status?servicename=as|ms; stop without a service stops both.
   */
  private void handle(HttpExchange exchange) throws IOException
  {
    String action = exchange.getRequestURI().getPath().substring(1);
    String query = exchange.getRequestURI().getQuery();
    String service = query != null && query.startsWith("servicename=") ? query.substring("servicename=".length()) : null;
    String answer;
    if ("stop".equals(action))
    {
      answer = stop(service == null ? SERVICES : new String[] { service });
    }
    else if (service == null || !("as".equals(service) || "ms".equals(service)))
    {
      answer = "failure unknown service: " + service;
    }
    else if ("start".equals(action))
    {
      answer = service + "=" + start(service);
    }
    else if ("status".equals(action))
    {
      answer = service + "=" + status(service);
    }
    else
    {
      answer = service + "=failure unknown action: " + action;
    }
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }
}
