package com.evroto.prism.tf.application;

import java.util.Map;

/**
 * A Java application packed as a servlet application. Servlets, parameters, listeners,
 * distributable and session timeout are set per protocol. URL patterns, main servlet and
 * configurations apply to the whole application.
 */
public interface ServletApplication extends JavaApplication {

  void setEmbedded(boolean embedded);

  boolean isEmbedded();

  void addProvidedJar(String path);

  void removeProvidedJar(String path);

  void addProvidedJars(String first, String... rest);

  void removeProvidedJars(String path);

  void clearProvidedJars();

  void setContainerLocation(String path);

  void addServlet(Protocol protocol, String name, String cls);

  void addServlet(Protocol protocol, String name, String cls, int onStart, Map<String, String> parameters);

  void removeServlet(Protocol protocol, String name);

  void clearServlet(Protocol protocol);

  void addServletParameter(Protocol protocol, String servlet, String name, String value);

  void removeServletParameter(Protocol protocol, String servlet, String name);

  void clearServletParameter(Protocol protocol, String servlet);

  void addContextParameter(Protocol protocol, String name, String value);

  void removeContextParameter(Protocol protocol, String name);

  void clearContextParameter(Protocol protocol);

  void addListener(Protocol protocol, String listener);

  void removeListener(Protocol protocol, String listener);

  void clearListener(Protocol protocol);

  void setDistributable(Protocol protocol, boolean distributable);

  void addURLPattern(String urlPattern, String servlet);

  void removeURLPattern(String urlPattern);

  void clearURLPattern();

  void setMainServlet(String servlet);

  /**
   * The timeout is given in minutes.
   */
  void setSessionTimeout(Protocol protocol, int minute);

  void addConfiguration(String key, String value);

  void removeConfiguration(String key);

  void clearConfigurations();

  /**
   * Protocols whose servlet settings are kept apart.
   */
  enum Protocol {
    SIP, HTTP, XMPP
  }
}
