/*
 * Maps feature_monitoring_config rows: a monitoring type, an optional reference window and the
 * per-feature statistics configurations. The window and the feature configurations cascade and
 * remove orphans, so they are saved and deleted with the configuration. Each feature configuration
 * points back through its featureMonitoringConfig field, which owns that link.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.config;

import io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.descriptivestatistics.FeatureStatisticsConfiguration;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

/**
 * A feature monitoring configuration: its kind, the reference window its detection window is
 * compared with, and the features it monitors with their comparisons. No feature statistics
 * configuration means every feature is monitored.
 */
@Entity
@Table(name = "feature_monitoring_config")
public class FeatureMonitoringConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * The type is stored by constant name and is required. Renaming a FeatureMonitoringType constant
   * makes stored rows unreadable.
   */
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "feature_monitoring_type", nullable = false, length = 32)
  private FeatureMonitoringType featureMonitoringType;
  /**
   * The link is not marked optional=false, so a configuration may have no reference window. The
   * foreign key column lives in this table.
   */
  @JoinColumn(name = "reference_window_config_id", referencedColumnName = "id")
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  private MonitoringWindowConfiguration referenceWindowConfig;
  /**
   * This collection is not initialised here, so on a new instance the getter returns null until
   * one is assigned. Instances loaded by the persistence provider get a collection from it.
   */
  @OneToMany(mappedBy = "featureMonitoringConfig", cascade = CascadeType.ALL, orphanRemoval = true)
  private Collection<FeatureStatisticsConfiguration> featureStatisticsConfigs;

  public FeatureMonitoringConfiguration() {
  }

  public FeatureMonitoringType getFeatureMonitoringType() {
    return featureMonitoringType;
  }

  public MonitoringWindowConfiguration getReferenceWindowConfig() {
    return referenceWindowConfig;
  }

  public Collection<FeatureStatisticsConfiguration> getFeatureStatisticsConfigs() {
    return featureStatisticsConfigs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureMonitoringConfiguration)) {
      return false;
    }
    FeatureMonitoringConfiguration other = (FeatureMonitoringConfiguration) o;
    // A null id never matches, so unsaved configurations are equal only to themselves.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
