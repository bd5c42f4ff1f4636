package io.hops.hopsworks.common.backup;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The file system's backup: the object store bucket and whether it keeps versions.
 */
@Getter
@Setter
@AllArgsConstructor
public class HopsFSBackupMetadataDTO {
  private boolean versioningEnabled;
  private String bucket;
}
