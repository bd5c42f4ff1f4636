package io.hops.hopsworks.common.serving;

import io.hops.hopsworks.common.user.security.apiKey.ApiKeyController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a client running in a platform container (a notebook, a terminal, a job) needs to call model
 * deployments, as environment variables.
 */
@Stateless
public class ServingConfig {

  /** The API key the client authenticates its inference requests with. */
  public static final String SERVING_API_KEY = "SERVING_API_KEY";
  /** The host and port of the ingress gateway that routes inference requests to the deployments. */
  public static final String SERVING_INGRESS_ENDPOINT = "SERVING_INGRESS_ENDPOINT";
  /** The name of the reserved key {@link #getEnvVars} gives a user, followed by the user name. */
  public static final String ENV_API_KEY_NAME_PREFIX = "serving_env_";

  @EJB
  private Settings settings;
  @EJB
  private ApiKeyController apiKeyController;

  /**
   * The serving environment variables of a user's container: the ingress endpoint
   * (KUBE_SERVING_INGRESS_ENDPOINT, left out when the setting is empty) and, when includeApiKey is
   * set, SERVING_API_KEY with a new serving-scoped key of the user. That key is reserved and named
   * "serving_env_" plus the user name; it replaces the one a previous call gave. Containers that
   * read SERVING_API_KEY from a Kubernetes secret pass false.
   */
  public Map<String, String> getEnvVars(Users user, boolean includeApiKey) throws ApiKeyException {
    // Insertion order is kept, so the endpoint comes before the key when both are present.
    Map<String, String> envVars = new LinkedHashMap<>();
    String endpoint = settings.getString(Settings.HopsworksSettingKeys.KUBE_SERVING_INGRESS_ENDPOINT);
    // A null or blank setting leaves the variable out rather than passing an empty endpoint.
    // Surrounding spaces are dropped.
    if (endpoint != null && !endpoint.isBlank()) {
      envVars.put(SERVING_INGRESS_ENDPOINT, endpoint.trim());
    }
    if (includeApiKey) {
      String keyName = ENV_API_KEY_NAME_PREFIX + user.getUsername();
      // The key a previous call made under this name is deleted first, so the new key can take the
      // name. Each call with includeApiKey set therefore hands out a new key.
      apiKeyController.deleteKey(user, keyName, false);
      envVars.put(SERVING_API_KEY,
        apiKeyController.createNewKey(user, keyName, EnumSet.of(ApiScope.SERVING), true));
    }
    return envVars;
  }
}
