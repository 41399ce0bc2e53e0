/*
 * Holds a string in memory and writes it to one or more files on request. get and set share the
 * instance lock with store, which resolves each name through the container's format before
 * writing.
 */
package com.evroto.prism.tf.application.impl;

import com.micromethod.common.util.Checker;
import com.micromethod.common.util.io.FileUtils;
import com.evroto.prism.tf.application.StringApplication;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class StringApplicationImpl extends ApplicationBase implements StringApplication {
  protected String _content = null;
  
  public StringApplicationImpl(String name) {
    this(name, null);
  }
  
  public StringApplicationImpl(String name, Map<String, Object> attributes) {
    super(name, attributes);
  }

  @Override
  public synchronized String get() {
    return _content;
  }
  
  public synchronized void set(String str) {
    _content = str;
  }
  

  public synchronized void store(String... fileNames) {
    // Does nothing when no content is set or no file names are given.
    if (_content == null) {
      return;
    }

    if (Checker.isEmpty(fileNames)) {
      return;
    }
    
    File[] files = new File[fileNames.length];
    for (int i=0; i<files.length; i++) {
      files[i] = new File(_container.format(fileNames[i]));
    }
    
    for (File f : files) {
      // An existing directory throws and stops the loop, so files before it are already written; a
      // write IOException is only printed and the next file is tried.
      if (f.exists() && f.isDirectory()) {
        throw new IllegalArgumentException("wrong file: " + f);
      }
      
      try {
        FileUtils.writeStringToFile(f, _content);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
