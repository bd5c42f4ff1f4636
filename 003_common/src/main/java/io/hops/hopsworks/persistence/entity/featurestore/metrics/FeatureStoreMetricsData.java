/*
 * Holds a timestamped value of one FeatureStoreMetric for one project. Every metric, whether its
 * declared type is LONG or DOUBLE, is stored in the same double column and read back as a Double.
 */
package io.hops.hopsworks.persistence.entity.featurestore.metrics;

import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.Basic;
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
 * One point of a project's metric series: the metric's value from that time on.
 */
@Entity
@Table(name = "feature_store_metrics_data")
public class FeatureStoreMetricsData implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  /**
   * Stored by constant name in a 64-character column, so renaming a FeatureStoreMetric constant
   * breaks loading of its stored points.
   */
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "metric", nullable = false, length = 64)
  private FeatureStoreMetric metric;
  /** Milliseconds since the epoch. */
  @Basic(optional = false)
  @Column(name = "timestamp", nullable = false)
  private Long timestamp;
  @Basic(optional = false)
  @Column(name = "value", nullable = false)
  private Double value;

  public FeatureStoreMetricsData() {
  }

  /**
   * A null value throws NullPointerException at doubleValue(). A long above 2^53 loses precision;
   * for example, 9007199254740993 is stored as 9007199254740992.0.
   */
  public FeatureStoreMetricsData(Project project, FeatureStoreMetric metric, Long timestamp, Number value) {
    this.project = project;
    this.metric = metric;
    this.timestamp = timestamp;
    this.value = value.doubleValue();
  }

  public Integer getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public FeatureStoreMetric getMetric() {
    return metric;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  /**
   * Returns the stored Double typed as Number, so a LONG metric comes back as, for example, 42.0,
   * and callers wanting an integer must convert it.
   */
  public Number getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureStoreMetricsData)) {
      return false;
    }
    FeatureStoreMetricsData other = (FeatureStoreMetricsData) o;
    // Points not yet persisted have a null id and so equal only themselves.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
