/*
 * Stores signing keys under unique names. The two-argument constructor builds a new key stamped
 * with the current time, and the findByName query looks a key up by the name a token carries. The
 * getters expose the secret for signing or verifying, and the class has no setters.
 */
package io.hops.hopsworks.persistence.entity.jwt;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * A named secret that tokens are signed with; a token names its key in its key id.
 */
@Entity
@Table(name = "jwt_signing_key")
@NamedQueries({
  @NamedQuery(name = "JwtSigningKey.findByName", query = "SELECT k FROM JwtSigningKey k WHERE k.name = :name")})
public class JwtSigningKey implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // The name is unique and at most 45 characters, so findByName returns at most one row, and
  // inserting a second key with the same name fails.
  @Basic(optional = false)
  @Column(name = "name", unique = true, nullable = false, length = 45)
  private String name;
  @Basic(optional = false)
  @Column(name = "secret", nullable = false, length = 128)
  private String secret;
  // The column is nullable and only the two-argument constructor sets it, so a loaded row may
  // return null here.
  @Column(name = "created_on")
  @Temporal(TemporalType.TIMESTAMP)
  private Date createdOn;

  public JwtSigningKey() {
  }

  public JwtSigningKey(String name, String secret) {
    this.name = name;
    this.secret = secret;
    this.createdOn = new Date();
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getSecret() {
    return secret;
  }

  public Date getCreatedOn() {
    return createdOn;
  }
}
