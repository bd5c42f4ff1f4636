package io.hops.hopsworks.common.trino;

/**
 * One file of a browsable directory of the Trino files tree, as the admin file browser lists it.
 */
public class TrinoFileInfo {

  private final String directory;
  private final String name;
  private final long size;
  private final long modificationTime;
  private final String permission;
  private final String owner;
  private final String group;

  /**
   * All fields are final and set only here, so an instance never changes. Values are stored as
   * passed, without checks.
   */
  public TrinoFileInfo(String directory, String name, long size, long modificationTime, String permission,
    String owner, String group) {
    this.directory = directory;
    this.name = name;
    this.size = size;
    this.modificationTime = modificationTime;
    this.permission = permission;
    this.owner = owner;
    this.group = group;
  }

  /** The browsable directory the file is in. */
  public String getDirectory() {
    return directory;
  }

  public String getName() {
    return name;
  }

  /** The length in bytes. */
  public long getSize() {
    return size;
  }

  /** Milliseconds since the epoch. */
  public long getModificationTime() {
    return modificationTime;
  }

  /** The permission in symbolic form, such as rw-r-----. */
  public String getPermission() {
    return permission;
  }

  public String getOwner() {
    return owner;
  }

  public String getGroup() {
    return group;
  }
}
