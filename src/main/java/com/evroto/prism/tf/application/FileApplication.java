package com.evroto.prism.tf.application;

import java.io.File;

/**
 * An application whose content is a file set from a local path.
 */
public interface FileApplication extends Application {

  void setApplicationFile(String localPath);
  
  File getApplicationFile(String... extra);
}
