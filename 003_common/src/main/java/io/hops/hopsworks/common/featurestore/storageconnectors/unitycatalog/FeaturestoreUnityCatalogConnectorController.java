/*
 * Validates and stores Unity Catalog connector settings for a feature store, supporting either a
 * personal access token (PAT) or OAuth machine-to-machine credentials. On create, verifyCreateDTO
 * runs first, then setConnector copies the fields, then setToken or setClientSecret stores the
 * credential as an encrypted project secret. On update, verifyUpdateDTO decides how much of the
 * credential set must be resent. updateUnityCatalogConnector then copies the fields onto the
 * existing entity and creates, re-encrypts or deletes secrets. Host checks combine a hostname
 * shape test, an account-host allowlist and a private-address test for IP literals, the latter two
 * read from Settings; a null settings skips the OAuth flag check, uses a built-in allowlist and
 * rejects private ranges.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.unitycatalog;

import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;

import io.hops.hopsworks.common.dao.user.security.secrets.SecretsFacade;
import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.AuthMethod;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.FeatureStoreUnityCatalogConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.OAuthEndpoint;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.logging.Level;

/**
 * With the class-level NEVER attribute, methods that declare no attribute of their own must be
 * called outside a container transaction; getUnityCatalogConnectorDTO and
 * updateUnityCatalogConnector declare their own.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeaturestoreUnityCatalogConnectorController {

  private static final java.util.logging.Logger LOGGER =
      java.util.logging.Logger.getLogger(FeaturestoreUnityCatalogConnectorController.class.getName());

  /**
   * Matches the 8-4-4-4-12 hex layout in either case; it is applied to accountId after trimming.
   */
  private static final java.util.regex.Pattern UUID_PATTERN =
      java.util.regex.Pattern.compile("^[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}$");

  // RFC 1123 hostname: 1-253 total chars; labels 1-63 chars of [A-Za-z0-9-], not leading/trailing '-';
  // at least two labels with an alphabetic TLD.
  private static final java.util.regex.Pattern HOSTNAME_PATTERN =
      java.util.regex.Pattern.compile(
          "^(?=.{1,253}$)([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}$");

  /**
   * Appended to the connector's secret name so the OAuth client secret gets a name distinct from
   * the PAT secret of the same connector.
   */
  private static final String CLIENT_SECRET_NAME_SUFFIX = "_client_secret";

  @EJB
  private SecretsController secretsController;
  @EJB
  private SecretsFacade secretsFacade;
  @EJB
  private StorageConnectorUtil storageConnectorUtil;
  @EJB
  private Settings settings;
  @EJB
  private UcCredentialProvider ucCredentialProvider;

  public FeaturestoreUnityCatalogConnectorController() {}

  // Injects all dependencies directly.
  public FeaturestoreUnityCatalogConnectorController(SecretsController secretsController,
      SecretsFacade secretsFacade, StorageConnectorUtil storageConnectorUtil,
      Settings settings, UcCredentialProvider ucCredentialProvider) {
    // settings and ucCredentialProvider may be passed as null; the code checks both for null
    // before use.
    this.secretsController = secretsController;
    this.secretsFacade = secretsFacade;
    this.storageConnectorUtil = storageConnectorUtil;
    this.settings = settings;
    this.ucCredentialProvider = ucCredentialProvider;
  }

  /**
   * SUPPORTS joins a caller's transaction if one exists; the DTO's arguments are replaced by the
   * option list parsed from the stored argument string.
   */
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public FeaturestoreUnityCatalogConnectorDTO getUnityCatalogConnectorDTO(FeaturestoreConnector featurestoreConnector)
      throws FeaturestoreException {
    FeatureStoreUnityCatalogConnector uc = featurestoreConnector.getUnityCatalogConnector();
    FeaturestoreUnityCatalogConnectorDTO dto = new FeaturestoreUnityCatalogConnectorDTO(featurestoreConnector);
    dto.setArguments(storageConnectorUtil.toOptions(uc.getArguments()));
    return dto;
  }

  /**
   * Validation runs with requireSecrets true, so the credential for the chosen method is present;
   * the entity is returned populated but is not persisted here.
   */
  public FeatureStoreUnityCatalogConnector createUnityCatalogConnector(Users user, Featurestore featurestore,
      FeaturestoreUnityCatalogConnectorDTO dto)
      throws FeaturestoreException, UserException, ProjectException {
    verifyCreateDTO(dto, true);
    FeatureStoreUnityCatalogConnector connector = new FeatureStoreUnityCatalogConnector();
    setConnector(connector, dto);
    // Branch on authMethod, not credential-field presence.
    if (connector.getAuthMethod() == AuthMethod.PAT) {
      // verifyCreateDTO already required a non-blank token, so this creates the token secret.
      setToken(user, dto, featurestore, connector);
    } else {
      setClientSecret(user, dto, featurestore, connector);
    }
    return connector;
  }

  /**
   * Copies every DTO field onto the entity; a null authMethod becomes PAT, the same default the
   * validators apply, while oauthEndpoint is copied as is and stays null for PAT connectors.
   */
  private void setConnector(FeatureStoreUnityCatalogConnector connector,
      FeaturestoreUnityCatalogConnectorDTO dto) {
    connector.setWorkspaceUrl(storageConnectorUtil.getValueOrNull(dto.getWorkspaceUrl()));
    connector.setDefaultCatalog(storageConnectorUtil.getValueOrNull(dto.getDefaultCatalog()));
    connector.setAwsRegion(storageConnectorUtil.getValueOrNull(dto.getAwsRegion()));
    connector.setArguments(storageConnectorUtil.getValueOrNull(storageConnectorUtil.fromOptions(dto.getArguments())));
    connector.setAuthMethod(dto.getAuthMethod() == null ? AuthMethod.PAT : dto.getAuthMethod());
    connector.setClientId(storageConnectorUtil.getValueOrNull(dto.getClientId()));
    connector.setOauthEndpoint(dto.getOauthEndpoint());
    connector.setAccountId(storageConnectorUtil.getValueOrNull(dto.getAccountId()));
    connector.setAccountHost(storageConnectorUtil.getValueOrNull(dto.getAccountHost()));
  }

  /**
   * A null or empty token leaves tokenSecret untouched; otherwise a project secret is created
   * under a name built from the feature store id, connector name and connector type.
   */
  private void setToken(Users user, FeaturestoreUnityCatalogConnectorDTO dto, Featurestore featurestore,
      FeatureStoreUnityCatalogConnector connector)
      throws UserException, ProjectException {
    if (!Strings.isNullOrEmpty(dto.getAccessToken())){
      Secret secret = secretsController.createSecretForProject(user,
          storageConnectorUtil.createSecretName(
              featurestore.getId(), dto.getName(), dto.getStorageConnectorType()),
          dto.getAccessToken(),
          featurestore.getProject().getId());
      connector.setTokenSecret(secret);
    }
  }

  /**
   * Same as setToken, but stores clientSecret under the connector secret name plus the suffix.
   */
  private void setClientSecret(Users user, FeaturestoreUnityCatalogConnectorDTO dto, Featurestore featurestore,
      FeatureStoreUnityCatalogConnector connector)
      throws UserException, ProjectException {
    if (!Strings.isNullOrEmpty(dto.getClientSecret())) {
      Secret secret = secretsController.createSecretForProject(user,
          storageConnectorUtil.createSecretName(
              featurestore.getId(), dto.getName(), dto.getStorageConnectorType())
              + CLIENT_SECRET_NAME_SUFFIX,
          dto.getClientSecret(),
          featurestore.getProject().getId());
      connector.setClientSecret(secret);
    }
  }

  /**
   * Checks run in order: null DTO, workspace URL, argument length, then the fields of the auth
   * method; requireSecrets is false when called from the update path, where credentials may be
   * omitted.
   */
  public void verifyCreateDTO(FeaturestoreUnityCatalogConnectorDTO dto, boolean requireSecrets)
      throws FeaturestoreException {
    if (dto == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Null input data");
    }
    validateWorkspaceUrl(dto.getWorkspaceUrl());
    String arguments = storageConnectorUtil.fromOptions(dto.getArguments());
    // The limit applies to the serialized argument string, so 2001 characters are rejected and
    // 2000 pass; null or empty arguments skip the check.
    if (!Strings.isNullOrEmpty(arguments) && arguments.length() > 2000) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Unity Catalog connection arguments should not exceed: 2000 characters");
    }

    // A missing authMethod is treated as PAT here, in setConnector and in the update path alike.
    AuthMethod authMethod = dto.getAuthMethod() == null ? AuthMethod.PAT : dto.getAuthMethod();
    if (authMethod == AuthMethod.PAT) {
      verifyPatFields(dto, requireSecrets);
    } else {
      verifyOauthFields(dto, requireSecrets);
    }
  }

  /**
   * Verifies a DTO on update. If the auth method is changing from the existing connector, we
   * require the full credential set for the new method (we can't reuse the existing secret under
   * a different shape). Otherwise we require credentials only for fields that actually change.
   */
  public void verifyUpdateDTO(FeaturestoreUnityCatalogConnectorDTO dto,
      FeatureStoreUnityCatalogConnector existing) throws FeaturestoreException {
    if (dto == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Null input data");
    }
    AuthMethod newMethod = dto.getAuthMethod() == null ? AuthMethod.PAT : dto.getAuthMethod();
    AuthMethod oldMethod =
        existing.getAuthMethod() == null ? AuthMethod.PAT : existing.getAuthMethod();
    boolean methodSwitch = newMethod != oldMethod;
    // A same-method OAUTH_M2M update that flips oauthEndpoint needs the full OAuth credential set,
    // just like a method switch.
    boolean endpointSwitch = newMethod == AuthMethod.OAUTH_M2M
        && oldMethod == AuthMethod.OAUTH_M2M
        && dto.getOauthEndpoint() != existing.getOauthEndpoint();
    // A method or endpoint switch cannot reuse stored credentials, so create rules apply in full;
    // for example, a PAT connector updated to OAUTH_M2M must carry clientId and clientSecret.
    if (methodSwitch || endpointSwitch) {
      verifyCreateDTO(dto, true);
      return;
    }

    // Same-auth-method update: only require credentials for fields that the caller actually changed.
    boolean workspaceUrlChanged =
        !trimmedEqualsIgnoreCase(dto.getWorkspaceUrl(), existing.getWorkspaceUrl());
    if (newMethod == AuthMethod.PAT) {
      if (workspaceUrlChanged && storageConnectorUtil.isNullOrWhitespace(dto.getAccessToken())) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE, "accessToken is required when workspaceUrl changes.");
      }
    } else {
      // Unlike create with requireSecrets false, an OAuth update always needs clientId, since it
      // is compared with the stored one below.
      if (storageConnectorUtil.isNullOrWhitespace(dto.getClientId())) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE, "clientId is required on OAuth update.");
      }

      // clientId and accountId compare trimmed but case-sensitive, while hosts compare
      // case-insensitively; account fields only count as changed for the ACCOUNT endpoint.
      boolean clientIdChanged = !trimmedEquals(dto.getClientId(), existing.getClientId());
      OAuthEndpoint endpoint = dto.getOauthEndpoint();
      boolean accountIdChanged =
          endpoint == OAuthEndpoint.ACCOUNT
              && !trimmedEquals(dto.getAccountId(), existing.getAccountId());
      boolean accountHostChanged =
          endpoint == OAuthEndpoint.ACCOUNT
              && !trimmedEqualsIgnoreCase(dto.getAccountHost(), existing.getAccountHost());
      // The OAuth recipient URL is workspaceUrl for the WORKSPACE endpoint and accountHost for
      // ACCOUNT.
      boolean recipientChanged =
          endpoint == OAuthEndpoint.WORKSPACE ? workspaceUrlChanged : accountHostChanged;
      // Example: a WORKSPACE connector updated with the same clientId, a new workspaceUrl and no
      // clientSecret is rejected here.
      if ((clientIdChanged || accountIdChanged || recipientChanged)
          && storageConnectorUtil.isNullOrWhitespace(dto.getClientSecret())) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE,
            "clientSecret is required when clientId, accountId, workspaceUrl, or accountHost changes.");
      }
    }
    // The general rules still apply on every same-method update (URL shape, argument length, field
    // exclusivity, allowlist), but without requiring secrets.
    verifyCreateDTO(dto, false);
  }

  /**
   * Null-safe: two nulls are equal, while null and "" are not, because only non-null values are
   * trimmed.
   */
  private static boolean trimmedEquals(String a, String b) {
    String ta = a == null ? null : a.trim();
    String tb = b == null ? null : b.trim();
    return Objects.equals(ta, tb);
  }

  private static boolean trimmedEqualsIgnoreCase(String a, String b) {
    String ta = a == null ? null : a.trim().toLowerCase(java.util.Locale.ROOT);
    String tb = b == null ? null : b.trim().toLowerCase(java.util.Locale.ROOT);
    return Objects.equals(ta, tb);
  }

  /**
   * Any OAuth field set on a PAT connector is rejected, so a PAT entity never carries OAuth data
   * from the DTO.
   */
  private void verifyPatFields(FeaturestoreUnityCatalogConnectorDTO dto, boolean requireSecrets)
      throws FeaturestoreException {
    // accessToken is optional on update — null/empty leaves the existing secret unchanged.
    if (requireSecrets && storageConnectorUtil.isNullOrWhitespace(dto.getAccessToken())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Databricks access token can not be empty.");
    }
    if (!storageConnectorUtil.isNullOrWhitespace(dto.getClientId())
        || !storageConnectorUtil.isNullOrWhitespace(dto.getClientSecret())
        || dto.getOauthEndpoint() != null
        || !storageConnectorUtil.isNullOrWhitespace(dto.getAccountId())
        || !storageConnectorUtil.isNullOrWhitespace(dto.getAccountHost())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE,
          "OAuth fields (clientId, clientSecret, oauthEndpoint, accountId, accountHost) "
              + "must be unset when authMethod is PAT.");
    }
  }

  /**
   * Checks run in order: cluster feature flag, endpoint presence, no access token, credentials
   * when required, then the endpoint's own fields.
   */
  private void verifyOauthFields(FeaturestoreUnityCatalogConnectorDTO dto, boolean requireSecrets)
      throws FeaturestoreException {
    // When settings is null the feature flag is not consulted and OAuth is allowed.
    if (settings != null
        && !settings.getBoolean(Settings.HopsworksSettingKeys.UNITY_CATALOG_OAUTH_M2M_ENABLED)) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Unity Catalog OAuth M2M is not enabled on this cluster.");
    }
    OAuthEndpoint endpoint = dto.getOauthEndpoint();
    if (endpoint == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "oauthEndpoint is required when authMethod is OAUTH_M2M.");
    }
    if (!storageConnectorUtil.isNullOrWhitespace(dto.getAccessToken())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "accessToken must be unset when authMethod is OAUTH_M2M.");
    }
    if (requireSecrets) {
      if (storageConnectorUtil.isNullOrWhitespace(dto.getClientId())) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE, "clientId can not be empty.");
      }
      if (storageConnectorUtil.isNullOrWhitespace(dto.getClientSecret())) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE, "clientSecret can not be empty.");
      }
    }
    // WORKSPACE forbids the account fields, while ACCOUNT requires a UUID accountId and an
    // allowlisted accountHost.
    if (endpoint == OAuthEndpoint.WORKSPACE) {
      if (!storageConnectorUtil.isNullOrWhitespace(dto.getAccountId())
          || !storageConnectorUtil.isNullOrWhitespace(dto.getAccountHost())) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE, "accountId and accountHost must be unset when oauthEndpoint is WORKSPACE.");
      }
    } else {
      if (storageConnectorUtil.isNullOrWhitespace(dto.getAccountId())) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE, "accountId can not be empty when oauthEndpoint is ACCOUNT.");
      }
      if (!UUID_PATTERN.matcher(dto.getAccountId().trim()).matches()) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE, "accountId must be a UUID.");
      }
      if (storageConnectorUtil.isNullOrWhitespace(dto.getAccountHost())) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE, "accountHost can not be empty when oauthEndpoint is ACCOUNT.");
      }
      validateAccountHost(dto.getAccountHost());
    }
  }

  private void validateWorkspaceUrl(String urlStr) throws FeaturestoreException {
    // Structural checks: https only, no userinfo, path, query or fragment, and a well-formed,
    // non-private host.
    if (storageConnectorUtil.isNullOrWhitespace(urlStr)) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Databricks workspace URL can not be empty.");
    }
    java.net.URI uri;
    try {
      // The input is trimmed before parsing; java.net.URI throws on characters such as embedded
      // spaces.
      uri = new java.net.URI(urlStr.trim());
    } catch (java.net.URISyntaxException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Databricks workspace URL is not a valid URL.");
    }
    // A relative URL has a null scheme and fails here too; the scheme test ignores case, so
    // "HTTPS" passes.
    if (!"https".equalsIgnoreCase(uri.getScheme())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Databricks workspace URL must use https.");
    }
    if (uri.getUserInfo() != null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Databricks workspace URL must not include userinfo.");
    }
    String path = uri.getPath();
    if (path != null && !path.isEmpty() && !"/".equals(path)) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Databricks workspace URL must not include a path component.");
    }
    if (uri.getQuery() != null || uri.getFragment() != null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Databricks workspace URL must not include a query or fragment.");
    }
    // java.net.URI leaves the host null when the authority is not a valid server name, for example
    // one containing an underscore.
    String host = uri.getHost();
    if (host == null || host.isEmpty()) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Databricks workspace URL must include a host.");
    }
    // For an IPv6 literal URI.getHost keeps the brackets, e.g. "[::1]", which is why both checks
    // strip them first.
    rejectPrivateHost(host, "Databricks workspace URL");
    // Apply the same hostname-shape check accountHost gets.
    validateHostShape(host, "Databricks workspace URL host");
  }

  /**
   * The allowlist match is exact after trimming and lower-casing, so subdomains or a host with a
   * port do not match; the shape and private checks still run because the allowlist comes from
   * settings.
   */
  private void validateAccountHost(String hostStr) throws FeaturestoreException {
    // Only hosts on the configured Databricks account host allowlist are accepted.
    String h = hostStr.trim().toLowerCase(java.util.Locale.ROOT);
    if (!allowedAccountHosts().contains(h)) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "accountHost is not in the allowed Databricks account hosts.");
    }
    validateHostShape(h, "accountHost");
    rejectPrivateHost(h, "accountHost");
  }

  // RFC 1123 shape gate, strips IPv6 bracket form first — without this, e.g. [fd00::1]
  // would fail HOSTNAME_PATTERN and InetAddresses (which only accepts bare literals).
  private void validateHostShape(String host, String fieldLabel) throws FeaturestoreException {
    String stripped = stripIpv6Brackets(host.toLowerCase(java.util.Locale.ROOT));
    if ("localhost".equals(stripped)) {
      return;
    }
    if (HOSTNAME_PATTERN.matcher(stripped).matches()) {
      return;
    }
    if (InetAddresses.isInetAddress(stripped)) {
      return;
    }
    throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
        Level.FINE, fieldLabel + " is not a valid hostname or IP literal.");
  }

  /**
   * Strips only when the first and last characters are both brackets; null, one-character strings
   * and unbalanced forms such as "[::1" come back unchanged.
   */
  private static String stripIpv6Brackets(String host) {
    if (host == null || host.length() < 2) {
      return host;
    }
    if (host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']') {
      return host.substring(1, host.length() - 1);
    }
    return host;
  }

  /**
   * Rebuilt from settings on each call: entries are split on commas, trimmed, lower-cased and
   * blanks dropped, so "a.com, ,B.com" yields {a.com, b.com}.
   */
  private java.util.Set<String> allowedAccountHosts() {
    String raw = settings == null
        ? "accounts.cloud.databricks.com,accounts.azuredatabricks.net,accounts.gcp.databricks.com"
        : settings.getString(Settings.HopsworksSettingKeys.DATABRICKS_ACCOUNT_HOST_ALLOWLIST);
    java.util.Set<String> out = new java.util.HashSet<>();
    for (String part : java.util.Arrays.asList(raw.split(","))) {
      String trimmed = part.trim().toLowerCase(java.util.Locale.ROOT);
      if (!trimmed.isEmpty()) {
        out.add(trimmed);
      }
    }
    return out;
  }

  /**
   * Skipped entirely when private ranges are allowed; otherwise localhost and private IP literals
   * are rejected.
   */
  private void rejectPrivateHost(String host, String fieldLabel) throws FeaturestoreException {
    if (allowPrivateRanges()) {
      return;
    }
    String h = stripIpv6Brackets(host.toLowerCase(java.util.Locale.ROOT));
    // "localhost" is not an IP literal, so reject it explicitly.
    if ("localhost".equals(h)) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, fieldLabel + " resolves to localhost.");
    }
    // Only IP literals are checked; hostnames are not DNS-resolved here.
    if (!InetAddresses.isInetAddress(h)) {
      return;
    }
    // forString parses the literal directly, with no DNS lookup.
    if (isPrivateAddress(InetAddresses.forString(h))) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, fieldLabel + " resolves to a private, loopback, or link-local address.");
    }
  }

  /**
   * The JDK checks cover loopback, IPv4 private ranges (10/8, 172.16/12, 192.168/16), link-local
   * (169.254/16, fe80::/10), fec0::/10 and the wildcard address.
   */
  private static boolean isPrivateAddress(InetAddress addr) {
    if (addr.isLoopbackAddress() || addr.isSiteLocalAddress()
        || addr.isLinkLocalAddress() || addr.isAnyLocalAddress()) {
      return true;
    }
    byte[] bytes = addr.getAddress();
    if (bytes.length == 16) { // IPv6 — fc00::/7 unique-local
      // Masking the low bit matches both 0xFC and 0xFD first bytes; for example, fd00::1 has first
      // byte 0xFD, and 0xFD & 0xFE equals 0xFC.
      if ((bytes[0] & 0xFE) == 0xFC) {
        return true;
      }
      // IPv4-mapped IPv6 — ::ffff:a.b.c.d. Unwrap to the embedded IPv4 and re-check.
      boolean v4Mapped = true;
      for (int i = 0; i < 10; i++) {
        if (bytes[i] != 0) {
          v4Mapped = false;
          break;
        }
      }
      if (v4Mapped && (bytes[10] & 0xFF) == 0xFF && (bytes[11] & 0xFF) == 0xFF) {
        try {
          // getByAddress only throws for an illegal array length, and four bytes is legal, so the
          // catch branch returns false without being reached.
          InetAddress v4 = InetAddress.getByAddress(
              new byte[] { bytes[12], bytes[13], bytes[14], bytes[15] });
          return isPrivateAddress(v4);
        } catch (java.net.UnknownHostException neverThrowsForFixedLength) {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Defaults to false, so with no settings private ranges are always rejected.
   */
  private boolean allowPrivateRanges() {
    return settings != null
        && settings.getBoolean(Settings.HopsworksSettingKeys.DATABRICKS_OAUTH_ALLOW_PRIVATE_RANGES);
  }

  /**
   * Runs the whole update in one required transaction, so secret writes, deletes and entity
   * changes all happen within it.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  @Transactional(rollbackOn = {FeaturestoreException.class, UserException.class, ProjectException.class})
  public FeatureStoreUnityCatalogConnector updateUnityCatalogConnector(
      Users user, Featurestore featurestore,
      FeaturestoreUnityCatalogConnectorDTO dto,
      FeatureStoreUnityCatalogConnector existing)
      throws FeaturestoreException, UserException, ProjectException {
    // Validation happens before any field is changed, so a rejected DTO leaves the entity and its
    // secrets as they were.
    verifyUpdateDTO(dto, existing);
    AuthMethod newMethod = dto.getAuthMethod() == null ? AuthMethod.PAT : dto.getAuthMethod();
    AuthMethod oldMethod =
        existing.getAuthMethod() == null ? AuthMethod.PAT : existing.getAuthMethod();
    // Capture method/endpoint switches before setConnector overwrites authMethod/oauthEndpoint.
    boolean methodSwitch = newMethod != oldMethod;
    boolean endpointSwitch =
        newMethod == AuthMethod.OAUTH_M2M
            && oldMethod == AuthMethod.OAUTH_M2M
            && dto.getOauthEndpoint() != existing.getOauthEndpoint();

    // For OAuth connectors, drop any cached client credential before we mutate the row.
    // PAT connectors are not invalidated.
    if (oldMethod == AuthMethod.OAUTH_M2M && ucCredentialProvider != null) {
      // Invalidation uses the entity before setConnector changes it, so the provider sees the old
      // credential fields.
      ucCredentialProvider.invalidate(existing);
    }

    // Fields absent from the DTO become null on the entity; the arguments field is then set again
    // from the raw serialized options.
    setConnector(existing, dto);
    existing.setArguments(storageConnectorUtil.fromOptions(dto.getArguments()));

    if (methodSwitch) {
      // Create the new credential first, then delete the old one.
      Secret oldTokenSecret = existing.getTokenSecret();
      Secret oldClientSecret = existing.getClientSecret();
      // Both references are cleared before the new credential is attached, so the entity never
      // keeps a secret from the old method; the old secrets are deleted by id afterwards.
      existing.setTokenSecret(null);
      existing.setClientSecret(null);
      if (newMethod == AuthMethod.PAT) {
        setToken(user, dto, featurestore, existing);
      } else {
        setClientSecret(user, dto, featurestore, existing);
      }
      if (oldTokenSecret != null) {
        secretsFacade.deleteSecret(oldTokenSecret.getId());
      }
      if (oldClientSecret != null) {
        secretsFacade.deleteSecret(oldClientSecret.getId());
      }
      return existing;
    }

    if (endpointSwitch) {
      // Switching between WORKSPACE and ACCOUNT always rewrites the client secret.
      updateClientSecret(user, dto, featurestore, existing);
      return existing;
    }

    // The token is rewritten only when it is non-empty and shouldUpdate reports it differs from
    // the decrypted stored value.
    if (newMethod == AuthMethod.PAT) {
      Secret secret = null;
      if (!Strings.isNullOrEmpty(dto.getAccessToken())
          && storageConnectorUtil.shouldUpdate(
              storageConnectorUtil.getSecret(existing.getTokenSecret(), String.class),
              dto.getAccessToken())) {
        // updateToken returns the secret the entity held before the call, or null when a new one
        // had to be created.
        secret = updateToken(user, dto, featurestore, existing);
      }
      // The returned secret is deleted only when the entity no longer references any token secret.
      if (existing.getTokenSecret() == null && secret != null) {
        secretsFacade.deleteSecret(secret.getId());
      }
    } else {
      Secret secret = null;
      if (!Strings.isNullOrEmpty(dto.getClientSecret())
          && storageConnectorUtil.shouldUpdate(
              storageConnectorUtil.getSecret(existing.getClientSecret(), String.class),
              dto.getClientSecret())) {
        secret = updateClientSecret(user, dto, featurestore, existing);
      }
      if (existing.getClientSecret() == null && secret != null) {
        secretsFacade.deleteSecret(secret.getId());
      }
    }
    return existing;
  }

  /**
   * Checks the user's access to an existing secret, then re-encrypts it in place so its id and
   * name stay the same; with no stored secret, a new one is created through setToken. An
   * encryption failure becomes a SECRET_ENCRYPTION_ERROR UserException.
   */
  private Secret updateToken(Users user, FeaturestoreUnityCatalogConnectorDTO dto, Featurestore featurestore,
      FeatureStoreUnityCatalogConnector existing)
      throws UserException, ProjectException {
    Secret secret = existing.getTokenSecret();
    if (secret != null) {
      secretsController.checkCanAccessSecret(secret, user);
    }
    if (secret == null) {
      setToken(user, dto, featurestore, existing);
    } else {
      try {
        secret.setSecret(secretsController.encryptSecret(dto.getAccessToken()));
      } catch (IOException | GeneralSecurityException e) {
        throw new UserException(RESTCodes.UserErrorCode.SECRET_ENCRYPTION_ERROR, Level.SEVERE,
            "Error encrypting secret", "Could not encrypt Secret " + secret.getId().getName(), e);
      }
    }
    return secret;
  }

  /**
   * Same flow as updateToken but for the OAuth client secret; re-encryption keeps the existing
   * secret name even when the endpoint changes.
   */
  private Secret updateClientSecret(Users user, FeaturestoreUnityCatalogConnectorDTO dto, Featurestore featurestore,
      FeatureStoreUnityCatalogConnector existing)
      throws UserException, ProjectException {
    Secret secret = existing.getClientSecret();
    if (secret != null) {
      secretsController.checkCanAccessSecret(secret, user);
    }
    if (secret == null) {
      setClientSecret(user, dto, featurestore, existing);
    } else {
      try {
        secret.setSecret(secretsController.encryptSecret(dto.getClientSecret()));
      } catch (IOException | GeneralSecurityException e) {
        throw new UserException(RESTCodes.UserErrorCode.SECRET_ENCRYPTION_ERROR, Level.SEVERE,
            "Error encrypting secret", "Could not encrypt Secret " + secret.getId().getName(), e);
      }
    }
    return secret;
  }

}
