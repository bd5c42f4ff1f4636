/*
 * Maps an api_key row: a unique prefix used to find the key, the stored secret and its salt, a
 * name, the owning user, a reserved flag, and scopes kept as enum names in api_key_scope. Scopes
 * are fetched eagerly with the key, so a key loaded by prefix already carries them. The full
 * constructor copies the given scope set, so the key keeps its own set.
 */
package io.hops.hopsworks.persistence.entity.user.security.apiKey;

import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A user's API key. The key is its prefix, a dot and a secret; only the prefix and a salted hash of
 * the secret are stored. A reserved key is made by the platform for a workload, not by the user.
 */
@Entity
@Table(name = "api_key")
@NamedQueries({
  // findByPrefix yields at most one key because prefix is unique. findReservedByNamePrefix
  // compares with LIKE, so a value bound to :prefix without a wildcard matches the whole name
  // only, while "abc%" matches every reserved name that starts with abc.
  @NamedQuery(name = "ApiKey.findByPrefix", query = "SELECT k FROM ApiKey k WHERE k.prefix = :prefix"),
  @NamedQuery(name = "ApiKey.findByUserAndName",
    query = "SELECT k FROM ApiKey k WHERE k.user = :user AND k.name = :name"),
  @NamedQuery(name = "ApiKey.findReservedByNamePrefix",
    query = "SELECT k FROM ApiKey k WHERE k.reserved = TRUE AND k.name LIKE :prefix")})
public class ApiKey implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Basic(optional = false)
  @Column(name = "prefix", unique = true, nullable = false, length = 45)
  private String prefix;
  // Up to 512 characters, and the salt has its own column of up to 256; a key is never read back
  // from these two alone.
  @Basic(optional = false)
  @Column(name = "secret", nullable = false, length = 512)
  private String secret;
  @Basic(optional = false)
  @Column(name = "salt", nullable = false, length = 256)
  private String salt;
  // Nullable and not filled in by the entity; the caller passes the time to the constructor.
  @Column(name = "created")
  @Temporal(TemporalType.TIMESTAMP)
  private Date created;
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 255)
  private String name;
  @JoinColumn(name = "user_id", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users user;
  // Starts as false for a key made with the no-argument constructor. The column allows null, so a
  // loaded key can return null from getReserved, and unboxing that value throws
  // NullPointerException.
  @Column(name = "reserved")
  private Boolean reserved = false;
  // Writes one api_key_scope row per scope, joined on column api_key; being a set, it holds each
  // scope once however often it was given.
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "api_key_scope", joinColumns = @JoinColumn(name = "api_key"))
  @Enumerated(EnumType.STRING)
  @Column(name = "scope", length = 45)
  private Set<ApiScope> scopes = new HashSet<>();

  public ApiKey() {
  }

  public ApiKey(Users user, String name, String prefix, String secret, String salt, Date created, boolean reserved,
    Set<ApiScope> scopes) {
    this.user = user;
    this.name = name;
    this.prefix = prefix;
    this.secret = secret;
    this.salt = salt;
    this.created = created;
    this.reserved = reserved;
    // Copies the caller's set, so later changes to it do not reach the key; a null set throws
    // NullPointerException here.
    this.scopes = new HashSet<>(scopes);
  }

  public Integer getId() {
    return id;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getSecret() {
    return secret;
  }

  public String getSalt() {
    return salt;
  }

  public Date getCreated() {
    return created;
  }

  public String getName() {
    return name;
  }

  public Users getUser() {
    return user;
  }

  public Boolean getReserved() {
    return reserved;
  }

  // Returns the field itself, not a copy; changes to it are written while the key is managed.
  public Set<ApiScope> getScopes() {
    return scopes;
  }
}
