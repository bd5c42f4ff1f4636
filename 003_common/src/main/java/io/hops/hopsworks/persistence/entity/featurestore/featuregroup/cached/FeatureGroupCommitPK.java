/*
 * Composite key embedded in FeatureGroupCommit that pairs a feature group id with a commit id.
 * Equality and hashing cover both fields, so keys compare by value.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a feature group commit: commit ids are unique within one feature group only.
 */
@Embeddable
public class FeatureGroupCommitPK implements Serializable {

  private static final long serialVersionUID = 1L;

  @Basic(optional = false)
  @Column(name = "feature_group_id", nullable = false)
  private Integer featureGroupId;
  @Basic(optional = false)
  @Column(name = "commit_id", nullable = false)
  private Long commitId;

  public FeatureGroupCommitPK() {
  }

  /**
   * Fields are stored as given. Either one may be null here, though both columns are non-null in
   * the database.
   */
  public FeatureGroupCommitPK(Integer featureGroupId, Long commitId) {
    this.featureGroupId = featureGroupId;
    this.commitId = commitId;
  }

  public Integer getFeatureGroupId() {
    return featureGroupId;
  }

  public Long getCommitId() {
    return commitId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureGroupCommitPK)) {
      return false;
    }
    FeatureGroupCommitPK other = (FeatureGroupCommitPK) o;
    // Objects.equals treats two nulls as equal. For example, key (7, 3) equals another (7, 3) but
    // not (8, 3) or (7, 4).
    return Objects.equals(featureGroupId, other.featureGroupId) && Objects.equals(commitId, other.commitId);
  }

  @Override
  public int hashCode() {
    // The hash is built from the same two fields as equals, so equal keys hash alike in sets and
    // maps.
    return Objects.hash(featureGroupId, commitId);
  }
}
