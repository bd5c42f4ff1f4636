/*
 * Holds the result of a resource estimate: column counts, estimated row and per-stage batch sizes,
 * recommended and raw memory and CPU, base overhead, confidence, peak stage, breakdown text, and
 * reasons and warnings.
 */
package io.hops.hopsworks.common.dlt;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class DltResourceEstimationDTO {
  private Integer selectedColumnCount;
  private Integer variableWidthColumnCount;
  private Long estimatedRowBytes;
  private Integer estimatedExtractBatchMb;
  private Integer estimatedNormalizeBatchMb;
  private Integer estimatedWriteBatchMb;
  private Integer recommendedMemoryMb;
  private Double recommendedCpuCores;
  private Integer rawRecommendedMemoryMb;
  private Double rawRecommendedCpuCores;
  private Integer baseRuntimeOverheadMb;
  private String confidence;
  private String confidenceExplanation;
  private String peakStage;
  private String memoryBreakdown;
  private String cpuBreakdown;
  /**
   * Both lists start empty rather than null, so entries can be appended straight after
   * construction.
   */
  private List<String> reasons = new ArrayList<>();
  private List<String> warnings = new ArrayList<>();
}
