package io.hops.hopsworks.common.backup;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * What a manual backup started: the Jobs' names, the Velero Backups' names, and the errors.
 */
@Getter
@Setter
public class BackupTriggerResponseDTO {
  private String ronDBBackupId;
  private String opensearchBackupId;
  private List<String> kubernetesBackupIds;
  private List<SatelliteTriggerResponseDTO> satellites;
  /**
   * Starts empty so addError works without any setter call.
   */
  private List<String> errors = new ArrayList<>();

  public void addError(String error) {
    errors.add(error);
  }
}
