package io.hops.hopsworks.common.featurestore.featuremonitoring.result;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A result a feature monitoring job reports for one run of a configuration: when it ran, whether
 * it failed or found an empty window, the per-feature results and the names of the features with
 * a detected shift.
 */
@XmlRootElement
public class FeatureMonitoringResultDTO {
  @Getter @Setter
  private Integer featureMonitoringConfigId;
  /** Epoch milliseconds. */
  @Getter @Setter
  private Long monitoringTime;
  /**
   * The flags are boxed, so a value the job left out stays null after binding instead of turning
   * into false. Readers must tell null apart from false.
   */
  @Getter @Setter
  private Boolean raisedException;
  @Getter @Setter
  private Boolean emptyDetectionWindow;
  @Getter @Setter
  private Boolean emptyReferenceWindow;
  @Getter @Setter
  private List<FeatureStatisticsResultDTO> featureStatisticsResults;
  /**
   * A set, so a name reported twice counts once.
   */
  @Getter @Setter
  private Set<String> shiftedFeatureNames;
}
