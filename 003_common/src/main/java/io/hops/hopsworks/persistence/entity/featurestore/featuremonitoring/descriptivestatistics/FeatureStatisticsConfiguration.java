/*
 * Maps feature_statistics_config rows, one per monitored feature name under a
 * FeatureMonitoringConfiguration, each owning its StatisticsComparisonConfig rows. This class owns
 * the foreign key back to the monitoring configuration and is the inverse side for its
 * comparisons.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.descriptivestatistics;

import io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.config.FeatureMonitoringConfiguration;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

/**
 * One feature monitored by a feature monitoring configuration, with the comparisons run on its
 * statistics.
 */
@Entity
@Table(name = "feature_statistics_config")
public class FeatureStatisticsConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Required. The monitoring configuration's collection points to this field by name through
   * mappedBy, so renaming it breaks that mapping.
   */
  @JoinColumn(name = "feature_monitoring_config_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private FeatureMonitoringConfiguration featureMonitoringConfig;
  /**
   * The feature is kept as a name of up to 63 characters, not as a link to a feature row.
   */
  @Basic(optional = false)
  @Column(name = "feature_name", nullable = false, length = 63)
  private String featureName;
  /**
   * This collection is not initialised, so it is null on a new instance. Cascade and orphan
   * removal save and delete the comparisons along with this row.
   */
  @OneToMany(mappedBy = "featureStatisticsConfig", cascade = CascadeType.ALL, orphanRemoval = true)
  private Collection<StatisticsComparisonConfig> statisticsComparisonConfigs;

  public FeatureStatisticsConfiguration() {
  }

  public String getFeatureName() {
    return featureName;
  }

  public Collection<StatisticsComparisonConfig> getStatisticsComparisonConfigs() {
    return statisticsComparisonConfigs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureStatisticsConfiguration)) {
      return false;
    }
    FeatureStatisticsConfiguration other = (FeatureStatisticsConfiguration) o;
    // A null id never matches, so unsaved entries are equal only to themselves.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
