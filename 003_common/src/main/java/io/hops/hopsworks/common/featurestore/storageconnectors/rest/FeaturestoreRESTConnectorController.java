/*
 * Turns REST connector DTOs into stored entities and back. On a read, getRESTConnectorDTO fills in
 * the auth config from the connector's secret through StorageConnectorUtil.getSecret. On create
 * and update, verify runs first. The client config is then copied with a trimmed base URL, and the
 * auth config is serialised to JSON and written to a project-visible secret. That secret's name is
 * built from the feature store id, the connector name and the REST type plus a suffix. The
 * returned entity is not persisted here; only the entity and its secret are changed.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import io.hops.hopsworks.common.dao.user.security.secrets.SecretsFacade;
import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest.ClientConfig;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest.FeaturestoreRESTConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest.KeyValuePair;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.logging.Level;

/**
 * REST API connectors. The client settings are stored in the connector's row; the authentication,
 * credentials included, is stored as JSON in one project secret, which is absent when the source
 * needs no authentication.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class FeaturestoreRESTConnectorController {

  /**
   * One mapper is shared by all calls; Jackson's ObjectMapper is thread-safe for serialisation
   * once configured, and this one is never reconfigured.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Appended to the name createSecretName gives, so the auth secret's name differs from the base
   * name built for the same connector.
   */
  private static final String AUTH_SECRET_SUFFIX = "_auth";

  @EJB
  private StorageConnectorUtil storageConnectorUtil;
  @EJB
  private SecretsController secretsController;
  @EJB
  private SecretsFacade secretsFacade;

  /**
   * The connector with its authentication decrypted; a connector without authentication gets a
   * NONE auth config.
   */
  public FeaturestoreRESTConnectorDTO getRESTConnectorDTO(FeaturestoreConnector featurestoreConnector)
    throws FeaturestoreException {
    FeaturestoreRESTConnector restConnector = featurestoreConnector.getRestConnector();
    if (restConnector == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_GET_ERROR, Level.FINE,
        "Storage connector " + featurestoreConnector.getName() + " is not a REST connector");
    }
    FeaturestoreRESTConnectorDTO dto = new FeaturestoreRESTConnectorDTO(featurestoreConnector);
    AuthConfig authConfig = storageConnectorUtil.getSecret(restConnector.getAuthSecret(), AuthConfig.class);
    // A null result, as for a connector saved without authentication, is replaced by a NONE
    // config, so callers always receive an auth config.
    dto.setAuthConfig(authConfig == null ? new AuthConfig() : authConfig);
    return dto;
  }

  /** Builds the settings row of a new connector and stores its authentication secret. */
  public FeaturestoreRESTConnector createRESTConnector(Users user, Featurestore featurestore,
                                                       FeaturestoreRESTConnectorDTO dto)
    throws FeaturestoreException, UserException {
    // Runs before anything is written, so invalid input creates neither an entity nor a secret.
    verify(dto);
    FeaturestoreRESTConnector restConnector = new FeaturestoreRESTConnector();
    // verify has already ensured the client config and its base URL are non-null, which copyOf
    // relies on when it trims.
    restConnector.setClientConfig(copyOf(dto.getClientConfig()));
    // A missing auth config or a NONE auth config creates no secret and leaves authSecret null.
    if (hasAuthentication(dto)) {
      restConnector.setAuthSecret(secretsController.addOrUpdate(user, secretName(featurestore, dto),
        toJson(dto.getAuthConfig()), VisibilityType.PROJECT, featurestore.getProject().getId()));
    }
    return restConnector;
  }

  /**
   * Replaces the client settings and the authentication. The authentication secret is rewritten in
   * place, created when the connector had none, and deleted when the source no longer needs
   * authentication.
   */
  public FeaturestoreRESTConnector updateRESTConnector(Users user, Featurestore featurestore,
                                                       FeaturestoreRESTConnectorDTO dto,
                                                       FeaturestoreRESTConnector restConnector)
    throws FeaturestoreException, UserException, ProjectException {
    // Validation comes before the access check and any change, so a rejected DTO leaves both the
    // entity and the secret untouched.
    verify(dto);
    Secret existing = restConnector.getAuthSecret();
    if (existing != null) {
      // The access check precedes all three branches below, deletion included.
      secretsController.checkCanAccessSecret(existing, user);
    }
    // The client settings are replaced regardless of what happens to the authentication.
    restConnector.setClientConfig(copyOf(dto.getClientConfig()));
    if (!hasAuthentication(dto)) {
      if (existing != null) {
        // The entity is unlinked from the secret first, and the secret row is then deleted by its
        // id.
        restConnector.setAuthSecret(null);
        secretsFacade.deleteSecret(existing.getId());
      }
    } else if (existing != null) {
      try {
        // The secret is rewritten in place, so it keeps its existing id and name even if the DTO
        // carries a new connector name; only the encrypted payload changes.
        existing.setSecret(secretsController.encryptSecret(toJson(dto.getAuthConfig())));
      } catch (IOException | GeneralSecurityException e) {
        // Encryption failures surface as a SEVERE UserException that names the secret, not the
        // connector.
        throw new UserException(RESTCodes.UserErrorCode.SECRET_ENCRYPTION_ERROR, Level.SEVERE,
          "Error encrypting secret", "Could not encrypt Secret " + existing.getId().getName(), e);
      }
    } else {
      // A connector that gains authentication gets a new secret, named from the DTO's current
      // name.
      restConnector.setAuthSecret(secretsController.addOrUpdate(user, secretName(featurestore, dto),
        toJson(dto.getAuthConfig()), VisibilityType.PROJECT, featurestore.getProject().getId()));
    }
    return restConnector;
  }

  private boolean hasAuthentication(FeaturestoreRESTConnectorDTO dto) {
    // A null config, a null type and NONE all count as no authentication, which matches the early
    // return in verify.
    return dto.getAuthConfig() != null && dto.getAuthConfig().getAuthType() != null
      && dto.getAuthConfig().getAuthType() != AuthType.NONE;
  }

  private String secretName(Featurestore featurestore, FeaturestoreRESTConnectorDTO dto) {
    return storageConnectorUtil.createSecretName(featurestore.getId(), dto.getName(), FeaturestoreConnectorType.REST)
      + AUTH_SECRET_SUFFIX;
  }

  private void verify(FeaturestoreRESTConnectorDTO dto) throws FeaturestoreException {
    // A missing client config or a blank base URL fails first, and that check also guarantees
    // copyOf later finds both.
    if (dto.getClientConfig() == null || storageConnectorUtil.isNullOrWhitespace(dto.getClientConfig().getBaseUrl())) {
      throw illegal("The base URL of the REST source can not be empty");
    }
    try {
      // The URL is parsed trimmed, as copyOf stores it. For example, "localhost:8080" parses with
      // the scheme "localhost" and is rejected, while an HTTPS scheme in capitals passes because
      // the scheme test ignores case.
      URI uri = new URI(dto.getClientConfig().getBaseUrl().trim());
      boolean httpScheme = "https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme());
      // java.net.URI gives a null host for opaque URIs such as "http:path" and for authorities it
      // cannot read as a server, so both are rejected.
      if (!httpScheme || Strings.isNullOrEmpty(uri.getHost())) {
        throw illegal("The base URL of the REST source must be an http or https URL with a host");
      }
    } catch (URISyntaxException e) {
      // Characters that are illegal in a URI, such as a space inside the URL, end up here; the
      // FeaturestoreException thrown inside the try passes through this catch.
      throw illegal("The base URL of the REST source is not a valid URL");
    }
    // Header names are checked even for a source without authentication, because this runs before
    // the early return.
    verifyNamed(dto.getClientConfig().getHeaders(), "header");
    AuthConfig auth = dto.getAuthConfig();
    if (auth == null || auth.getAuthType() == null || auth.getAuthType() == AuthType.NONE) {
      return;
    }
    // The declared type must match the class holding the credentials, which JSON input guarantees but
    // a DTO built in code may not.
    switch (auth.getAuthType()) {
      case API_KEY:
        if (!(auth instanceof AuthConfigApiKey)
          || storageConnectorUtil.isNullOrWhitespace(((AuthConfigApiKey) auth).getApiKey())) {
          // Only the key is required; a blank key or a mismatched class fails.
          throw illegal("API key authentication needs an API key");
        }
        break;
      case HTTP_BASIC:
        if (!(auth instanceof AuthConfigBasic)
          || storageConnectorUtil.isNullOrWhitespace(((AuthConfigBasic) auth).getUsername())) {
          // The password is not checked, so an empty password is accepted.
          throw illegal("HTTP basic authentication needs a user name");
        }
        break;
      case OAUTH2_CLIENT:
        // Tested first so that the cast below cannot throw ClassCastException.
        if (!(auth instanceof AuthConfigOAuth2Client)) {
          throw illegal("OAuth 2 client credentials authentication needs a client id, client secret and token URL");
        }
        AuthConfigOAuth2Client oauth2 = (AuthConfigOAuth2Client) auth;
        if (storageConnectorUtil.isNullOrWhitespace(oauth2.getClientId())
          || storageConnectorUtil.isNullOrWhitespace(oauth2.getClientSecret())
          || storageConnectorUtil.isNullOrWhitespace(oauth2.getAccessTokenUrl())) {
          throw illegal("OAuth 2 client credentials authentication needs a client id, client secret and token URL");
        }
        // Null means no default was given; zero or a negative number, e.g. 0 or -5, is rejected.
        if (oauth2.getDefaultTokenTimeoutMinutes() != null && oauth2.getDefaultTokenTimeoutMinutes() <= 0) {
          throw illegal("The default token timeout must be a positive number of minutes");
        }
        // Each extra token request parameter needs a name, just like each header.
        verifyNamed(oauth2.getAccessTokenRequestParams(), "token request parameter");
        break;
      default:
        // Reached only by an AuthType constant with no case above; all four current constants are
        // either handled here or returned early.
        throw illegal("Unsupported REST authentication type: " + auth.getAuthType());
    }
  }

  private void verifyNamed(List<KeyValuePair> pairs, String what) throws FeaturestoreException {
    // A null list counts as no entries and passes. A null element or a blank name fails, e.g. a
    // header whose name is " ".
    if (pairs == null) {
      return;
    }
    for (KeyValuePair pair : pairs) {
      if (pair == null || storageConnectorUtil.isNullOrWhitespace(pair.getName())) {
        throw illegal("Every " + what + " needs a name");
      }
    }
  }

  private ClientConfig copyOf(ClientConfig clientConfig) {
    // Only the base URL is trimmed; the headers are handed to the constructor as they are.
    return new ClientConfig(clientConfig.getBaseUrl().trim(), clientConfig.getHeaders());
  }

  private String toJson(AuthConfig authConfig) {
    try {
      // Serialises the runtime subclass, so its credential fields are written along with the
      // authType property that AuthConfig's type info uses to choose the subclass when the JSON is
      // read.
      return MAPPER.writeValueAsString(authConfig);
    } catch (JsonProcessingException e) {
      // Wrapped as an unchecked exception, so a serialisation failure escapes as
      // IllegalArgumentException rather than as a FeaturestoreException.
      throw new IllegalArgumentException("Could not serialize the REST authentication", e);
    }
  }

  /**
   * Returns the exception instead of throwing it, so callers write "throw illegal(...)" and the
   * compiler sees each such branch end.
   */
  private FeaturestoreException illegal(String message) {
    return new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
      message);
  }
}
