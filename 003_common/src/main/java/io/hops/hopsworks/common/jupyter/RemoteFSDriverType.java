package io.hops.hopsworks.common.jupyter;

import java.util.Locale;

/**
 * How Jupyter servers and terminals reach the project's files in HopsFS: through the HDFS contents
 * manager of Jupyter, which reads and writes over the HDFS client, or through a FUSE mount of HopsFS
 * in the container. The driver name is what the containers are told in REMOTE_FS_DRIVER.
 */
public enum RemoteFSDriverType {
  HDFS_CONTENTS_MANAGER("hdfscontentsmanager"),
  HOPSFS_MOUNT("hopsfsmount");

  /**
   * This name is what the containers are given, so changing it changes what they are told.
   */
  private final String driver;

  RemoteFSDriverType(String driver) {
    this.driver = driver;
  }

  public String getDriver() {
    return driver;
  }

  /**
   * The type of a driver name, or of a constant name, in any case: "hopsfsmount" and "HOPSFS_MOUNT"
   * both give {@link #HOPSFS_MOUNT}.
   *
   * @throws IllegalArgumentException when the name is neither
   */
  public static RemoteFSDriverType fromString(String name) {
    // Null becomes blank, and blank matches no driver and no constant, so it ends in the
    // exception.
    String value = name == null ? "" : name.trim();
    for (RemoteFSDriverType type : values()) {
      // Upper-casing uses Locale.ROOT so the result does not depend on the server's locale;
      // "hopsfs_mount" also gives HOPSFS_MOUNT.
      if (type.driver.equalsIgnoreCase(value) || type.name().equals(value.toUpperCase(Locale.ROOT))) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown remote file system driver: " + name);
  }
}
