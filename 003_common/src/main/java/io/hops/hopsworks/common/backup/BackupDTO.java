package io.hops.hopsworks.common.backup;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * The backups of each service, and the errors met while reading them.
 */
@Getter
@Setter
public class BackupDTO {
  private ServiceBackupDTO ronDB;
  private ServiceBackupDTO opensearch;
  private HopsFSBackupMetadataDTO hopsFS;
  private ServiceBackupDTO kubernetes;
  private List<SatelliteBackupDTO> satellites;
  /**
   * Starts empty so addError works without any setter call. The Lombok setter can replace the
   * list.
   */
  private List<String> errors = new ArrayList<>();

  public void addError(String error) {
    errors.add(error);
  }
}
