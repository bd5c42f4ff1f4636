package io.hops.hopsworks.common.backup;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One backup; RonDB and OpenSearch describe theirs as JSON with these field names.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ServiceBackupInfoDTO {
  private String id;
  private String startTime;
  private String endTime;
  private String state;
  private String location;
}
