package com.evroto.prism.tf.application;

/**
 * A packable application built from classes, jars, sources and manifest entries. Sources and main
 * class are ignored for servlet applications.
 */
public interface JavaApplication extends PackableApplication {

  void addClass(Class cls);

  void addClass(String name);

  void addClasses(String first, String... rest);

  void removeClasses(String name);

  void clearClasses();

  void addJar(String path);

  void removeJar(String path);

  void addJars(String first, String... rest);

  void removeJars(String path);

  void clearJars();
  /**
   * has no effect to Servlet Application
   * @param path
   */
  void addSource(String path);
  /**
   * has no effect to Servlet Application
   */
  void addSources(String first, String... rest);

  void addManifest(java.util.jar.Attributes.Name name, String value);

  void removeManifest(java.util.jar.Attributes.Name name);

  void clearManifests();
  /**
   * has no effect to Servlet Application
   */
  void setMainClass(String className);
  /**
   * has no effect to Servlet Application
   */
  void setMainClass(Class cls);

  /**
   * Attribute keys read by Java applications; PACK_ALL_DEPENDENCIES switches on automatic packing
   * of dependencies.
   */
  class Attributes {
    /**
     * auto pack all dependencies.
     */
    public static final String PACK_ALL_DEPENDENCIES = "ptf.pack.dependencies";
  }
}
