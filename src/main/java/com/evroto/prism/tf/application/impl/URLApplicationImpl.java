/*
 * Holds a URL and reads its content as a string. setURL accepts either a URL string or a path
 * ending in ".xml", which is resolved through the container's format into a file URL; getContent
 * then reads whatever it points to.
 */
package com.evroto.prism.tf.application.impl;

import com.micromethod.common.util.ResourceUtils;
import com.micromethod.common.util.io.IOUtils;
import com.evroto.prism.tf.application.URLApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class URLApplicationImpl extends ApplicationBase implements URLApplication {
  protected URL _url;
  
  public URLApplicationImpl(String name) {
    this(name, null);
  }
  
  public URLApplicationImpl(String name, Map<String, Object> attributes) {
    super(name, attributes);
  }
  
  public synchronized void setURL(String url) {
    // Cleared first, so a string that is neither a URL nor ends in ".xml" leaves no URL set rather
    // than keeping the previous one.
    _url = null;
    try {
      if (ResourceUtils.isUrl(url)) {
        _url = new URL(url);
      } else {   
        if (url.endsWith(".xml")) {
          _url = new File(_container.format(url)).toURI().toURL();
        }
      }
    } catch (Throwable t) {
      throw new IllegalArgumentException(t);
    }
  }
  
  public synchronized URL getURL() {
    return _url;
  }

  public synchronized Object getContent() {
    // Returns null when no URL is set or reading fails; decoding uses the connection's reported
    // content encoding.
    if (_url == null) {
      return null;
    }
    try {
      URLConnection conn = _url.openConnection();
      try (InputStream in = conn.getInputStream()) {
        return IOUtils.toString(in, conn.getContentEncoding());
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
}
