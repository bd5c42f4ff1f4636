/*
 * Persists a Databricks Unity Catalog storage connector as a JPA entity over
 * feature_store_unity_catalog_connector: the workspace URL and default catalog, plus the fields of
 * two authentication modes selected by authMethod. PAT uses tokenSecret; OAUTH_M2M uses clientId
 * with clientSecret, and oauthEndpoint decides whether accountId and accountHost matter. The
 * entity itself does not check which fields go with which mode, so fields of either mode may be
 * present or null.
 */
package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog;

import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;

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
 * The settings of a Databricks Unity Catalog connector. A PAT connector keeps its access token in
 * the token secret; an OAUTH_M2M connector keeps its client id here and its client secret in the
 * client secret, and uses the account id and host only with the ACCOUNT endpoint.
 */
@Entity
@Table(name = "feature_store_unity_catalog_connector")
public class FeatureStoreUnityCatalogConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Filled by the identity column on insert; null before then, and there is no setter.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Only the workspace URL is required; every other column may be null.
   */
  @Column(name = "workspace_url", nullable = false, length = 1000)
  private String workspaceUrl;
  @Column(name = "default_catalog", length = 255)
  private String defaultCatalog;
  @Column(name = "aws_region", length = 64)
  private String awsRegion;
  /**
   * Capped at 2000 characters, unlike the TEXT arguments column of the SAP HANA and SQL
   * connectors.
   */
  @Column(name = "arguments", length = 2000)
  private String arguments;
  /**
   * Stored as the constant's name, so renaming PAT or OAUTH_M2M would leave existing rows
   * unreadable; the 16-character column fits both names.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "auth_method", length = 16)
  private AuthMethod authMethod;
  /**
   * The client id is a plain column, while the client secret is a linked Secret like the token.
   */
  @Column(name = "client_id", length = 255)
  private String clientId;
  /**
   * Also stored by constant name in 16 characters; WORKSPACE and ACCOUNT both fit.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "oauth_endpoint", length = 16)
  private OAuthEndpoint oauthEndpoint;
  @Column(name = "account_id", length = 64)
  private String accountId;
  @Column(name = "account_host", length = 255)
  private String accountHost;
  /**
   * Both secret links name a secret by its owner's uid and its name; with no cascade, the Secret
   * must be saved before the connector.
   */
  @JoinColumns({
    @JoinColumn(name = "token_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "token_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret tokenSecret;
  @JoinColumns({
    @JoinColumn(name = "client_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "client_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret clientSecret;

  public FeatureStoreUnityCatalogConnector() {
  }

  public Integer getId() {
    return id;
  }

  public String getWorkspaceUrl() {
    return workspaceUrl;
  }

  public void setWorkspaceUrl(String workspaceUrl) {
    this.workspaceUrl = workspaceUrl;
  }

  public String getDefaultCatalog() {
    return defaultCatalog;
  }

  public void setDefaultCatalog(String defaultCatalog) {
    this.defaultCatalog = defaultCatalog;
  }

  public String getAwsRegion() {
    return awsRegion;
  }

  public void setAwsRegion(String awsRegion) {
    this.awsRegion = awsRegion;
  }

  public String getArguments() {
    return arguments;
  }

  public void setArguments(String arguments) {
    this.arguments = arguments;
  }

  /** Null on rows stored before OAuth existed; those are PAT connectors. */
  public AuthMethod getAuthMethod() {
    return authMethod;
  }

  public void setAuthMethod(AuthMethod authMethod) {
    this.authMethod = authMethod;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public OAuthEndpoint getOauthEndpoint() {
    return oauthEndpoint;
  }

  public void setOauthEndpoint(OAuthEndpoint oauthEndpoint) {
    this.oauthEndpoint = oauthEndpoint;
  }

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public String getAccountHost() {
    return accountHost;
  }

  public void setAccountHost(String accountHost) {
    this.accountHost = accountHost;
  }

  public Secret getTokenSecret() {
    return tokenSecret;
  }

  public void setTokenSecret(Secret tokenSecret) {
    this.tokenSecret = tokenSecret;
  }

  public Secret getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(Secret clientSecret) {
    this.clientSecret = clientSecret;
  }
}
