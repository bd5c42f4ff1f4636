/*
 * Maps statistics_comparison_config rows, each one comparison under a
 * FeatureStatisticsConfiguration, which owns it through the featureStatisticsConfig field. Both
 * metric columns and the specific value are nullable, so the mapping itself does not require any
 * of them to be set.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.descriptivestatistics;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * One comparison run on a feature's statistics: a descriptive statistic, or a distribution metric,
 * compared with the reference window's, or with a specific value when one is set.
 */
@Entity
@Table(name = "statistics_comparison_config")
public class StatisticsComparisonConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "feature_statistics_config_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private FeatureStatisticsConfiguration featureStatisticsConfig;
  /**
   * Stored by constant name. The column allows null, so a row can carry only a distribution metric
   * instead.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "metric", length = 32)
  private DescriptiveStatisticsMetric metric;
  @Enumerated(EnumType.STRING)
  @Column(name = "distribution_metric", length = 32)
  private DistributionMetric distributionMetric;
  /**
   * A Double rather than a double, so null can mean that no specific value was set. A primitive
   * would read 0.0 instead.
   */
  @Column(name = "specific_value")
  private Double specificValue;

  public StatisticsComparisonConfig() {
  }

  public Integer getId() {
    return id;
  }

  public DescriptiveStatisticsMetric getMetric() {
    return metric;
  }

  public DistributionMetric getDistributionMetric() {
    return distributionMetric;
  }

  public Double getSpecificValue() {
    return specificValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof StatisticsComparisonConfig)) {
      return false;
    }
    StatisticsComparisonConfig other = (StatisticsComparisonConfig) o;
    // Compares by database id, so an unsaved comparison equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
