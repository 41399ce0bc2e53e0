/*
 * Builds a jar from collected class files, resource entries, dependency jars and manifest
 * settings. Class files are gathered one class at a time or by scanning a directory. Their
 * directories plus the registered jars form a fresh class loader used to resolve class names. pack
 * copies resources and classes into the temp directory, unpacks the dependency jars there when the
 * ptf.pack.dependencies attribute is true, and writes the jar with a manifest from genManifest.
 */
package com.evroto.prism.tf.application.impl;

import com.micromethod.common.util.Assert;
import com.micromethod.common.util.ClassUtils;
import com.micromethod.common.util.DirectoryScanner;
import com.micromethod.common.util.DirectoryScanner.FileSelector;
import com.micromethod.common.util.JarUtils;
import com.micromethod.common.util.StringUtils;
import com.micromethod.common.util.io.FileUtils;
import com.micromethod.common.util.io.IOUtils;
import com.micromethod.common.util.loader.ClassLoaderUtils;
import com.evroto.prism.tf.application.JavaApplication;
import com.evroto.prism.tf.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes.Name;
import java.util.jar.Manifest;

public class JavaApplicationImpl extends PackableApplicationImpl implements JavaApplication {

    /**
     * Each entry pairs a class file on disk with its relative path inside the jar.
     */
    protected List<ResourceInformation> _classes = new ArrayList<ResourceInformation>();

    /**
     * Directories handed to the class loader; duplicates are kept, one per addClass call.
     */
    protected List<File> _classDirs = new ArrayList<File>();

    protected List<File> _jars = new ArrayList<File>();

    protected List<File> _sources = new ArrayList<File>();
    
    /**
     * Main attributes, used only while _manifest is null.
     */
    protected Map<Name, String> _manifests = new HashMap<Name, String>();
    
    /**
     * Either a path ending in .MF or literal manifest text; when set, it replaces the attributes
     * in _manifests.
     */
    protected String _manifest = null;

    public JavaApplicationImpl(final String name) {
      this(name, null);
    }

    public JavaApplicationImpl(final String name, final Map<String, Object> attributes) {
      super(name, attributes);
      // Fixes the archive extension used by getPackLocation to .jar.
      setPackType("jar");
    }

    public String pack(final String location) {
      Assert.notNull(location);
      Assert.notNull(getPackType());

      final File target = getPackLocation(location);
      final File tmpDir = Utils.getTempDirectory(_container, getName());
      // The temp directory must already exist and be writable; otherwise nothing is copied and
      // IllegalArgumentException is thrown.
      if (tmpDir.exists() && tmpDir.isDirectory() && tmpDir.canWrite()) {
        try {
          copyResources(tmpDir);
          copyClasses(tmpDir);

          // Dependency jars are expanded into the same tree only on request, so by default the
          // output holds just resources and classes.
          if(StringUtils.toBoolean(getAttribute("ptf.pack.dependencies"))) {
            for(final File jar : _jars) {
              JarUtils.unjar(FileUtils.openInputStream(jar), tmpDir, false);
            }
          }
          
          // Every top-level file and directory in the temp directory becomes an archive entry, and
          // the temp directory is deleted only after the jar is written.
          JarUtils.jar(FileUtils.openOutputStream(target), tmpDir.listFiles(), null, null, genManifest());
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
    public void addClass(final String name) {
      // Resolves the name through a loader built from the class directories and jars registered so
      // far.
      addClass(ClassUtils.resolveClassName(name, getClassLoader()));
    }

    @Override
    public synchronized void addClass(final Class clz) {
      _classDirs.add(new File(ClassUtils.getClassDir(clz)));
      // The in-jar path is derived from the binary name, e.g. pkg.sub.Foo becomes
      // pkg/sub/Foo.class where the separator is a slash.
      _classes.add(new ResourceInformation(ClassUtils.getClassFile(clz), clz.getName().replace(".", File.separator) + ".class"));
    }

    @Override
    public synchronized void addClasses(final String dir, final String... patterns) {
      final File base = new File(_container.format(dir));
      // A missing or non-directory path is ignored silently.
      if (base.exists() && base.isDirectory()) {
        _classDirs.add(base);
        final DirectoryScanner scanner = new DirectoryScanner(base);
        scanner.setIncludes(patterns);
        scanner.setSelectors(new FileSelector[] { new FileSelector() {

          @Override
          public boolean isSelected(final File basedir, final String filename, final File file) {
            // Only .class files pass, on top of the include patterns.
            return filename.endsWith(".class");
          }
        } });
        scanner.scan();
        for (final String name : scanner.getIncludedFiles()) {
          // Scanned names are relative to base, so they keep their package layout inside the jar.
          _classes.add(new ResourceInformation(new File(base, name), name));
        }
      }
    }

    @Override
    public synchronized void removeClasses(final String dir) {
      final File base = new File(_container.format(dir));
      // Removed by File equality, so the directory must be given in the same form as when it was
      // added.
      _classDirs.remove(base);

      final List<ResourceInformation> list = new ArrayList<ResourceInformation>();
      for (final ResourceInformation data : _classes) {
        // Matching is by absolute path under the directory. Class files under the directory that
        // were added through addClass are dropped too.
        if (data.getFullName().getAbsoluteFile().toPath().startsWith(base.getAbsoluteFile().toPath())) {
          list.add(data);
        }
      }
      // Removal happens after the scan, because removing inside the loop over _classes would throw
      // ConcurrentModificationException.
      for (final ResourceInformation data : list) {
        _classes.remove(data);
      }

      list.clear();
    }

    @Override
    public synchronized void clearClasses() {
      _classes.clear();
      _classDirs.clear();
    }

    @Override
    public synchronized void addSource(final String file) {
      final File f = new File(_container.format(file));
      // Paths that are missing or are not regular files are skipped without error.
      if (f.exists() && f.isFile()) {
        _sources.add(f);
      }
    }

    public void addSources(final String dir, final String... patterns) {
      final File base = new File(_container.format(dir));
      if (base.exists() && base.isDirectory()) {
        final DirectoryScanner scanner = new DirectoryScanner(base);
        scanner.setIncludes(patterns);
        scanner.setSelectors(new FileSelector[] { new FileSelector() {

          @Override
          public boolean isSelected(final File basedir, final String filename, final File file) {
            // Selects .java files, each then registered through addSource.
            return filename.endsWith(".java");
          }
        } });
        scanner.scan();
        for (final String name : scanner.getIncludedFiles()) {
          addSource(new File(base, name).getAbsolutePath());
        }
      }
    }

    @Override
    public synchronized void addJar(final String file) {
      final File f = new File(_container.format(file));
      // Missing paths and directories are ignored.
      if (f.exists() && f.isFile()) {
        _jars.add(f);
      }
    }

    @Override
    public synchronized void removeJar(final String file) {
      // Matches by File equality with the formatted path.
      _jars.remove(new File(_container.format(file)));
    }

    @Override
    public void addJars(final String dir, final String... patterns) {
      final File base = new File(_container.format(dir));
      if (base.exists() && base.isDirectory()) {
        final DirectoryScanner scanner = new DirectoryScanner(base);
        scanner.setIncludes(patterns);
        scanner.setSelectors(new FileSelector[] { new FileSelector() {

          @Override
          public boolean isSelected(final File basedir, final String filename, final File file) {
            return filename.endsWith(".jar");
          }
        } });
        scanner.scan();
        for (final String name : scanner.getIncludedFiles()) {
          // Each match goes through addJar, so its existence and file checks apply.
          addJar(new File(base, name).getAbsolutePath());
        }
      }
    }

    @Override
    public synchronized void removeJars(final String dir) {
      final String base = _container.format(dir);

      final List<File> list = new ArrayList<File>();
      for (final File f : _jars) {
        // Path.startsWith compares whole path elements: base /lib matches /lib/a.jar but not
        // /libs/a.jar.
        if (f.getAbsoluteFile().toPath().startsWith(base)) {
          list.add(f);
        }
      }
      for (final File f : list) {
        _jars.remove(f);
      }

      list.clear();
    }

    @Override
    public synchronized void clearJars() {
      _jars.clear();
    }
    
    @Override
    public synchronized void addManifest(Name name, String value) {
      // A later value for the same name replaces the earlier one.
      _manifests.put(name, value);
    }
    
    @Override
    public synchronized void removeManifest(Name name) {
      _manifests.remove(name);
    }
    
    @Override
    public synchronized void clearManifests() {
      _manifests.clear();
    }
    
    public synchronized void setManifest(String m) {
      _manifest = m;
    }
    
    @Override
    public void setMainClass(String name) {
      _manifests.put(Name.MAIN_CLASS, name);
    }

    @Override
    public void setMainClass(Class clz) {
      setMainClass(clz.getName());
    }
    
    protected synchronized ClassLoader getClassLoader() {
      try {
        // A new loader is built on every call from snapshots of both lists, parented by the loader
        // of ServletApplicationImpl; failures are rethrown unchecked.
        return ClassLoaderUtils.createClassLoader(_classDirs.toArray(new File[_classDirs.size()]),
            _jars.toArray(new File[_jars.size()]), ServletApplicationImpl.class.getClassLoader());
      }
      catch (final Exception e) {
        throw new RuntimeException(e);
      }
    }

    protected synchronized void copyClasses(final File target) throws IOException {
      File file;
      for (final ResourceInformation clazz : _classes) {
        // Each class lands at its relative path under target.
        file = new File(target, clazz.getShortName());
        FileUtils.copyFile(clazz.getFullName(), file);
      }
    }

    protected synchronized void copyJars(final File target) throws IOException {
      for (final File jar : _jars) {
        // Jars are copied flat into target under their own file names.
        FileUtils.copyFileToDirectory(jar, target);
      }
    }
    
    protected synchronized Manifest genManifest() throws IOException {
      Manifest retval = null;
      // Without a manifest string, the collected attributes are copied into the main section of a
      // new Manifest.
      if(_manifest == null) {
        retval = new Manifest();
        for(Name name : _manifests.keySet()) {
          retval.getMainAttributes().put(name, _manifests.get(name));
        }
      } else {
        InputStream in = null;
        // A value ending in .MF is opened as a file path; anything else is parsed as manifest
        // text.
        if(_manifest.endsWith(".MF")) {
          in = new FileInputStream(_manifest);
        } else {
          in = IOUtils.toInputStream(_manifest);
        }
        try {
          retval = new Manifest(in);
        } finally {
          // Closed even when parsing fails.
          in.close();
        }
      }
      return retval;
    }
}
