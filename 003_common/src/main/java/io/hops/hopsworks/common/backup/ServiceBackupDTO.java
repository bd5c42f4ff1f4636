package io.hops.hopsworks.common.backup;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/**
 * One service's backups: whether they are set up, their schedule, and the newest ones.
 */
@Getter
@Setter
@NoArgsConstructor
public class ServiceBackupDTO {
  private boolean enabled;
  private String schedule;
  private Boolean paused;
  /**
   * The whole count, which may exceed the number of backups listed.
   */
  private Integer totalNumBackups;
  private List<ServiceBackupInfoDTO> backups;

  /**
   * Leaves schedule, paused, counts and backups null, as for a service whose backups are not set
   * up.
   */
  public ServiceBackupDTO(boolean enabled) {
    this.enabled = enabled;
  }
}
