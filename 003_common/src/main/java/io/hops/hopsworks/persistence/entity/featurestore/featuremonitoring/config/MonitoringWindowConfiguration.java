/*
 * Maps monitoring_window_config rows, which hold a window's type. A FeatureMonitoringConfiguration
 * points to one through its reference_window_config_id column and deletes it along with itself.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.config;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * A window of data a feature monitoring configuration computes statistics on.
 */
@Entity
@Table(name = "monitoring_window_config")
public class MonitoringWindowConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * The type is stored by constant name, required, and limited to 32 characters. Renaming a
   * WindowConfigurationType constant makes stored rows unreadable.
   */
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "window_config_type", nullable = false, length = 32)
  private WindowConfigurationType windowConfigType;

  public MonitoringWindowConfiguration() {
  }

  public WindowConfigurationType getWindowConfigType() {
    return windowConfigType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MonitoringWindowConfiguration)) {
      return false;
    }
    MonitoringWindowConfiguration other = (MonitoringWindowConfiguration) o;
    // Compares by database id, so an unsaved window equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
