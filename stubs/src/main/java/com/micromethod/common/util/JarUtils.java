// Stands in for the outside library com.micromethod.common.util, which no registry serves.
package com.micromethod.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class JarUtils
{
  /**
   * Each file or directory goes in at the archive root under its own name, directories
   * recursively; files the filter refuses are left out, and a null manifest is left out. As the
   * jar tool does, a manifest without a version gets Manifest-Version 1.0, without which it would
   * be written empty. The stream is closed.
   */
  public static void jar(OutputStream out, File[] files, FileFilter filter, String comment, Manifest manifest) throws IOException
  {
    if (manifest != null)
    {
      manifest.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
    }
    try (ZipOutputStream zip = manifest == null ? new JarOutputStream(out) : new JarOutputStream(out, manifest))
    {
      if (comment != null)
      {
        zip.setComment(comment);
      }
      if (files != null)
      {
        for (File f : files)
        {
          add(zip, f, f.getName(), filter);
        }
      }
    }
  }

  private static void add(ZipOutputStream zip, File file, String name, FileFilter filter) throws IOException
  {
    if (filter != null && !filter.accept(file))
    {
      return;
    }
    if (file.isDirectory())
    {
      zip.putNextEntry(new JarEntry(name + "/"));
      zip.closeEntry();
      File[] children = file.listFiles();
      if (children != null)
      {
        for (File child : children)
        {
          add(zip, child, name + "/" + child.getName(), filter);
        }
      }
    }
    else
    {
      zip.putNextEntry(new JarEntry(name));
      try (InputStream in = new FileInputStream(file))
      {
        in.transferTo(zip);
      }
      zip.closeEntry();
    }
  }

  /**
   * Unpacks every entry under dir; with skipExisting, files already there are kept. The stream is
   * closed.
   */
  public static void unjar(InputStream in, File dir, boolean skipExisting) throws IOException
  {
    try (ZipInputStream zip = new ZipInputStream(in))
    {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
      {
        File target = new File(dir, entry.getName());
        if (entry.isDirectory())
        {
          target.mkdirs();
        }
        else if (!(skipExisting && target.exists()))
        {
          target.getParentFile().mkdirs();
          Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
