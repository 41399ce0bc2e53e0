/*
 * Gathers files and directories for an archive and packs them with JarUtils.jar without a
 * manifest. Entries are either single files paired with their in-archive path, or whole
 * directories. pack copies both into a temp directory named for the application, archives its
 * top-level contents into the location resolved by getPackLocation, then deletes the temp
 * directory. The pack type must be set before pack, since it supplies the output extension.
 */
package com.evroto.prism.tf.application.impl;

import com.micromethod.common.util.Assert;
import com.micromethod.common.util.Checker;
import com.micromethod.common.util.DirectoryScanner;
import com.micromethod.common.util.JarUtils;
import com.micromethod.common.util.io.FileUtils;
import com.evroto.prism.tf.application.PackableApplication;
import com.evroto.prism.tf.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PackableApplicationImpl extends ApplicationBase implements PackableApplication {

  /**
   * Single files, each paired with its path inside the archive.
   */
  protected List<ResourceInformation> _resources = new ArrayList<ResourceInformation>();

  /**
   * Whole directories added by addEntries without patterns.
   */
  protected List<File> _directories = new ArrayList<File>();

  protected String _packType = null;

  public PackableApplicationImpl(final String name) {
    this(name, null);
  }

  public PackableApplicationImpl(final String name, final Map<String, Object> attributes) {
    super(name, attributes);
  }

  @Override
  public void setPackType(final String type) {
    Assert.notNull(type);
    _packType = type;
  }

  @Override
  public String getPackType() {
    return _packType;
  }

  public String pack(final String location) {
    Assert.notNull(location);
    Assert.notNull(getPackType());

    final File target = getPackLocation(location);
    final File tmpDir = Utils.getTempDirectory(_container, getName());
    if (tmpDir.exists() && tmpDir.isDirectory() && tmpDir.canWrite()) {
      try {
        copyResources(tmpDir);
        JarUtils.jar(FileUtils.openOutputStream(target), tmpDir.listFiles(), null, null, null);
        com.micromethod.common.util.FileUtils.delete(tmpDir);
        return target.getAbsolutePath();
      }
      catch (final Throwable t) {
        throw new RuntimeException(t);
      }
    }
    throw new IllegalArgumentException("wrong temp dir: " + tmpDir);
  }

  @Override
  public synchronized void addEntry(final String file) {
    final File f = new File(_container.format(file));
    // No existence check is made here; the entry sits at the archive root under the file's own
    // name.
    _resources.add(new ResourceInformation(f.getAbsoluteFile(), f.getName()));
  }

  @Override
  public synchronized void addEntries(final String dir, final String... patterns) {
    final File base = new File(_container.format(dir));
    if (base.exists() && base.isDirectory()) {
      // With no patterns, the whole directory is kept as one entry instead of scanning its files.
      if (Checker.isEmpty(patterns)) {
        _directories.add(base);
      }
      else {
        final DirectoryScanner scanner = new DirectoryScanner(base);
        scanner.applyDefaultExcludes();
        scanner.setIncludes(patterns);
        scanner.scan();
        for (final String name : scanner.getIncludedFiles()) {
          // Each matched file keeps its path relative to base.
          _resources.add(new ResourceInformation(new File(base, name), name));
        }
      }
    }
  }

  @Override
  public synchronized void removeEntries(final String dir) {
    final File base = new File(_container.format(dir));
    // Directories are removed by File equality; single entries when their absolute path lies under
    // the directory.
    _directories.remove(base);

    // Matches are collected first and removed afterwards, to avoid modifying _resources while
    // iterating it.
    final List<ResourceInformation> list = new ArrayList<ResourceInformation>();
    for (final ResourceInformation data : _resources) {
      if (data.getFullName().getAbsoluteFile().toPath().startsWith(base.getAbsoluteFile().toPath())) {
        list.add(data);
      }
    }
    for (final ResourceInformation data : list) {
      _resources.remove(data);
    }

    list.clear();
  }

  @Override
  public synchronized void clearEntries() {
    _resources.clear();
    _directories.clear();
  }

  protected synchronized void copyResources(final File target) throws IOException {
    File file;
    // Directories are copied before single entries.
    for (final File directory : _directories) {
      FileUtils.copyDirectoryToDirectory(directory, target);
    }
    for (final ResourceInformation res : _resources) {
      file = new File(target, res.getShortName());
      FileUtils.copyFile(res.getFullName(), file);
    }
  }

  protected File getPackLocation(final String location) {
    // Worked example with pack type jar and name demo: an existing directory /out yields
    // /out/demo.jar; an existing file /out/demo.jar is backed up, deleted and returned; an
    // existing /out/demo.zip is rejected; a missing /out/new is passed to createPath and yields
    // /out/new/demo.jar; a missing /out/x.jar is returned unchanged.
    final String ext = "." + getPackType();
    File target = new File(_container.format(location));
    if (target.exists()) {
      if (target.isDirectory()) {
        return new File(target, getName() + ext);
      }
      else {
        if (!target.getAbsolutePath().endsWith(ext)) {
          throw new IllegalArgumentException("wrong location: " + location);
        }
        try {
          com.micromethod.common.util.FileUtils.backup(target);
        }
        catch (final IOException e) {
          // A failed backup is only printed; the delete below must still succeed or the assertion
          // fails.
          e.printStackTrace();
        }
        Assert.isTrue(com.micromethod.common.util.FileUtils.delete(target));
        return target;
      }
    }
    if (!target.getAbsolutePath().endsWith(ext)) {
      Assert.isTrue(com.micromethod.common.util.FileUtils.createPath(target));
      target = new File(target, getName() + ext);
    }
    return target;
  }

  protected class ResourceInformation {

    private File _fullName;

    private String _shortName;

    public ResourceInformation(final File fullName, final String shortName) {
      _fullName = fullName;
      _shortName = shortName;
    }

    public File getFullName() {
      return _fullName;
    }

    public String getShortName() {
      return _shortName;
    }

    @Override
    public int hashCode() {
      return _fullName == null ? 0 : _fullName.hashCode();
    }

    public boolean equals(final Object o) {
      if (o == this) {
        return true;
      }
      // Equality and hash use the full file only, so List.remove drops the first entry with the
      // same file whatever its short name.
      if (o instanceof ResourceInformation && _fullName != null && _fullName.equals(((ResourceInformation) o).getFullName())) {
        return true;
      }
      return false;
    }
  }
}
