/*
 * Composite key of user_env_vars: the owner's uid plus a name of up to 255 characters, compared by
 * value so the persistence layer can match keys.
 */
package io.hops.hopsworks.persistence.entity.user.envvars;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * An environment variable is identified by its owner's uid and its name, unique per owner.
 */
@Embeddable
public class UserEnvVarId implements Serializable {

  private static final long serialVersionUID = 1L;

  @Basic(optional = false)
  @Column(name = "uid", nullable = false)
  private Integer uid;
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 255)
  private String name;

  /**
   * JPA needs this to build a key while loading; both parts stay null until it fills them.
   */
  public UserEnvVarId() {
  }

  public UserEnvVarId(Integer uid, String name) {
    this.uid = uid;
    this.name = name;
  }

  public Integer getUid() {
    return uid;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UserEnvVarId)) {
      return false;
    }
    UserEnvVarId other = (UserEnvVarId) o;
    // Both parts must match. Objects.equals treats two nulls as equal, so two keys with all parts
    // unset are equal.
    return Objects.equals(uid, other.uid) && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    // Uses the same two parts as equals, so equal keys hash alike in maps and sets.
    return Objects.hash(uid, name);
  }

  @Override
  public String toString() {
    return "UserEnvVarId{uid=" + uid + ", name=" + name + "}";
  }
}
