/*
 * Maps one row of the Glue connector table to an entity with the catalog's region and id and two
 * alternative credential settings: an access key with a referenced secret key, or an IAM role.
 * Nothing here checks that exactly one of them is set, and only the region is declared non-null.
 * The database fills in the id on insert.
 */
package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.glue;

import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The settings of an AWS Glue Data Catalog connector. It authenticates with an access key, whose
 * secret key is kept in a secret, or with an IAM role.
 */
@Entity
@Table(name = "feature_store_glue_connector")
public class FeatureStoreGlueConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Column(name = "region", nullable = false, length = 64)
  private String region;
  @Column(name = "catalog_id", length = 64)
  private String catalogId;
  @Column(name = "access_key", length = 128)
  private String accessKey;
  /**
   * The secret is referenced by its two-column key of uid and secret name; no cascade is declared,
   * so saving or deleting this connector neither saves nor deletes the secret, which must already
   * exist as a row.
   */
  @JoinColumns({
    @JoinColumn(name = "secret_key_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "secret_key_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret secretKeySecret;
  /**
   * Up to 2048 characters; nothing in the entity checks any of the declared lengths, which bind
   * only at the database.
   */
  @Column(name = "iam_role", length = 2048)
  private String iamRole;

  public FeatureStoreGlueConnector() {
  }

  public Integer getId() {
    return id;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  /** The AWS account id of the catalog; null for the caller's own account. */
  public String getCatalogId() {
    return catalogId;
  }

  public void setCatalogId(String catalogId) {
    this.catalogId = catalogId;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

  public Secret getSecretKeySecret() {
    return secretKeySecret;
  }

  public void setSecretKeySecret(Secret secretKeySecret) {
    this.secretKeySecret = secretKeySecret;
  }

  public String getIamRole() {
    return iamRole;
  }

  public void setIamRole(String iamRole) {
    this.iamRole = iamRole;
  }
}
