package io.hops.hopsworks.common.backup;

import lombok.Getter;
import lombok.Setter;

/**
 * The Jobs a manual backup started in a satellite cluster's namespace.
 */
@Getter
@Setter
public class SatelliteTriggerResponseDTO {
  /**
   * The satellite's namespace. Only RonDB and OpenSearch Jobs are reported for it.
   */
  private String name;
  private String ronDBBackupId;
  private String opensearchBackupId;
}
