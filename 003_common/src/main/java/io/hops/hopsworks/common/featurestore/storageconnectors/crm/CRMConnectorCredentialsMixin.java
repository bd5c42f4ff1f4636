package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Mixin to exclude metadata fields from serialized CRM credentials.
 *
 * <p>For CRM connectors we persist credentials-only JSON (apiKey, otherProperties, etc.) into
 * the managed secret. Connector metadata (id, name, type, featurestoreId, description, dataSources,
 * storageConnectorType) is not stored inside the secret.</p>
 */
@JsonIgnoreProperties({"id", "description", "name", "featurestoreId", "storageConnectorType", "dataSources", "type",})
public class CRMConnectorCredentialsMixin {
}
