package io.hops.hopsworks.common.featurestore.storageconnectors.unitycatalog;

import io.hops.hopsworks.common.featurestore.OptionDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.AuthMethod;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.FeatureStoreUnityCatalogConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.OAuthEndpoint;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * A Databricks Unity Catalog connector. A PAT connector gives an access token; an OAUTH_M2M one a
 * client id and secret, an endpoint, and for the ACCOUNT endpoint the account id and host. Read
 * back, the access token and client secret are never filled in.
 */
@XmlRootElement
public class FeaturestoreUnityCatalogConnectorDTO extends FeaturestoreStorageConnectorDTO {

  private String workspaceUrl;
  private String defaultCatalog;
  private String awsRegion;
  private List<OptionDTO> arguments;
  private AuthMethod authMethod;
  private String accessToken;
  private String clientId;
  private String clientSecret;
  private OAuthEndpoint oauthEndpoint;
  private String accountId;
  private String accountHost;

  public FeaturestoreUnityCatalogConnectorDTO() {
  }

  /** Copies the stored settings but no credential; the arguments are set apart. */
  public FeaturestoreUnityCatalogConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    FeatureStoreUnityCatalogConnector uc = featurestoreConnector.getUnityCatalogConnector();
    this.workspaceUrl = uc.getWorkspaceUrl();
    this.defaultCatalog = uc.getDefaultCatalog();
    this.awsRegion = uc.getAwsRegion();
    this.authMethod = uc.getAuthMethod() == null ? AuthMethod.PAT : uc.getAuthMethod();
    this.clientId = uc.getClientId();
    this.oauthEndpoint = uc.getOauthEndpoint();
    this.accountId = uc.getAccountId();
    this.accountHost = uc.getAccountHost();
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

  public List<OptionDTO> getArguments() {
    return arguments;
  }

  public void setArguments(List<OptionDTO> arguments) {
    this.arguments = arguments;
  }

  public AuthMethod getAuthMethod() {
    return authMethod;
  }

  public void setAuthMethod(AuthMethod authMethod) {
    this.authMethod = authMethod;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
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
}
