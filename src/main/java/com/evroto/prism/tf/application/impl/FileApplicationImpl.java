/*
 * Ties an application to one existing file or directory on disk and can copy it out to further
 * locations. The constructor adopts the file when the formatted name points to something that
 * exists. Otherwise the file stays null until setApplicationFile supplies an existing path, and
 * getApplicationFile returns null meanwhile.
 */
package com.evroto.prism.tf.application.impl;

import com.micromethod.common.util.Checker;
import com.micromethod.common.util.FileUtils;
import com.evroto.prism.tf.application.FileApplication;

import java.io.File;
import java.util.Map;

public class FileApplicationImpl extends ApplicationBase implements FileApplication {

  protected File _file = null;

  public FileApplicationImpl(final String name) {
    this(name, null);
  }

  public FileApplicationImpl(final String name, final Map<String, Object> attributes) {
    super(name, attributes);
    // When the name resolves to an existing path, the application is renamed from that file's name
    // via stripFilenameExtension.
    final File f = new File(_container.format(name));
    if (f.exists()) {
      _name = FileUtils.stripFilenameExtension(f.getName());
      _file = f;
    }
  }

  @Override
  public synchronized File getApplicationFile(final String... fileNames) {
    if (_file == null) {
      return null;
    }

    if (Checker.isEmpty(fileNames)) {
      return _file;
    }

    // All targets are formatted before any copy starts. Each is then copied in order: an existing
    // directory target receives the source inside it, and any other target becomes a copy at that
    // path.
    final File[] files = new File[fileNames.length];
    for (int i = 0; i < files.length; i++) {
      files[i] = new File(_container.format(fileNames[i]));
    }
    for (final File f : files) {
      try {
        if (_file.isDirectory()) {
          if (f.exists() && f.isDirectory()) {
            com.micromethod.common.util.io.FileUtils.copyDirectoryToDirectory(_file, f);
          }
          else {
            com.micromethod.common.util.io.FileUtils.copyDirectory(_file, f);
          }
        }
        else {
          if (f.exists() && f.isDirectory()) {
            com.micromethod.common.util.io.FileUtils.copyFileToDirectory(_file, f);
          }
          else {
            com.micromethod.common.util.io.FileUtils.copyFile(_file, f);
          }
        }
      }
      catch (Throwable t) {
        t.printStackTrace();
        // The first failing copy stops the loop, and copies already made remain.
        throw new RuntimeException(t);
      }
    }
    return _file;
  }

  @Override
  public synchronized void setApplicationFile(final String file) {
    final File f = new File(_container.format(file));
    if (!f.exists()) {
      throw new IllegalArgumentException("File not exist: " + f);
    }
    _file = f;
  }
}
