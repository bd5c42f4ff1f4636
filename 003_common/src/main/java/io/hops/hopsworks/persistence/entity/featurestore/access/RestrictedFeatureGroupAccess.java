/*
 * Maps one row of restricted_feature_group_access, which links a feature group to the user it is
 * granted to. Four named queries look grants up by group, by user, by feature store and user, and
 * by the group and user pair. The unique constraint on the two join columns means the pair query
 * matches at most one row. Identity rests on the database-generated id, so equals and hashCode
 * tell persisted rows apart but not unsaved ones.
 */
package io.hops.hopsworks.persistence.entity.featurestore.access;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.user.Users;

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
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Objects;

/**
 * A grant letting one user access a restricted feature group. A user has at most one grant per
 * feature group.
 */
@Entity
@Table(name = "restricted_feature_group_access",
  uniqueConstraints = @UniqueConstraint(columnNames = {"feature_group_id", "granted_to_user"}))
@NamedQueries({
  // The list queries order by id so results come back in a stable order between calls.
  // findByFeatureStoreAndUser walks from the grant to its feature group's feature store, so it
  // also joins feature_group.
  @NamedQuery(name = "RestrictedFeatureGroupAccess.findByFeatureGroup",
    query = "SELECT r FROM RestrictedFeatureGroupAccess r WHERE r.featureGroup = :featureGroup ORDER BY r.id"),
  @NamedQuery(name = "RestrictedFeatureGroupAccess.findByGrantedToUser",
    query = "SELECT r FROM RestrictedFeatureGroupAccess r WHERE r.grantedToUser = :grantedToUser ORDER BY r.id"),
  @NamedQuery(name = "RestrictedFeatureGroupAccess.findByFeatureStoreAndUser",
    query = "SELECT r FROM RestrictedFeatureGroupAccess r WHERE r.featureGroup.featurestore = :featureStore "
      + "AND r.grantedToUser = :grantedToUser ORDER BY r.id"),
  @NamedQuery(name = "RestrictedFeatureGroupAccess.findByFeatureGroupAndUser",
    query = "SELECT r FROM RestrictedFeatureGroupAccess r WHERE r.featureGroup = :featureGroup "
      + "AND r.grantedToUser = :grantedToUser")})
public class RestrictedFeatureGroupAccess implements Serializable {

  private static final long serialVersionUID = 1L;

  // IDENTITY lets the database assign the id on insert, so it stays null until the entity is
  // persisted and flushed.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // optional=false together with nullable=false means a grant cannot be saved without both a
  // feature group and a user.
  @JoinColumn(name = "feature_group_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Featuregroup featureGroup;
  @JoinColumn(name = "granted_to_user", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users grantedToUser;

  public RestrictedFeatureGroupAccess() {
  }

  public Integer getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RestrictedFeatureGroupAccess)) {
      return false;
    }
    RestrictedFeatureGroupAccess other = (RestrictedFeatureGroupAccess) o;
    // A null id never matches, so two unsaved grants for the same group and user are unequal
    // unless they are the same object.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode gives 0 for a null id, and the hash changes once the id is assigned. Adding
    // an unsaved grant to a hash set and then persisting it leaves it in the wrong bucket.
    return Objects.hashCode(id);
  }
}
