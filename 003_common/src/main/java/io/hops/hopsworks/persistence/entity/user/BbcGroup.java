/*
 * Maps a bbc_group row to a role with a given, not generated, gid and a unique name of at most 20
 * characters; gid alone decides equality and hashing.
 */
package io.hops.hopsworks.persistence.entity.user;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * A platform role (HOPS_ADMIN, HOPS_USER, HOPS_SERVICE_USER, ...): a group with a fixed number that
 * users belong to.
 */
@Entity
@Table(name = "bbc_group")
@NamedQueries({
  // Yields at most one group because group_name is unique; the caller binds :groupName.
  @NamedQuery(name = "BbcGroup.findByGroupName", query = "SELECT g FROM BbcGroup g WHERE g.groupName = :groupName")})
public class BbcGroup implements Serializable {

  private static final long serialVersionUID = 1L;

  // There is no @GeneratedValue here, so a new group must have its gid set before it is persisted.
  @Id
  @Basic(optional = false)
  @Column(name = "gid")
  private Integer gid;
  @Basic(optional = false)
  @Column(name = "group_name", unique = true, nullable = false, length = 20)
  private String groupName;

  public BbcGroup() {
  }

  public Integer getGid() {
    return gid;
  }

  public String getGroupName() {
    return groupName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BbcGroup)) {
      return false;
    }
    BbcGroup other = (BbcGroup) o;
    // Equal only when both gids are set and match; while gid is null, only the identity check
    // above can return true.
    return gid != null && gid.equals(other.gid);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(gid);
  }

  @Override
  public String toString() {
    return groupName;
  }
}
