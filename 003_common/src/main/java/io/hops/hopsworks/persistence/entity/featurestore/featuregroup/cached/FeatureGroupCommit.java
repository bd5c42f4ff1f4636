package io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * One write to the offline table of a materialised feature group, with the table's size after it.
 */
@Entity
@Table(name = "feature_group_commit")
public class FeatureGroupCommit implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The key holds both the feature group id and the commit id, because commit ids repeat across
   * groups.
   */
  @EmbeddedId
  private FeatureGroupCommitPK featureGroupCommitPK;
  /** Commit time in milliseconds since the epoch. */
  @Basic(optional = false)
  @Column(name = "committed_on", nullable = false)
  private Long committedOn;
  /** Size of the offline table after the commit, in bytes; null when it was not measured. */
  @Column(name = "table_size")
  private Long tableSize;

  public FeatureGroupCommit() {
  }

  public FeatureGroupCommitPK getFeatureGroupCommitPK() {
    return featureGroupCommitPK;
  }

  public Long getCommittedOn() {
    return committedOn;
  }

  public Long getTableSize() {
    return tableSize;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureGroupCommit)) {
      return false;
    }
    FeatureGroupCommit other = (FeatureGroupCommit) o;
    // Equality is by the whole key, so commit 1 of group 3 differs from commit 1 of group 4. A
    // commit without a key equals only itself.
    return featureGroupCommitPK != null && featureGroupCommitPK.equals(other.featureGroupCommitPK);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(featureGroupCommitPK);
  }
}
