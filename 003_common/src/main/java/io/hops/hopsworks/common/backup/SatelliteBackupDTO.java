package io.hops.hopsworks.common.backup;

import lombok.Getter;
import lombok.Setter;

/**
 * The backups of a satellite online feature store cluster, by its namespace.
 */
@Getter
@Setter
public class SatelliteBackupDTO {
  private String name;
  private ServiceBackupDTO ronDB;
  private ServiceBackupDTO opensearch;
}
