package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.common.mountablesecrets.MountableSecretsController;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.trino.client.TrinoClient;
import io.hops.hopsworks.common.trino.exception.TrinoException;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.MountableSecretException;
import io.hops.hopsworks.exceptions.TrinoRestException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalog;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rules for Trino catalog definitions: naming, validating a connector's
 * properties, turning them into a catalog file, resolving placeholders, masking
 * credentials for display, and reading a catalog file back.
 *
 * A catalog is a properties file. A value may hold a placeholder instead of the
 * secret itself:
 * <ul>
 *   <li>{@code ${HOPSWORKS_SECRET:<name>}} - a Hopsworks secret of the catalog's
 *       owner, resolved to its plaintext in the generated file.</li>
 *   <li>{@code ${HOPSWORKS_MOUNT:<bundle>}} and
 *       {@code ${HOPSWORKS_MOUNT:<bundle>/<file>}} - a mountable-secret bundle or a
 *       file in one, resolved to its path on the Trino pods.</li>
 * </ul>
 * Trino's own {@code ${ENV:...}} syntax is not allowed, and a placeholder that is
 * not closed with {@code "}"} is rejected.
 *
 * A value may not point Trino at local files on the pod.
 *
 * <p>Every limit on catalogs is read here: the number of catalogs per project and
 * in total, and the size of a catalog file once its placeholders are resolved.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoCatalogDefinitions {

  private static final Logger LOGGER = Logger.getLogger(TrinoCatalogDefinitions.class.getName());

  /** A per-project limit meaning no limit of its own. */
  public static final int UNLIMITED_PER_PROJECT = -1;

  /** Trino requires this property in every catalog file; it is set from the connector type. */
  private static final String CONNECTOR_NAME_KEY = "connector.name";
  private static final String CONNECTOR_NAME_LINE = CONNECTOR_NAME_KEY + "=";

  @EJB private SecretsController secretsController;
  @EJB private Settings settings;
  @EJB private TrinoClient trinoClient;
  @EJB private KubeSettings kubeSettings;
  @EJB private MountableSecretsController mountableSecretsController;
  @EJB private TrinoConnectorProperties connectorProperties;

  /** The part of a catalog name after the {@code <project>__} prefix. */
  private static final Pattern CATALOG_SUFFIX = Pattern.compile("[a-z][a-z0-9_]{0,62}");
  /** Trino connector (plugin) names as a project may type them; see {@link #installedConnectors()}. */
  private static final Pattern CONNECTOR_NAME = Pattern.compile("[a-z][a-z0-9_]*");
  /** Optional whitespace around the comma separator of {@code trino_connectors}. */
  private static final Pattern SETTING_SEPARATOR = Pattern.compile("\\s*,\\s*");
  /** What a catalog file may hold: the encoding Java Properties files assume. */
  private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

  /** Connectors that read no external data and so make no sense as a project catalog.
   *  The sample datasets (tpch, tpcds) are already reachable from every project through
   *  shared catalogs. */
  private static final Set<String> BLOCKED_CONNECTORS =
      Set.of("jmx", "system", "tpch", "tpcds", "memory", "blackhole", "datasketches", "ai");

  /** Key names that mark a property as holding a credential, used alongside what the
   *  connector declares as secret. */
  private static final Pattern SECRET_KEY = Pattern.compile(
      "(?i)(password|passphrase|passwd|pwd|secret|token|credential|key|signature|sas(?![a-z]))");

  /** Hidden although the connector does not mark them: they identify the Azure
   *  principal the catalog authenticates as. */
  private static final Set<String> SENSITIVE_KEYS = Set.of(
      "azure.oauth.client-id",
      "azure.user-assigned-managed-identity.client-id",
      "azure.user-assigned-managed-identity.resource-id");

  /** A value that starts like a URL, JDBC or otherwise. */
  private static final Pattern URL_SHAPED = Pattern.compile("^\\s*(?:jdbc:|[a-z][a-z0-9+.-]*://)", Pattern.CASE_INSENSITIVE);

  /** The password in a URL's {@code user:password@} segment, captured as group 2;
   * group 1 is everything up to it and group 3 the {@code @}. */
  private static final Pattern URL_PASSWORD =
      Pattern.compile("(://(?:\\$\\{[^}]*}|[^:@/?#\\s])+:)([^@/?#\\s]+)(@)");

  /** Trino's own environment-variable substitution, which a project catalog may not use. */
  private static final Pattern ENV_REFERENCE = Pattern.compile("\\$\\{\\s*ENV\\s*:", Pattern.CASE_INSENSITIVE);

  /** A Hopsworks secret reference, with the secret name as the captured group. */
  private static final Pattern SECRET_REFERENCE =
      Pattern.compile("\\$\\{\\s*HOPSWORKS_SECRET\\s*:\\s*([^}]+?)\\s*}");

  /** A whole value that is exactly one Hopsworks secret reference. */
  private static final Pattern WHOLLY_SECRET_REFERENCE =
      Pattern.compile("^\\s*\\$\\{\\s*HOPSWORKS_SECRET\\s*:\\s*[^}]+?\\s*}\\s*$");

  /** A mountable-secret reference with its body as the captured group, and either
   *  placeholder form with its kind and body as the captured groups. */
  private static final Pattern MOUNT_REFERENCE =
      Pattern.compile("\\$\\{\\s*HOPSWORKS_MOUNT\\s*:\\s*([^}]*?)\\s*}");
  private static final Pattern ANY_PLACEHOLDER = Pattern.compile(
      "\\$\\{\\s*(HOPSWORKS_SECRET|HOPSWORKS_MOUNT)\\s*:\\s*([^}]*?)\\s*}");

  /** A mountable-secret reference extended with a path. Appending is rejected
   * rather than resolved: only the reference's own name is ever looked up, so the
   * tail would be unchecked. */
  private static final Pattern MOUNT_REFERENCE_WITH_SUFFIX =
      Pattern.compile("\\$\\{\\s*HOPSWORKS_MOUNT\\s*:[^}]*}[/\\\\]");

  /** A {@code ..} path segment, on either separator. Rejected only where a
   * mountable-secret reference sits in the same value. */
  private static final Pattern PARENT_SEGMENT = Pattern.compile("(?:^|[/\\\\])\\.\\.(?=[/\\\\]|$)");

  /** A placeholder that opens and is not closed anywhere after. Left to itself it
   * would be neither checked nor resolved and would reach the connector as text. */
  private static final Pattern UNCLOSED_PLACEHOLDER =
      Pattern.compile("\\$\\{\\s*HOPSWORKS_(?:SECRET|MOUNT)\\b(?![^}]*})");

  /** Fixed width, so the length of what is hidden is not disclosed. */
  private static final String SECRET_MASK = "********";

  /** A token that is a local path rather than text. */
  private static final Pattern LOCAL_PATH_TOKEN =
      Pattern.compile("^(?:/|~/|\\./|\\.\\./|file:)", Pattern.CASE_INSENSITIVE);
  /** Local directories that are refused wherever they appear in a value. */
  private static final Pattern SENSITIVE_PATH = Pattern.compile(
      "/(?:srv/hops|etc/hadoop|etc/trino|certs)(?![a-z0-9_-])", Pattern.CASE_INSENSITIVE);
  /** Splits a value into tokens on commas, semicolons and whitespace. */
  private static final Pattern TOKEN_SEPARATOR = Pattern.compile("[,;\\s]+");
  /** A {@code key=value} option inside a value whose value is a local path. */
  private static final Pattern ASSIGNED_PATH = Pattern.compile(
      "=\\s*(?:/|~/|\\./|\\.\\./|file:)", Pattern.CASE_INSENSITIVE);

  /**
   * The value to show for a property: a value that is wholly a
   * {@code ${HOPSWORKS_SECRET:<name>}} reference is shown as itself. For a property
   * holding a credential, a URL whose password could be located shows with only
   * that password masked, and any other value is masked whole. Every other value
   * shows with the passwords in its URL masked.
   */
  public String maskValue(String key, String value) {
    // A bare secret reference holds only the secret's name, never its text. Showing it lets the
    // user see and keep which secret is used.
    if (value != null && WHOLLY_SECRET_REFERENCE.matcher(value).matches()) {
      return value;
    }
    // A credential in plain text must not reach the page either.
    String credentialMasked = maskUrlPassword(value);
    if (isDeclaredSecret(key) || SECRET_KEY.matcher(key).find()) {
      // Masking only the URL's password is enough only when one was found.
      boolean precise = value != null
          && URL_SHAPED.matcher(value).find()
          && credentialMasked != null
          && !credentialMasked.equals(value);
      // The mask has a fixed width, so the caller learns nothing about the stored value's length.
      return precise ? credentialMasked : SECRET_MASK;
    }
    return credentialMasked;
  }

  /** Whether the connector declares the property secret, or it is one of {@link #SENSITIVE_KEYS}. */
  private boolean isDeclaredSecret(String key) {
    return connectorProperties.isSecret(key)
        || key != null && SENSITIVE_KEYS.contains(key.toLowerCase(java.util.Locale.ROOT));
  }

  /**
   * Hides the password of a URL's user info and the value of every URL parameter
   * whose name marks a credential; everything else stays readable.
   */
  private String maskUrlPassword(String value) {
    if (value == null) {
      return null;
    }
    String masked = URL_PASSWORD.matcher(value).replaceAll("$1" + SECRET_MASK + "$3");
    StringBuilder out = new StringBuilder();
    int copiedTo = 0;
    // The parameters are read from the already masked text, so the offsets below refer to masked
    // and not to value.
    for (TrinoUrlParameters.Param param : TrinoUrlParameters.parse(masked)) {
      if (!param.isEmpty() && param.nameMatches(SECRET_KEY)) {
        // StringBuilder.append(CharSequence, start, end) throws when start exceeds end, so each
        // masked parameter must start at or after the end of the previous one.
        out.append(masked, copiedTo, param.valueStart()).append(SECRET_MASK);
        copiedTo = param.valueEnd();
      }
    }
    // The tail after the last masked parameter is copied unchanged. When nothing matched, this
    // copies the whole string.
    return out.append(masked, copiedTo, masked.length()).toString();
  }

  /**
   * Puts the stored credentials back into a URL value the user saved with their
   * masks still in place, so that leaving a field alone does not lose a password.
   */
  private String unmaskUrlPassword(String incoming, String stored) {
    if (incoming == null || stored == null) {
      return incoming;
    }
    return restoreParams(restoreUserinfo(incoming, stored), stored);
  }

  /** Restores the password of the first {@code user:password@} segment when it was left masked. */
  private String restoreUserinfo(String incoming, String stored) {
    Matcher in = URL_PASSWORD.matcher(incoming);
    Matcher prev = URL_PASSWORD.matcher(stored);
    // Only the first user:password@ segment on each side is compared, and only when the incoming
    // password is exactly the mask. A password the user retyped is kept as typed.
    if (in.find() && SECRET_MASK.equals(in.group(2)) && prev.find()) {
      // Only group 2 is replaced, so edits to the host, the user or the rest of the URL survive.
      return new StringBuilder(incoming)
          .replace(in.start(2), in.end(2), prev.group(2))
          .toString();
    }
    return incoming;
  }

  private String restoreParams(String incoming, String stored) {
    Map<String, List<String>> storedByName = new HashMap<>();
    for (TrinoUrlParameters.Param param : TrinoUrlParameters.parse(stored)) {
      // Names are lowercased, so a stored PASSWORD=x restores an incoming password=********.
      storedByName.computeIfAbsent(param.name().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
          .add(param.value(stored));
    }
    StringBuilder out = new StringBuilder();
    int copiedTo = 0;
    for (TrinoUrlParameters.Param param : TrinoUrlParameters.parse(incoming)) {
      // Only a parameter whose whole value is the mask is restored. A partly edited value is left
      // as the user wrote it.
      if (!SECRET_MASK.equals(param.value(incoming))) {
        continue;
      }
      // A name with several distinct stored values is ambiguous, so its mask is left as is.
      List<String> candidates = storedByName.get(param.name().toLowerCase(Locale.ROOT));
      // Repeats with one shared value still count as one candidate. For example, token=a&token=a
      // restores a, while token=a&token=b leaves the mask, and validateConfig then rejects it.
      if (candidates == null || Set.copyOf(candidates).size() != 1) {
        continue;
      }
      out.append(incoming, copiedTo, param.valueStart()).append(candidates.get(0));
      copiedTo = param.valueEnd();
    }
    return out.append(incoming, copiedTo, incoming.length()).toString();
  }

  /**
   * Checks a catalog name: it must be lowercase, prefixed with {@code <project>__},
   * and have a well-formed suffix.
   */
  public void validateName(Project project, String name) throws TrinoRestException {
    if (name == null || name.isBlank()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_NAME, Level.FINE, "Catalog name is required.");
    }
    // The project name is lowercased for the prefix, so a project named Demo requires names
    // starting demo__. Only the part after the prefix is then matched against CATALOG_SUFFIX.
    String prefix = project.getName().toLowerCase() + "__";
    // A name with any uppercase letter is refused rather than lowercased, so the stored name is
    // always exactly what was typed.
    if (!name.equals(name.toLowerCase()) || !name.startsWith(prefix)) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_NAME, Level.FINE,
          "Catalog name must be lowercase and prefixed with \"" + prefix + "\".");
    }
    // For example, demo__sales leaves the suffix sales. A suffix that is empty, starts with a
    // digit, or is longer than 63 characters fails the pattern.
    String suffix = name.substring(prefix.length());
    if (!CATALOG_SUFFIX.matcher(suffix).matches()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_NAME, Level.FINE,
          "Catalog suffix must match " + CATALOG_SUFFIX.pattern() + ".");
    }
  }

  /**
   * The connectors a project may build a catalog from, sorted: the installed ones
   * minus the {@link #BLOCKED_CONNECTORS}.
   */
  public List<String> availableConnectors() {
    List<String> available = new ArrayList<>(installedConnectors());
    // removeAll works on exact names, so a blocked connector listed in the setting under another
    // case is not removed here. CONNECTOR_NAME already refuses uppercase connector types.
    available.removeAll(BLOCKED_CONNECTORS);
    Collections.sort(available);
    return available;
  }

  /** The connector names listed in the {@code trino_connectors} setting. */
  private Set<String> installedConnectors() {
    String configured = settings.getString(Settings.HopsworksSettingKeys.TRINO_CONNECTORS);
    Set<String> installed = new HashSet<>();
    if (configured != null) {
      // The setting is stripped before splitting so that outer spaces do not end up in the first
      // or last name. For example, " a , b " gives a and b.
      for (String name : SETTING_SEPARATOR.split(configured.strip())) {
        // An empty setting splits to one empty string, and a doubled comma gives an empty name.
        // Both are skipped here.
        if (!name.isBlank()) {
          installed.add(name);
        }
      }
    }
    return installed;
  }

  /**
   * Checks a catalog's connector type and properties.
   *
   * <p>The connector must be one of {@link #installedConnectors()} and not one of the
   * {@link #BLOCKED_CONNECTORS}. {@code connector.name} comes from {@code connectorType}
   * alone, so a {@code connector.name} property is rejected, and no key or value may
   * hold a line break, which would let a property be appended of its own.
   */
  public void validateConfig(String connectorType, Map<String, String> properties)
      throws TrinoRestException {
    if (connectorType == null || !CONNECTOR_NAME.matcher(connectorType).matches()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
          "Invalid connector type: " + connectorType
              + ". Expected a Trino connector name (lowercase letters, digits, and"
              + " underscores), e.g. postgresql, delta_lake, mysql.");
    }
    if (BLOCKED_CONNECTORS.contains(connectorType)) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
          "The \"" + connectorType + "\" connector does not read an external data source and"
              + " cannot be used for a project catalog. The tpch and tpcds sample datasets are"
              + " already available to every project as shared catalogs.");
    }
    // The installed set is read from settings on every call, so a change to trino_connectors takes
    // effect without a restart.
    if (!installedConnectors().contains(connectorType)) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
          "The \"" + connectorType + "\" connector is not installed in this query engine."
              + " Available connectors: " + String.join(", ", availableConnectors()) + ".");
    }
    if (properties == null || properties.isEmpty()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
          "A catalog needs at least one connector property, for example the connection URL.");
    }
    for (Map.Entry<String, String> e : properties.entrySet()) {
      // A key with leading or trailing spaces is refused instead of trimmed. parseStoredProperties
      // trims keys, so a padded key would come back under a different name.
      if (e.getKey() == null || e.getKey().isBlank() || !e.getKey().equals(e.getKey().strip())
          || e.getKey().contains("\n") || e.getKey().contains("\r")
          || e.getValue() != null && (e.getValue().contains("\n") || e.getValue().contains("\r"))) {
        throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
            "Invalid catalog property: " + e.getKey());
      }
      if (e.getKey().equals(CONNECTOR_NAME_KEY)) {
        throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
            "connector.name is set from the connector type and must not be passed as a property.");
      }
      // The key is checked as well as the value, since both are written verbatim into the catalog
      // file.
      if (ENV_REFERENCE.matcher(e.getKey()).find()
          || e.getValue() != null && ENV_REFERENCE.matcher(e.getValue()).find()) {
        throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
            "Catalog properties must not reference environment variables (\"${ENV:...}\").");
      }
      // Keys are screened as well as values, so a path cannot be passed as a key.
      if (referencesLocalPath(e.getKey()) || referencesLocalPath(e.getValue())) {
        throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
            "Catalog property \"" + e.getKey() + "\" references a local file path."
                + " Catalog properties must not point at files on the Trino pods; use a"
                + " network address (jdbc:, https:, s3:, thrift:, ...) instead. A file the"
                + " connector needs must be provided by an administrator.");
      }
      // Any occurrence of the mask is refused, not only a value that is wholly the mask. Otherwise
      // eight asterisks would be stored as a literal credential.
      if (e.getValue() != null && e.getValue().contains(SECRET_MASK)) {
        throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
            "Catalog property \"" + e.getKey() + "\" still holds the placeholder that stands in"
                + " for a hidden secret (\"" + SECRET_MASK + "\"), and the stored value it came"
                + " from is not identifiable. Enter the value itself.");
      }
      // This checks only the syntax of the placeholders. Whether the bundles exist is checked by
      // the overload that takes a project.
      validateMountReferences(e.getValue());
    }
  }

  /** Whether a value points at a local file: a sensitive directory anywhere in it, an
   * option assigned a local path, or any token that is a local path. */
  private boolean referencesLocalPath(String value) {
    if (value == null || value.isEmpty()) {
      return false;
    }
    // These two checks look at the whole value, so a sensitive directory or a key=/path option is
    // caught even inside a longer string.
    if (SENSITIVE_PATH.matcher(value).find() || ASSIGNED_PATH.matcher(value).find()) {
      return true;
    }
    // Each token is tested on its own. For example, in "a,/tmp/x" the token /tmp/x is a local
    // path. Relative forms like ./ and ../, and file:, count as well.
    for (String token : TOKEN_SEPARATOR.split(value.trim())) {
      if (!token.isEmpty() && LOCAL_PATH_TOKEN.matcher(token).find()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks that every {@code ${HOPSWORKS_SECRET:<name>}} in the property values
   * names a secret the owner has.
   */
  public void validateSecretReferences(Users owner, Map<String, String> properties)
      throws TrinoRestException {
    if (properties == null) {
      return;
    }
    for (String value : properties.values()) {
      if (value == null) {
        continue;
      }
      // Every reference in a value is checked, not just the first. For example,
      // "${HOPSWORKS_SECRET:a}:${HOPSWORKS_SECRET:b}" needs both a and b.
      Matcher m = SECRET_REFERENCE.matcher(value);
      while (m.find()) {
        String secretName = m.group(1);
        // A missing owner is reported only when some value references a secret. A catalog without
        // references needs no owner.
        if (owner == null) {
          throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_SECRET_ERROR, Level.FINE,
              "Cannot reference secret \"" + secretName + "\": the catalog has no owner to resolve it.");
        }
        try {
          secretsController.validateSecretExists(owner, secretName);
        } catch (UserException e) {
          throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_SECRET_ERROR, Level.FINE,
              "Secret \"" + secretName + "\" was not found for the catalog owner.", e.getMessage(), e);
        }
      }
    }
  }

  /**
   * The target of a mountable-secret reference body: the bundle, then optionally
   * the one file in it.
   *
   * @return one or two validated names
   * @throws TrinoRestException for an empty or malformed reference
   */
  private String[] mountTarget(String body) throws TrinoRestException {
    // This string is only used to build messages. The body is checked below.
    String reference = "${HOPSWORKS_MOUNT:" + body + "}";
    if (body == null || body.isEmpty()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
          "Empty mountable-secret reference " + reference
              + ". Name a bundle, \"${HOPSWORKS_MOUNT:<bundle>}\", or a file in one,"
              + " \"${HOPSWORKS_MOUNT:<bundle>/< file>}\".");
    }
    // The limit -1 keeps trailing empty strings. For example, "b/" splits to "b" and "", so the
    // empty file name reaches the name check instead of being dropped.
    String[] parts = body.split("/", -1);
    if (parts.length > 2) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
          "Invalid mountable-secret reference " + reference
              + ". A reference names a bundle or one file in a bundle, so it holds at most one"
              + " \"/\".");
    }
    // Both the bundle and the file name pass the same check. A valid name contains no slash or
    // backslash, so the path built in mountPath stays one or two levels deep.
    for (String part : parts) {
      if (!MountableSecretsController.isValidName(part)) {
        throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
            "Invalid name \"" + part + "\" in mountable-secret reference " + reference
                + ". A bundle or file name starts with a letter or digit and may then contain letters,"
                + " digits, dots, underscores and hyphens, up to 63 characters.");
      }
    }
    return parts;
  }

  /**
   * Checks the placeholders in one value: none left unclosed, no mountable-secret
   * reference extended with a path, every mountable-secret reference well-formed,
   * and no {@code ..} segment in a value that holds one.
   */
  private void validateMountReferences(String value) throws TrinoRestException {
    if (value == null) {
      return;
    }
    // An unclosed placeholder is caught first, because MOUNT_REFERENCE below would not see it at
    // all.
    if (UNCLOSED_PLACEHOLDER.matcher(value).find()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
          "Unterminated placeholder in \"" + value + "\". Close it with \"}\", as in"
              + " \"${HOPSWORKS_MOUNT:<bundle>}\" or \"${HOPSWORKS_SECRET:<name>}\";"
              + " left open it is neither checked nor resolved, and reaches the connector"
              + " as literal text.");
    }
    // Appending with either / or \ is refused. Only the names inside the braces are ever checked
    // against the store.
    if (MOUNT_REFERENCE_WITH_SUFFIX.matcher(value).find()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
          "A mountable-secret reference must not be extended with a path. Name the file in the"
              + " reference itself, \"${HOPSWORKS_MOUNT:<bundle>/< file>}\", rather than appending"
              + " to it: text after the reference is not checked against the store and would"
              + " leave the project's own directory.");
    }
    Matcher m = MOUNT_REFERENCE.matcher(value);
    boolean referenced = false;
    while (m.find()) {
      referenced = true;
      mountTarget(m.group(1));
    }
    // The ".." test runs over the whole value, not only next to the reference. Any ".." segment in
    // a value that also holds a mount reference is refused.
    if (referenced && PARENT_SEGMENT.matcher(value).find()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
          "A value holding a mountable-secret reference must not contain a \"..\" path segment.");
    }
  }

  /**
   * Checks every mountable-secret reference in the given properties against the
   * project's bundles, and that the Trino pods mount the store at all.
   */
  public void validateMountReferences(Project project, Map<String, String> properties)
      throws TrinoRestException, MountableSecretException {
    Set<String> bodies = referencedMountBodies(properties);
    // Catalogs without mount references are accepted even when the store is not mounted on the
    // pods.
    if (bodies.isEmpty()) {
      return;
    }
    if (!mountableSecretsController.isEnabled()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_MOUNT_UNAVAILABLE, Level.FINE,
          "This catalog references a mountable secret, but the Trino pods on this cluster do not"
              + " mount the credential-file store. An administrator enables it in the chart.");
    }
    for (String body : bodies) {
      // The bodies are canonical, with at most one slash, so splitting at the first slash gives
      // the bundle and the optional file.
      int slash = body.indexOf('/');
      mountableSecretsController.requireExists(project, slash < 0 ? body : body.substring(0, slash),
          slash < 0 ? null : body.substring(slash + 1));
    }
  }

  /**
   * The bundle names the given properties point at, without requiring that they
   * exist.
   */
  public Set<String> referencedBundleNames(Map<String, String> properties) {
    Set<String> names = new HashSet<>();
    for (String body : referencedMountBodies(properties)) {
      int slash = body.indexOf('/');
      names.add(slash < 0 ? body : body.substring(0, slash));
    }
    return names;
  }

  /**
   * The {@code bundle} or {@code bundle/file} bodies referenced by the given
   * properties, normalised to their canonical written form. Malformed references
   * are skipped.
   */
  public Set<String> referencedMountBodies(Map<String, String> properties) {
    Set<String> bodies = new HashSet<>();
    if (properties == null) {
      return bodies;
    }
    for (String value : properties.values()) {
      if (value == null) {
        continue;
      }
      Matcher m = MOUNT_REFERENCE.matcher(value);
      while (m.find()) {
        try {
          // Joining the validated parts writes the body without the spaces the pattern allows
          // around it. For example, "${HOPSWORKS_MOUNT: b/f }" gives b/f. References that differ
          // only in spacing therefore count once.
          bodies.add(String.join("/", mountTarget(m.group(1))));
        } catch (TrinoRestException invalid) {
          // A malformed reference is rejected where it is written; reading old
          // catalogs must not fail because of one.
        }
      }
    }
    return bodies;
  }

  /**
   * The path a reference resolves to on the Trino pods: the bundle or the file
   * named in it, under the project's own directory.
   */
  private String mountPath(Project project, String[] target) throws TrinoRestException {
    String root = kubeSettings.get(KubeSettings.KubeSettingKeys.TRINO_MOUNTABLE_SECRETS_ROOT);
    // Every reference of a project resolves under its own project segment, so references from
    // different projects cannot meet in one directory.
    String projectRoot = root + "/" + MountableSecretsController.projectSegment(project);
    StringBuilder path = new StringBuilder(projectRoot);
    for (String part : target) {
      path.append('/').append(part);
    }
    String resolved = path.toString();
    // Resolution fails with SEVERE rather than FINE here. Names that passed mountTarget cannot
    // normally reach this point.
    if (!resolved.startsWith(projectRoot + "/")) {
      // Guards the concatenation above against leaving the project's directory.
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.SEVERE,
          "Refusing to resolve a mountable-secret reference outside the project's own directory.");
    }
    return resolved;
  }

  /** The secret names referenced by the given properties' values. */
  public Set<String> referencedSecretNames(Map<String, String> properties) {
    Set<String> names = new HashSet<>();
    if (properties == null) {
      return names;
    }
    for (String value : properties.values()) {
      if (value == null) {
        continue;
      }
      Matcher m = SECRET_REFERENCE.matcher(value);
      while (m.find()) {
        names.add(m.group(1));
      }
    }
    return names;
  }

  /**
   * Renders the catalog file: {@code connector.name} first, then the properties in
   * sorted order.
   */
  public String renderProperties(String connectorType, Map<String, String> properties) {
    // connector.name is always written first, and only from connectorType. validateConfig refuses
    // it as a property, so it appears exactly once.
    StringBuilder sb = new StringBuilder(CONNECTOR_NAME_LINE).append(connectorType).append('\n');
    if (properties != null) {
      // Sorting makes the rendered file the same for the same properties, whatever order the map
      // had.
      SortedMap<String, String> sorted = new TreeMap<>(properties);
      for (Map.Entry<String, String> e : sorted.entrySet()) {
        // A null value is written as an empty value. parseStoredProperties then reads it back as
        // "" and not as null.
        sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue()).append('\n');
      }
    }
    return sb.toString();
  }

  /**
   * Resolves the placeholders in the catalog's stored properties against its
   * project and creator.
   */
  public String resolvePlaceholders(TrinoCatalog catalog) throws TrinoRestException {
    return resolvePlaceholders(catalog.getCatalogProperties(), catalog.getProject(), catalog.getCreator());
  }

  /**
   * Replaces each secret reference with the secret's plaintext and each
   * mountable-secret reference with its path on the Trino pods. Other text passes
   * through verbatim.
   */
  public String resolvePlaceholders(String content, Project project, Users owner) throws TrinoRestException {
    if (content == null) {
      return null;
    }
    // Both kinds of placeholder are replaced in a single left-to-right pass. The text of a
    // resolved secret is never scanned again, so a secret whose value looks like a placeholder
    // stays literal.
    Matcher m = ANY_PLACEHOLDER.matcher(content);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String replacement;
      if ("HOPSWORKS_MOUNT".equals(m.group(1))) {
        if (project == null) {
          throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
              "Cannot resolve \"" + m.group(0) + "\": the catalog has no project to resolve it against.");
        }
        // A reference extended with a path, or a value with a ".." segment, is refused.
        int after = m.end();
        // The && binds tighter than ||, so the ".." test applies to every mount reference whether
        // or not a slash follows. It scans the whole content, so a ".." segment anywhere in the
        // content refuses every mount reference in it.
        if (after < content.length()
            && (content.charAt(after) == '/' || content.charAt(after) == '\\')
            || PARENT_SEGMENT.matcher(content).find()) {
          throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.SEVERE,
              "Refusing to resolve \"" + m.group(0) + "\": it is extended with a path, which would"
                  + " leave the project's own directory. Name the file inside the reference instead.");
        }
        // mountTarget checks the body again at resolve time, so a stored catalog with a malformed
        // reference fails here instead of resolving.
        replacement = mountPath(project, mountTarget(m.group(2)));
      } else {
        replacement = lookupSecret(owner, m.group(2));
      }
      // quoteReplacement makes $ and \ in a secret or path count as literal text, not as group
      // references.
      m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Applies the same resolution to every property value - the map form of
   * {@link #resolvePlaceholders(String, Project, Users)}.
   */
  public Map<String, String> resolvePlaceholders(Map<String, String> properties, Project project, Users owner)
      throws TrinoRestException {
    if (properties == null) {
      return null;
    }
    // LinkedHashMap keeps the caller's key order in the result.
    Map<String, String> resolved = new LinkedHashMap<>();
    for (Map.Entry<String, String> e : properties.entrySet()) {
      resolved.put(e.getKey(), resolvePlaceholders(e.getValue(), project, owner));
    }
    return resolved;
  }

  /** Resolves one named secret for the owner to its plaintext. */
  private String lookupSecret(Users owner, String secretName) throws TrinoRestException {
    if (owner == null) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_SECRET_ERROR, Level.WARNING,
          "Cannot resolve secret \"" + secretName + "\": no owner.");
    }
    String plaintext;
    try {
      plaintext = secretsController.get(owner, secretName).getPlaintext();
    } catch (UserException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_SECRET_ERROR, Level.WARNING,
          "Could not resolve secret \"" + secretName + "\".", e.getMessage(), e);
    }
    // A secret containing CR or LF is refused at resolve time. Its text is never checked when the
    // catalog is saved, since only its name is known then.
    if (plaintext != null && (plaintext.indexOf('\n') >= 0 || plaintext.indexOf('\r') >= 0)) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_SECRET_ERROR, Level.WARNING,
          "The secret \"" + secretName + "\" cannot be used in a catalog property: its value contains a line"
              + " break.", "A catalog file holds one property per line, so a value with a line break would"
              + " be read as a second property and its remainder would not be treated as a credential."
              + " Store the value without line breaks, or put the file in a mountable secret and reference"
              + " it with ${HOPSWORKS_MOUNT:...} instead.");
    }
    return plaintext;
  }

  /**
   * Parses a stored catalog file back into the property map. {@code connector.name}
   * is dropped - it is recovered by {@link #parseConnectorName(String)} - and the
   * first {@code =} splits key from value so values that themselves contain {@code =}
   * (e.g. a connection URL) survive intact. Missing/blank content yields an empty map.
   */
  public Map<String, String> parseStoredProperties(String content) {
    // A TreeMap returns the keys sorted, in the same order renderProperties writes them.
    Map<String, String> properties = new TreeMap<>();
    if (content == null) {
      return properties;
    }
    // Lines are split on LF alone. Files written by renderProperties contain no CR, because
    // validateConfig refuses it in keys and values.
    for (String line : content.split("\n")) {
      int idx = line.indexOf('=');
      // Lines without "=" and lines starting with "=" are skipped.
      if (idx <= 0) {
        continue;
      }
      // Only the key is trimmed. The value is kept byte for byte, including any spaces it starts
      // or ends with.
      String key = line.substring(0, idx).trim();
      if (key.isEmpty() || key.equals(CONNECTOR_NAME_KEY)) {
        continue;
      }
      // A key that appears twice keeps its last value.
      properties.put(key, line.substring(idx + 1));
    }
    return properties;
  }

  /** Recovers the connector type from the stored {@code connector.name} line, or {@code ""}. */
  public String parseConnectorName(String content) {
    if (content != null) {
      for (String line : content.split("\n")) {
        String trimmed = line.trim();
        // The first line beginning with connector.name= wins. For example, "connector.name=
        // postgresql" gives postgresql.
        if (trimmed.startsWith(CONNECTOR_NAME_LINE)) {
          return trimmed.substring(CONNECTOR_NAME_LINE.length()).trim();
        }
      }
    }
    return "";
  }

  /**
   * Probes why the saved definition did not load, on the test coordinator, when
   * that is enabled.
   *
   * @return the problem found, or {@code null} when the test coordinator is off, the
   *         definition names no connector, the probe itself failed, or the file loads
   *         on the test coordinator as well
   */
  public String diagnoseLoadFailure(String catalogName, String storedDefinition) {
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_TEST_COORDINATOR_ENABLED)) {
      return null;
    }
    String connectorType = parseConnectorName(storedDefinition);
    if (connectorType.isEmpty()) {
      return null;
    }
    try {
      trinoClient.probeCatalogLoads(connectorType, parseStoredProperties(storedDefinition));
    } catch (TrinoException | UserException e) {
      return e.getMessage();
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not diagnose Trino catalog " + catalogName
          + " on the test coordinator; falling back to the coordinator log", e);
      return null;
    }
    LOGGER.log(Level.INFO, "Trino catalog {0} loads on the test coordinator, so its definition is not the"
        + " reason the coordinator failed to start.", catalogName);
    return null;
  }

  /**
   * Replaces every value the UI was shown masked with the one in the stored file.
   * A value masked whole is taken from the stored file; inside a URL only the
   * masked credentials are restored, so edits to the rest of it are kept.
   */
  public Map<String, String> resolveMaskedSecrets(Map<String, String> incoming, TrinoCatalog existing) {
    if (incoming == null) {
      return null;
    }
    Map<String, String> stored = parseStoredProperties(existing.getCatalogProperties());
    Map<String, String> resolved = new TreeMap<>();
    for (Map.Entry<String, String> e : incoming.entrySet()) {
      // A value that is wholly the mask is replaced only when the stored file has that key. For a
      // new key the mask passes through, and validateConfig refuses it.
      if (SECRET_MASK.equals(e.getValue()) && stored.containsKey(e.getKey())) {
        resolved.put(e.getKey(), stored.get(e.getKey()));
        continue;
      }
      // When the key was not stored, unmaskUrlPassword returns the incoming value unchanged.
      resolved.put(e.getKey(), unmaskUrlPassword(e.getValue(), stored.get(e.getKey())));
    }
    return resolved;
  }

  /**
   * Refuses content holding a character outside latin1, which a catalog file
   * cannot hold.
   */
  public void validateStorable(String content) throws TrinoRestException {
    if (content == null) {
      return;
    }
    CharsetEncoder encoder = LATIN1.newEncoder();
    // The whole content is screened first; the offending character is looked for
    // only once there is one, so it can be named.
    if (!encoder.canEncode(content)) {
      for (int i = 0; i < content.length(); i++) {
        char c = content.charAt(i);
        if (!encoder.canEncode(c)) {
          throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_INVALID_CONFIG, Level.FINE,
              "The catalog properties contain a character that cannot be stored: \"" + c + "\"."
                  + " Only latin1 characters are supported, so a credential with characters"
                  + " outside it has to be referenced from a Hopsworks secret instead of typed"
                  + " into a property.");
        }
      }
    }
  }

  /**
   * Refuses a catalog that is too large once its placeholders are resolved. See
   * {@code trino_catalog_max_bytes}.
   */
  public void validateResolvedSize(String catalogName, String resolved) throws TrinoRestException {
    if (resolved == null) {
      return;
    }
    // Size is counted in UTF-8 bytes of the resolved text. For example, a value with one é counts
    // two bytes, and secret text counts in full, not as its reference.
    int bytes = resolved.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
    int max = maxCatalogBytes();
    if (bytes > max) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_LIMIT_EXCEEDED, Level.FINE,
          "Catalog " + catalogName + " is " + bytes + " bytes once its secret references are resolved,"
              + " and the limit is " + max + ". Shorten the properties, or reference a smaller secret."
              + " An administrator can raise trino_catalog_max_bytes.");
    }
  }

  /** How many catalogs a project may have by default. */
  public int maxCatalogsPerProject() {
    return positiveSetting(Settings.HopsworksSettingKeys.TRINO_CATALOG_MAX_PER_PROJECT);
  }

  /** Effective per-project cap: the project's own override (`-1` = unlimited) or the global default. */
  public int maxCatalogsForProject(Project project) {
    Integer projectLimit = project == null ? null : project.getTrinoMaxNumCatalogs();
    // A project override of -1 means no limit, and 0 or more is used as given, so 0 allows no
    // catalogs. Overrides below -1, and a null override, fall back to the global default.
    if (projectLimit != null && projectLimit >= UNLIMITED_PER_PROJECT) {
      return projectLimit == UNLIMITED_PER_PROJECT ? Integer.MAX_VALUE : projectLimit;
    }
    return maxCatalogsPerProject();
  }

  /** How many catalogs there may be in total, never more than 250 whatever the setting says. */
  public int maxCatalogsTotal() {
    // However high the setting is, at most 250 catalogs are allowed in total.
    return Math.min(250, positiveSetting(Settings.HopsworksSettingKeys.TRINO_MAX_CATALOGS));
  }

  /** How large a catalog file may be once its secrets are in. */
  public int maxCatalogBytes() {
    return positiveSetting(Settings.HopsworksSettingKeys.TRINO_CATALOG_MAX_BYTES);
  }

  /**
   * A positive limit from the setting, falling back to the setting's default (at
   * least 1) when the value is not a number or would disable the limit.
   */
  private int positiveSetting(Settings.HopsworksSettingKeys key) {
    Integer value = null;
    try {
      value = settings.getInt(key);
    } catch (IllegalArgumentException e) {
      LOGGER.log(Level.WARNING, "Setting {0} is not a number; using the default {1}.", new Object[]{key.getKey(),
            key.getDefaultValue()});
    }
    // Zero and negative settings are treated like a non-number, so a setting can never turn a
    // limit off.
    if (value != null && value > 0) {
      return value;
    }
    if (value != null) {
      LOGGER.log(Level.WARNING, "Setting {0} is \"{1}\", which would disable the limit; using the default {2}.",
          new Object[]{key.getKey(), value, key.getDefaultValue()});
    }
    try {
      // The default is also clamped to at least 1. If the default does not parse, the limit
      // becomes 1.
      return Math.max(1, Integer.parseInt(key.getDefaultValue().trim()));
    } catch (NumberFormatException e) {
      return 1;
    }
  }

  /** The file name a catalog is stored as. */
  public String fileName(String catalogName) {
    return catalogName + ".properties";
  }

  /** The reverse of {@link #fileName}: recovers the catalog name from a file name. */
  public String catalogName(String fileName) {
    // A name without the suffix is returned as given, so calling this twice on the same string
    // does no harm.
    return fileName.endsWith(".properties")
        ? fileName.substring(0, fileName.length() - ".properties".length())
        : fileName;
  }

  /** Decodes a standard-Base64 string as UTF-8. */
  private String decode(String value) {
    return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
  }
}
