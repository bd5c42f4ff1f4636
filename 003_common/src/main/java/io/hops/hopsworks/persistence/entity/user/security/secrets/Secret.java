package io.hops.hopsworks.persistence.entity.user.security.secrets;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's secret. Only its encrypted form is stored: salt, IV and ciphertext in one value, as
 * {@link io.hops.hopsworks.common.security.secrets.SecretsController} writes them. A PROJECT secret
 * may also be read by the members of the project it is scoped to.
 */
@Entity
@Table(name = "secrets")
public class Secret implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Owner uid plus name. There are no setters, so the key is fixed once the secret exists.
   */
  @EmbeddedId
  private SecretId id;
  /**
   * Required and never stored in plain form.
   */
  @Basic(optional = false)
  @Lob
  @Column(name = "secret", nullable = false)
  private byte[] secret;
  @Basic(optional = false)
  @Column(name = "added_on", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date addedOn;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "visibility", nullable = false, length = 25)
  private VisibilityType visibilityType;
  /**
   * Set together with PROJECT visibility, null for PRIVATE.
   */
  @Column(name = "pid_scope")
  private Integer projectIdScope;

  public Secret() {
  }

  /**
   * Nothing here checks that projectIdScope agrees with visibilityType. The caller keeps them
   * consistent.
   */
  public Secret(SecretId id, byte[] secret, Date addedOn, VisibilityType visibilityType, Integer projectIdScope) {
    this.id = id;
    this.secret = secret;
    this.addedOn = addedOn;
    this.visibilityType = visibilityType;
    this.projectIdScope = projectIdScope;
  }

  public SecretId getId() {
    return id;
  }

  /** The encrypted value. */
  public byte[] getSecret() {
    return secret;
  }

  /**
   * Replaces the whole blob, so salt, IV and ciphertext change together.
   */
  public void setSecret(byte[] secret) {
    this.secret = secret;
  }

  public Date getAddedOn() {
    return addedOn;
  }

  /**
   * Unlike an environment variable, a secret's addedOn can be overwritten.
   */
  public void setAddedOn(Date addedOn) {
    this.addedOn = addedOn;
  }

  public VisibilityType getVisibilityType() {
    return visibilityType;
  }

  public void setVisibilityType(VisibilityType visibilityType) {
    this.visibilityType = visibilityType;
  }

  /** The id of the project a PROJECT secret is shared with; null for a PRIVATE one. */
  public Integer getProjectIdScope() {
    return projectIdScope;
  }

  public void setProjectIdScope(Integer projectIdScope) {
    this.projectIdScope = projectIdScope;
  }

  @Override
  public String toString() {
    // Leaves out the encrypted bytes.
    return "Secret{" + id + ", visibility=" + visibilityType + ", projectIdScope=" + projectIdScope + "}";
  }
}
