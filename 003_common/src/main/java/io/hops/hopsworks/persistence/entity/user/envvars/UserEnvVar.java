package io.hops.hopsworks.persistence.entity.user.envvars;

import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Lob;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * An environment variable of a user, injected into the user's workloads. It holds either an
 * encrypted literal value (salt, IV and ciphertext in one value) or the name of one of the owner's
 * secrets, never both. A PROJECT variable is also injected into the workloads of the members of the
 * project it is scoped to.
 */
@Entity
@Table(name = "user_env_vars")
@NamedQueries({
  // findMetadataByUid reads every column but encrypted_value, so listing needs no decryption. Each
  // row comes back as an Object[] in the order of the SELECT. findByVisibilityAndProjectIdScope
  // sorts by addedOn, then uid and name, so the earliest variable comes first and ties have a
  // fixed order. deleteByUid is a bulk delete: it runs in the database and does not touch entities
  // already loaded in the persistence context.
  @NamedQuery(name = "UserEnvVar.findByUid",
    query = "SELECT e FROM UserEnvVar e WHERE e.id.uid = :uid ORDER BY e.id.name"),
  @NamedQuery(name = "UserEnvVar.findMetadataByUid",
    query = "SELECT e.id.name, e.secretName, e.visibilityType, e.projectIdScope, e.addedOn, e.updatedOn " +
      "FROM UserEnvVar e WHERE e.id.uid = :uid ORDER BY e.id.name"),
  @NamedQuery(name = "UserEnvVar.findByVisibilityAndProjectIdScope",
    query = "SELECT e FROM UserEnvVar e WHERE e.visibilityType = :visibilityType " +
      "AND e.projectIdScope = :projectIdScope ORDER BY e.addedOn, e.id.uid, e.id.name"),
  @NamedQuery(name = "UserEnvVar.countByUid",
    query = "SELECT COUNT(e) FROM UserEnvVar e WHERE e.id.uid = :uid"),
  @NamedQuery(name = "UserEnvVar.deleteByUid",
    query = "DELETE FROM UserEnvVar e WHERE e.id.uid = :uid")})
public class UserEnvVar implements Serializable {

  private static final long serialVersionUID = 1L;

  // Owner uid plus name. There are no setters, so the key is fixed once the variable exists.
  @EmbeddedId
  private UserEnvVarId id;
  // Holds salt, IV and ciphertext together. Null when secretName is set.
  @Lob
  @Column(name = "encrypted_value")
  private byte[] value;
  @Column(name = "secret_name", length = 200)
  private String secretName;
  // Stored by name, PRIVATE or PROJECT.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "visibility", nullable = false, length = 25)
  private VisibilityType visibilityType;
  // Set together with PROJECT visibility. Nothing here checks that the two agree.
  @Column(name = "pid_scope")
  private Integer projectIdScope;
  // Has no setter, so it keeps the creation time. updatedOn is the one a change moves forward.
  @Basic(optional = false)
  @Column(name = "added_on", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date addedOn;
  @Basic(optional = false)
  @Column(name = "updated_on", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date updatedOn;

  public UserEnvVar() {
  }

  // Nothing here enforces that exactly one of value and secretName is non-null, so the caller must
  // pass one and leave the other null.
  public UserEnvVar(UserEnvVarId id, byte[] value, String secretName, VisibilityType visibilityType,
    Integer projectIdScope, Date addedOn, Date updatedOn) {
    this.id = id;
    this.value = value;
    this.secretName = secretName;
    this.visibilityType = visibilityType;
    this.projectIdScope = projectIdScope;
    this.addedOn = addedOn;
    this.updatedOn = updatedOn;
  }

  public UserEnvVarId getId() {
    return id;
  }

  /** The encrypted literal value; null when the variable refers to a secret. */
  public byte[] getValue() {
    return value;
  }

  // Does not clear secretName. Switching between a literal and a secret reference takes both
  // setters.
  public void setValue(byte[] value) {
    this.value = value;
  }

  /** The name of the owner's secret the value is read from; null for a literal value. */
  public String getSecretName() {
    return secretName;
  }

  public void setSecretName(String secretName) {
    this.secretName = secretName;
  }

  public VisibilityType getVisibilityType() {
    return visibilityType;
  }

  public void setVisibilityType(VisibilityType visibilityType) {
    this.visibilityType = visibilityType;
  }

  /** The id of the project a PROJECT variable is shared with; null for a PRIVATE one. */
  public Integer getProjectIdScope() {
    return projectIdScope;
  }

  public void setProjectIdScope(Integer projectIdScope) {
    this.projectIdScope = projectIdScope;
  }

  public Date getAddedOn() {
    return addedOn;
  }

  public Date getUpdatedOn() {
    return updatedOn;
  }

  // The caller sets this on each change; nothing here does it.
  public void setUpdatedOn(Date updatedOn) {
    this.updatedOn = updatedOn;
  }

  @Override
  public String toString() {
    // Leaves the value out.
    return "UserEnvVar{" + id + ", secretName=" + secretName + ", visibility=" + visibilityType +
      ", projectIdScope=" + projectIdScope + "}";
  }
}
