package io.hops.hopsworks.common.featurestore.featuremonitoring.result;

import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * The outcome of one statistics comparison configuration of a feature: whether it detected a
 * shift.
 */
@XmlRootElement
public class StatisticsComparisonResultDTO {
  @Getter @Setter
  private Integer statisticsComparisonConfigId;
  /**
   * Boxed, so a missing value arrives as null rather than false.
   */
  @Getter @Setter
  private Boolean shiftDetected;
}
