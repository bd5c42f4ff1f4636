/*
 * Composite key of secrets: the owner's uid plus a name of up to 200 characters, compared by
 * value.
 */
package io.hops.hopsworks.persistence.entity.user.security.secrets;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * A secret is identified by its owner's uid and its name, unique per owner.
 */
@Embeddable
public class SecretId implements Serializable {

  private static final long serialVersionUID = 1L;

  @Basic(optional = false)
  @Column(name = "uid", nullable = false)
  private Integer uid;
  /**
   * The field is called name but the column is secret_name, so JPQL refers to id.name.
   */
  @Basic(optional = false)
  @Column(name = "secret_name", nullable = false, length = 200)
  private String name;

  public SecretId() {
  }

  public SecretId(Integer uid, String name) {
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
    if (!(o instanceof SecretId)) {
      return false;
    }
    SecretId other = (SecretId) o;
    // Equal when both uid and name match, with null matching null; hashCode uses the same two
    // parts, so keys work in hash maps.
    return Objects.equals(uid, other.uid) && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uid, name);
  }

  @Override
  public String toString() {
    return "SecretId{uid=" + uid + ", name=" + name + "}";
  }
}
