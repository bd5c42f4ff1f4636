package io.hops.hopsworks.common.dlt;

import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingStrategy;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.WriteMode;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Input for the DLT resource estimation: a featuregroup reference and/or a list of feature
 * columns, plus the pipeline parameters entered by the user.
 */
@NoArgsConstructor
@Getter
@Setter
public class DltResourceEstimationRequestDTO {
  /**
   * Either the featuregroup reference or the features list may be supplied; both are nullable
   * boxed types, so unset values stay null rather than zero.
   */
  private Integer featuregroupId;
  private Integer featurestoreId;
  private List<Column> features;

  // Pipeline parameter intent.
  private Integer batchSize;
  private Integer sqlSourceFetchChunkSize;
  private Integer sourceReadWorkers;
  private Integer dataProcessingWorkers;
  private Integer maxUploadBatchSizeMB;
  private Integer sqlTableNumPartitions;
  private WriteMode writeMode;
  private LoadingStrategy loadingStrategy;
  private String transformScriptPath;

  // Currently configured compute request, if any.
  private Integer configuredMemoryMb;
  private Double configuredCpuCores;

  /**
   * One feature column as entered by the user: a name and a type string, used when no featuregroup
   * is given or alongside one.
   */
  @NoArgsConstructor
  @Getter
  @Setter
  public static class Column {
    private String name;
    private String type;
  }
}
