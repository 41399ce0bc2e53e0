package com.evroto.prism.tf.application;

import java.net.URL;

/**
 * An application loaded from a URL; CODE_BASE names its codebase attribute.
 */
public interface URLApplication extends Application {

  void setURL(String url);

  URL getURL();

  Object getContent();

  class Attributes {
    public static final String CODE_BASE = "ptf.codebase";
  }
}
