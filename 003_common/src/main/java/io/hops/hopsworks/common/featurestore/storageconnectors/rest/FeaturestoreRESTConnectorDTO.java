package io.hops.hopsworks.common.featurestore.storageconnectors.rest;

import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest.ClientConfig;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A REST API connector: the client settings (base URL, headers) and the authentication.
 */
@XmlRootElement
public class FeaturestoreRESTConnectorDTO extends FeaturestoreStorageConnectorDTO {

  private ClientConfig clientConfig;
  private AuthConfig authConfig;

  public FeaturestoreRESTConnectorDTO() {
  }

  /** Copies the client settings; the authentication is set apart. */
  public FeaturestoreRESTConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    ClientConfig stored = featurestoreConnector.getRestConnector().getClientConfig();
    // A copy, so changes to the DTO never reach the stored connector.
    this.clientConfig = stored == null ? null : new ClientConfig(stored.getBaseUrl(), stored.getHeaders());
  }

  public ClientConfig getClientConfig() {
    return clientConfig;
  }

  public void setClientConfig(ClientConfig clientConfig) {
    this.clientConfig = clientConfig;
  }

  public AuthConfig getAuthConfig() {
    return authConfig;
  }

  public void setAuthConfig(AuthConfig authConfig) {
    this.authConfig = authConfig;
  }
}
