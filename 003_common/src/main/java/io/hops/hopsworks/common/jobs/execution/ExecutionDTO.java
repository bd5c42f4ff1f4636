package io.hops.hopsworks.common.jobs.execution;

import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import lombok.Getter;
import lombok.Setter;

import jakarta.xml.bind.annotation.XmlRootElement;
import java.util.List;

/**
 * An execution as reported to the user, with the ingestion progress of an ingestion job.
 */
@XmlRootElement
@Getter
@Setter
public class ExecutionDTO {
  /**
   * Boxed types, so a field that was never set stays null rather than reading as zero.
   */
  private Integer id;
  private JobState state;
  private List<IngestionTargetProgressDTO> ingestionTargets;
  private Long totalIngestedRecords;
  private String lastIngestionCursorValue;
  private String ingestionStartCursorValue;
}
