/*
 * Holds one metric data point as an instant and a numeric value, or, through RestDTO, a list of
 * such points with href, expand flag and count.
 */
package io.hops.hopsworks.api.featurestore.metrics;

import io.hops.hopsworks.common.api.RestDTO;

public class FeatureStoreMetricsDataDTO extends RestDTO<FeatureStoreMetricsDataDTO> {
  private Long instant;
  private Number value;

  public FeatureStoreMetricsDataDTO() {
  }

  public FeatureStoreMetricsDataDTO(Long instant, Number value) {
    this.instant = instant;
    this.value = value;
  }

  public Long getInstant() {
    return instant;
  }

  public void setInstant(Long instant) {
    this.instant = instant;
  }

  public Number getValue() {
    return value;
  }

  /**
   * Takes only a Long, whereas the constructor accepts any Number.
   */
  public void setValue(Long value) {
    this.value = value;
  }
}
