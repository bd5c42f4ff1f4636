/*
 * Maps one row of the feature_view_logging table, tying a feature view to the feature group that
 * receives its logs, and offers named queries to find rows by id, by feature view or by log group.
 * Rows are read through getters only, so the links are set when the row is loaded or built
 * elsewhere. Identity rests on the database id alone, which is generated on insert.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featureview;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * Logging of a feature view: the feature vectors it serves are written to a log feature group.
 * A feature view has at most one logging row.
 */
@Entity
@Table(name = "feature_view_logging")
@NamedQueries({
  // findAll is ordered by id for a stable listing; findByFv binds :fvId and matches at most one
  // row given the unique join column, while findByFg binds :fgId and may return several rows
  // because many logging rows can point at one log group.
  @NamedQuery(name = "FeatureViewLogging.findAll",
    query = "SELECT l FROM FeatureViewLogging l ORDER BY l.id"),
  @NamedQuery(name = "FeatureViewLogging.findById",
    query = "SELECT l FROM FeatureViewLogging l WHERE l.id = :id"),
  @NamedQuery(name = "FeatureViewLogging.findByFv",
    query = "SELECT l FROM FeatureViewLogging l WHERE l.featureView.id = :fvId"),
  @NamedQuery(name = "FeatureViewLogging.findByFg",
    query = "SELECT l FROM FeatureViewLogging l WHERE l.logFeatureGroup.id = :fgId")})
public class FeatureViewLogging implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // unique = true puts the at-most-one rule into the database, so a second row for the same
  // feature view fails on insert.
  @JoinColumn(name = "feature_view_id", referencedColumnName = "id", nullable = false, unique = true)
  @OneToOne(optional = false)
  private FeatureView featureView;
  // The join column is nullable, so a row can exist with no log feature group.
  @JoinColumn(name = "log_feature_group_id", referencedColumnName = "id")
  @ManyToOne
  private Featuregroup logFeatureGroup;

  public FeatureViewLogging() {
  }

  public Integer getId() {
    return id;
  }

  public FeatureView getFeatureView() {
    return featureView;
  }

  public Featuregroup getLogFeatureGroup() {
    return logFeatureGroup;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureViewLogging)) {
      return false;
    }
    FeatureViewLogging other = (FeatureViewLogging) o;
    // Before insert the id is null, so an instance equals only itself; hashCode gives 0 then and
    // the id's hash once saved.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
