package io.hops.hopsworks.common.backup;

/**
 * What a manual backup covers: the main cluster, one satellite cluster, or both with every satellite.
 */
public enum BackupTarget {
  MAIN,
  SATELLITE,
  ALL
}
