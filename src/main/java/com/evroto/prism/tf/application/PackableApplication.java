package com.evroto.prism.tf.application;

/**
 * An application whose entries are packed into an archive of the chosen pack type by pack(path).
 */
public interface PackableApplication extends Application {

  void addEntry(String path);

  void addEntries(String first, String... rest);

  void removeEntries(String path);

  void clearEntries();

  void setPackType(String packType);

  String getPackType();

  String pack(String path);

  class Attributes {
    public static final String TMP_DIR = "ptf.tmp.dir";
  }
}
