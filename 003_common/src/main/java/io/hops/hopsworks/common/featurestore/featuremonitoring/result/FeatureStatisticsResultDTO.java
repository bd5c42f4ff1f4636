package io.hops.hopsworks.common.featurestore.featuremonitoring.result;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The result for one feature: the ids of the statistics registered for its detection and reference
 * windows (the statistics themselves are registered first, not sent here), its comparison results
 * and the names of the metrics that shifted.
 */
@XmlRootElement
public class FeatureStatisticsResultDTO {
  @Getter @Setter
  private String featureName;
  /**
   * Boxed: an id the job did not send stays null rather than becoming 0.
   */
  @Getter @Setter
  private Integer detectionStatisticsId;
  @Getter @Setter
  private Integer referenceStatisticsId;
  /** Descriptive statistics by name; only the registered statistics' ids are accepted. */
  @Getter @Setter
  private Map<String, Double> detectionStatistics;
  @Getter @Setter
  private Map<String, Double> referenceStatistics;
  @Getter @Setter
  private List<StatisticsComparisonResultDTO> statisticsComparisonResults;
  /**
   * A set, so a metric named twice counts once.
   */
  @Getter @Setter
  private Set<String> shiftedMetricNames;
}
