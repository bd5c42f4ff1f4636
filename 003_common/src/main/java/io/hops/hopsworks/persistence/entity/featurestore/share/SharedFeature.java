/*
 * Records that one named feature of a feature group is shared with a given project, one row per
 * feature group, feature name and receiving project. The named queries look rows up by feature
 * group and feature name, by feature group and receiving project, or by receiving project alone.
 * The last two return rows in id order.
 */
package io.hops.hopsworks.persistence.entity.featurestore.share;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * One feature of a feature group shared with another project.
 */
@Entity
@Table(name = "shared_feature")
@NamedQueries({
  // This query's name parameter is called feature, not featureName, so callers must bind :feature.
  @NamedQuery(name = "SharedFeature.findByFeatureGroupAndName",
    query = "SELECT s FROM SharedFeature s WHERE s.featureGroup = :featureGroup AND s.featureName = :feature"),
  @NamedQuery(name = "SharedFeature.findByFeatureGroupAndSharedWithProject",
    query = "SELECT s FROM SharedFeature s WHERE s.featureGroup = :featureGroup "
      + "AND s.sharedWithProject = :sharedWithProject ORDER BY s.id"),
  @NamedQuery(name = "SharedFeature.findBySharedWithProject",
    query = "SELECT s FROM SharedFeature s WHERE s.sharedWithProject = :sharedWithProject ORDER BY s.id")})
public class SharedFeature implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "feature_group_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Featuregroup featureGroup;
  // The feature name is a plain string of at most 63 characters, not a reference to a feature row.
  @Basic(optional = false)
  @Column(name = "feature_name", nullable = false, length = 63)
  private String featureName;
  @JoinColumn(name = "shared_with_project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project sharedWithProject;

  public SharedFeature() {
  }

  // Leaves the id null until the row is persisted.
  public SharedFeature(Featuregroup featureGroup, String featureName, Project sharedWithProject) {
    this.featureGroup = featureGroup;
    this.featureName = featureName;
    this.sharedWithProject = sharedWithProject;
  }

  public Integer getId() {
    return id;
  }

  public Featuregroup getFeatureGroup() {
    return featureGroup;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SharedFeature)) {
      return false;
    }
    SharedFeature other = (SharedFeature) o;
    // Equality goes by the generated id alone. An unsaved row equals only itself, and two rows for
    // the same feature and project with different ids are not equal.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
