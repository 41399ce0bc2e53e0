package com.evroto.prism.tf.application;

/**
 * An application held as text. Calling store makes the framework treat it as XML.
 */
public interface StringApplication extends Application {

  void set(String text);

  String get();
  /**
   * when calling "store" method, TestFramework will recognize it is a XML application.
   */
  void store(String... values);
}
