/*
 * Maps one row of the CRM connector table to an entity holding the CRM type and a reference to a
 * secret. The database generates the id on insert, so it is null until the entity is persisted and
 * has no setter. The type and the secret are set through setters before saving.
 */
package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.crm;

import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The settings of a CRM connector: which CRM it reads, and the secret holding all of its
 * credentials and options as one JSON document.
 */
@Entity
@Table(name = "feature_store_crm_connector")
public class FeaturestoreCRMConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Stored by constant name, so renaming a CRMConnectorType constant leaves existing rows
   * unmatched, while reordering constants is harmless; the longest name, GOOGLE_ANALYTICS, uses 16
   * of the 32 characters.
   */
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "crm_type", nullable = false, length = 32)
  private CRMConnectorType crmConnectorType;
  @JoinColumns({
    @JoinColumn(name = "secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret secret;

  public FeaturestoreCRMConnector() {
  }

  public Integer getId() {
    return id;
  }

  public CRMConnectorType getCrmConnectorType() {
    return crmConnectorType;
  }

  public void setCrmConnectorType(CRMConnectorType crmConnectorType) {
    this.crmConnectorType = crmConnectorType;
  }

  public Secret getSecret() {
    return secret;
  }

  public void setSecret(Secret secret) {
    this.secret = secret;
  }
}
