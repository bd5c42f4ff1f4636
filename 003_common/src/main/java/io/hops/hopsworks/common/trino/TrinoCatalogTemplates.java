package io.hops.hopsworks.common.trino;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.featurestore.FeaturestoreController;
import io.hops.hopsworks.common.featurestore.OptionDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.common.featurestore.storageconnectors.bigquery.FeaturestoreBigqueryConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.glue.FeaturestoreGlueConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.jdbc.FeaturestoreJdbcConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.mongodb.FeaturestoreMongoConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.redshift.FeaturestoreRedshiftConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.snowflake.FeaturestoreSnowflakeConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.sql.FeaturestoreSqlConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.unitycatalog.FeaturestoreUnityCatalogConnectorDTO;
import io.hops.hopsworks.common.mountablesecrets.MountableSecretsController;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.MountableSecretException;
import io.hops.hopsworks.exceptions.TrinoRestException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.AuthMethod;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.FeatureStoreUnityCatalogConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a stored data source to a {@link TrinoCatalogTemplate}: the Trino connector type and its connection
 * properties, with credentials left as placeholders.
 *
 * <p>Data source types not handled here, or whose connector the query engine has not installed, are reported as
 * unsupported.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoCatalogTemplates {

  private static final Logger LOGGER = Logger.getLogger(TrinoCatalogTemplates.class.getName());

  /**
   * What a credential property holds when the data source, not the user, supplies its value.
   */
  public static final String CREDENTIAL_PLACEHOLDER = "__FROM_DATA_SOURCE__";

  // Size cap for a credential key file read from the filesystem.
  private static final long MAX_KEY_BYTES = 64L * 1024;
  // Size cap for a wallet read from the filesystem.
  private static final long MAX_WALLET_BYTES = 1024L * 1024;

  // user/username inside a JDBC URL's query string or a ';'-separated parameter list, used when the arguments carry
  // no user. Anchoring to a '?'/'&' or ';' keeps it from matching inside a database name (".../userdb").
  private static final Pattern URL_USER_PARAM = Pattern.compile("(?i)[?&;]user(?:name)?=([^&;]*)");

  // JDBC URL scheme prefix to the Trino connector that serves it.
  private static final Map<String, String> JDBC_SCHEME_CONNECTORS = Map.of(
      "jdbc:postgresql:", "postgresql",
      "jdbc:mysql:", "mysql",
      "jdbc:mariadb:", "mariadb",
      "jdbc:sqlserver:", "sqlserver",
      "jdbc:oracle:", "oracle",
      "jdbc:redshift:", "redshift",
      "jdbc:snowflake:", "snowflake",
      "jdbc:clickhouse:", "clickhouse");

  @EJB
  private FeaturestoreController featurestoreController;
  @EJB
  private FeaturestoreStorageConnectorController storageConnectorController;
  @EJB
  private StorageConnectorUtil storageConnectorUtil;
  @EJB
  private SecretsController secretsController;
  @EJB
  private MountableSecretsController mountableSecretsController;
  @EJB
  private TrinoCatalogDefinitions catalogDefinitions;

  /**
   * A data source: the stored entity and its DTO with secrets materialised.
   */
  private static final class Source {

    private final FeaturestoreConnector entity;
    private final FeaturestoreStorageConnectorDTO dto;

    private Source(FeaturestoreConnector entity, FeaturestoreStorageConnectorDTO dto) {
      this.entity = entity;
      this.dto = dto;
    }
  }

  /** Map a stored data source to its catalog skeleton. */
  public TrinoCatalogTemplate buildTemplate(Project project, Users user, Integer featurestoreId, String dataSourceName)
      throws FeaturestoreException {
    Source source = getSource(project, user, featurestoreId, dataSourceName);
    return map(project, featurestoreId, source.dto);
  }

  /**
   * Resolve the credential placeholders in the properties the user submitted against the named data source, writing
   * each secret into the secret store and swapping the placeholder for its {@code ${HOPSWORKS_SECRET:...}}
   * reference. Server-side: the plaintext never reaches the client. A key not marked as a placeholder is left as
   * submitted, so a hand-written literal still works.
   */
  public Map<String, String> resolveCredentials(Project project, Users user, Integer featurestoreId,
      String dataSourceName, String connectorType, Map<String, String> properties)
      throws FeaturestoreException, TrinoRestException {
    // The submitted map is copied, so the caller's map is never modified. A null map is treated as
    // empty, in which case every credential key is left unresolved.
    Map<String, String> resolved = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
    Source source = getSource(project, user, featurestoreId, dataSourceName);
    TrinoCatalogTemplate template = map(project, featurestoreId, source.dto);
    if (!template.isSupported()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.DATASOURCE_NOT_MAPPABLE, Level.FINE,
          template.getReason());
    }
    // This check runs after the supported check, so an unmappable source reports its own reason
    // first.
    if (!template.getConnectorType().equals(connectorType)) {
      // The placeholder names a credential from this source's mapping; attaching it to a different connector type
      // would write the wrong credential under the wrong key.
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.DATASOURCE_NOT_MAPPABLE, Level.FINE,
          "Data source \"" + dataSourceName + "\" maps to the " + template.getConnectorType() + " connector, not "
              + connectorType + ", so its credential cannot be attached here. Supply the credential in the property "
              + "itself for a hand-written catalog.");
    }
    for (String key : template.getCredentialKeys()) {
      String submitted = resolved.get(key);
      String secretName = secretName(featurestoreId, source.dto.getId(), key);
      // The placeholder and this source's own secret reference are both resolved. Resolving the
      // reference again rewrites the secret from the source's current value, so re-saving an
      // already-resolved catalog picks up a changed password on the data source.
      if (credentialReference(secretName).equals(submitted) || CREDENTIAL_PLACEHOLDER.equals(submitted)) {
        // Only the placeholder or this source's own secret reference is resolved; anything else stays as submitted.
        String plaintext = credentialValue(project, user, source, key);
        // An empty stored value is rejected rather than written, so no catalog ends up referencing
        // an empty secret.
        if (Strings.isNullOrEmpty(plaintext)) {
          throw new TrinoRestException(RESTCodes.TrinoErrorCode.DATASOURCE_NOT_MAPPABLE, Level.FINE,
              "Data source \"" + dataSourceName + "\" has no stored value for \"" + key + "\"; "
                  + "supply it in the property or on the data source.");
        }
        materialiseSecret(user, project, secretName, plaintext);
        // The map now holds only the reference. The plaintext goes no further than the secret
        // store.
        resolved.put(key, credentialReference(secretName));
      }
    }
    // This runs after the credential loop, so a password failure stops the request before any
    // wallet bundle is built.
    materialiseWalletBundleIfReferenced(project, user, source, template, resolved);
    return resolved;
  }

  /**
   * Build the mountable secret a wallet-authenticated catalog reads its wallet from, if the resolved properties
   * reference it and this project does not already hold it. It is built from the data source's stored wallet.
   */
  private void materialiseWalletBundleIfReferenced(Project project, Users user, Source source,
      TrinoCatalogTemplate template, Map<String, String> resolved)
      throws FeaturestoreException, TrinoRestException {
    String bundle = template.getWalletBundle();
    if (bundle == null) {
      return;
    }
    String reference = mountReference(bundle);
    // This is a substring test because the mount reference sits inside a longer value, such as the
    // TNS_ADMIN parameter of the connection URL, not as a whole value. When no value references
    // the bundle, for example because the user rewrote the URL, no bundle is built.
    boolean referenced = resolved.values().stream().anyMatch(v -> v != null && v.contains(reference));
    if (!referenced) {
      return;
    }
    try {
      // The bundle is matched by name only. While a bundle of that name exists, it is never
      // rebuilt, so a wallet re-uploaded on the data source is not copied into it.
      for (MountableSecretsController.Bundle existing : mountableSecretsController.listBundles(project)) {
        if (bundle.equals(existing.getName())) {
          // Already built.
          return;
        }
      }
    } catch (MountableSecretException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_SECRET_ERROR, Level.WARNING,
          "Could not read this project's mountable secrets, so the catalog's credential files could not be prepared.",
          e.getMessage(), e);
    }
    String walletPath = walletPathOf(source);
    if (Strings.isNullOrEmpty(walletPath)) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.DATASOURCE_NOT_MAPPABLE, Level.FINE,
          "This data source no longer has a wallet, so the catalog's credential files cannot be built. Re-upload the "
              + "wallet on the data source, or point TNS_ADMIN at a mountable secret.");
    }
    // Bounded read.
    byte[] wallet = storageConnectorUtil.readHdfsFileBytes(project, user, walletPath, MAX_WALLET_BYTES);
    // The wallet bytes are passed to the bundle as an archive stream. The null argument is passed
    // as it stands.
    try (InputStream archive = new ByteArrayInputStream(wallet)) {
      mountableSecretsController.createBundle(project, bundle, null, archive);
      LOGGER.log(Level.INFO, "Built mountable secret {0} from the wallet of data source {1}",
          new Object[]{bundle, source.dto.getName()});
    } catch (MountableSecretException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_SECRET_ERROR, Level.WARNING,
          "Could not build the catalog's credential files from the data source's wallet.",
          e.getMessage(), e);
    } catch (IOException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_SECRET_ERROR, Level.WARNING,
          "Could not read the data source's wallet.", e.getMessage(), e);
    }
  }

  /** The wallet path of a SQL data source, or null. */
  private String walletPathOf(Source source) {
    return source.dto instanceof FeaturestoreSqlConnectorDTO
        ? ((FeaturestoreSqlConnectorDTO) source.dto).getWalletPath()
        : null;
  }

  private void materialiseSecret(Users user, Project project, String secretName, String plaintext)
      throws TrinoRestException {
    try {
      secretsController.addOrUpdate(user, secretName, plaintext, VisibilityType.PRIVATE, project.getId());
    } catch (UserException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_SECRET_ERROR, Level.WARNING,
          "Could not store the data source credential as a secret.", e.getMessage(), e);
    }
  }

  private Source getSource(Project project, Users user, Integer featurestoreId, String dataSourceName)
      throws FeaturestoreException {
    Featurestore featurestore = featurestoreController.getFeaturestoreForProjectWithId(project, true, featurestoreId);
    FeaturestoreConnector connector = storageConnectorController.getConnectorWithName(user, project, featurestore,
        dataSourceName);
    return new Source(connector, storageConnectorController.convertToConnectorDTO(user, project, connector));
  }

  private TrinoCatalogTemplate map(Project project, Integer featurestoreId, FeaturestoreStorageConnectorDTO dto) {
    TrinoCatalogTemplate template = mapType(project, featurestoreId, dto);
    if (!template.isSupported()) {
      return template;
    }
    // The connector must be one this engine actually has installed.
    if (!catalogDefinitions.availableConnectors().contains(template.getConnectorType())) {
      return TrinoCatalogTemplate.unsupported(template.getSuggestedName(),
          "The query engine has no \"" + template.getConnectorType() + "\" connector installed.");
    }
    // Render each credential placeholder as `${HOPSWORKS_SECRET:trino_catalog_<fs>_<conn>_<key>}` so the client
    // submits the reference verbatim.
    Map<String, String> props = new LinkedHashMap<>(template.getProperties());
    for (String key : template.getCredentialKeys()) {
      // Only keys that still hold the placeholder are rewritten. A credential key with a literal
      // value, and every non-credential property, passes through unchanged.
      if (CREDENTIAL_PLACEHOLDER.equals(props.get(key))) {
        props.put(key, credentialReference(secretName(featurestoreId, dto.getId(), key)));
      }
    }
    // supportedWithWallet is used for every type, and the wallet bundle stays null for types that
    // never set one.
    return TrinoCatalogTemplate.supportedWithWallet(template.getSuggestedName(), template.getConnectorType(), props,
        template.getCredentialKeys(), template.getWalletBundle());
  }

  private TrinoCatalogTemplate mapType(Project project, Integer featurestoreId, FeaturestoreStorageConnectorDTO dto) {
    String suggestedName = suggestedName(project, dto.getName());
    if (dto instanceof FeaturestoreSqlConnectorDTO) {
      return mapSql(suggestedName, featurestoreId, (FeaturestoreSqlConnectorDTO) dto);
    } else if (dto instanceof FeaturestoreJdbcConnectorDTO) {
      return mapJdbc(suggestedName, (FeaturestoreJdbcConnectorDTO) dto);
    } else if (dto instanceof FeaturestoreRedshiftConnectorDTO) {
      return mapRedshift(suggestedName, (FeaturestoreRedshiftConnectorDTO) dto);
    } else if (dto instanceof FeaturestoreSnowflakeConnectorDTO) {
      return mapSnowflake(suggestedName, (FeaturestoreSnowflakeConnectorDTO) dto);
    } else if (dto instanceof FeaturestoreMongoConnectorDTO) {
      return mapMongo(suggestedName, (FeaturestoreMongoConnectorDTO) dto);
    } else if (dto instanceof FeaturestoreBigqueryConnectorDTO) {
      return mapBigquery(suggestedName, (FeaturestoreBigqueryConnectorDTO) dto);
    } else if (dto instanceof FeaturestoreGlueConnectorDTO) {
      return mapGlue(suggestedName, (FeaturestoreGlueConnectorDTO) dto);
    } else if (dto instanceof FeaturestoreUnityCatalogConnectorDTO) {
      return mapUnityCatalog(suggestedName, (FeaturestoreUnityCatalogConnectorDTO) dto);
    }
    return TrinoCatalogTemplate.unsupported(suggestedName, "Data source type \"" + dto.getStorageConnectorType()
        + "\" cannot yet be mapped to a Trino catalog.");
  }

  private TrinoCatalogTemplate mapSql(String suggestedName, Integer featurestoreId,
      FeaturestoreSqlConnectorDTO dto) {
    // A null database type becomes "" and so falls to the default branch as unsupported. It is
    // upper-cased so "postgresql" and "PostgreSQL" match alike.
    String dbType = dto.getDatabaseType() == null ? "" : dto.getDatabaseType().toUpperCase(Locale.ROOT);
    // A data source with a wallet is mapped as a wallet-authenticated Oracle catalog.
    if (!Strings.isNullOrEmpty(dto.getWalletPath())) {
      return mapOracleWallet(suggestedName, featurestoreId, dto);
    }
    // A JDBC catalog needs host, port and database for its connection URL.
    if (Strings.isNullOrEmpty(dto.getHost()) || dto.getPort() == null || Strings.isNullOrEmpty(dto.getDatabase())) {
      return TrinoCatalogTemplate.unsupported(suggestedName,
          "This SQL data source is missing a host, port or database, which a Trino catalog needs.");
    }
    String host = dto.getHost();
    int port = dto.getPort();
    String db = dto.getDatabase();
    String connector;
    String connectionUrl;
    switch (dbType) {
      case "MYSQL":
        connector = "mysql";
        // The MySQL URL stops at host and port. The database field is required above but not
        // placed in this URL.
        connectionUrl = "jdbc:mysql://" + host + ":" + port;
        break;
      case "POSTGRESQL":
        connector = "postgresql";
        connectionUrl = "jdbc:postgresql://" + host + ":" + port + "/" + db;
        break;
      case "ORACLE":
        connector = "oracle";
        connectionUrl = "jdbc:oracle:thin:@//" + host + ":" + port + "/" + db;
        break;
      case "TERADATA":
        connector = "teradata";
        connectionUrl = "jdbc:teradata://" + host + "/DATABASE=" + db + ",DBS_PORT=" + port
            + teradataUrlArguments(dto.getArguments());
        break;
      case "CLICKHOUSE":
        connector = "clickhouse";
        connectionUrl = "jdbc:clickhouse://" + host + ":" + port + "/"
            + (StorageConnectorUtil.hasSslArgument(dto.getArguments()) ? "?ssl=true&compress=0" : "");
        break;
      default:
        return TrinoCatalogTemplate.unsupported(suggestedName,
            "SQL database type \"" + dbType + "\" has no Trino connector.");
    }
    Map<String, String> props = new LinkedHashMap<>();
    props.put("connection-url", connectionUrl);
    putIfPresent(props, "connection-user", dto.getUser());
    // The password is always a credential key here, even when the source stores none. Resolution
    // then fails with "no stored value" unless the user replaces the placeholder.
    props.put("connection-password", CREDENTIAL_PLACEHOLDER);
    if ("clickhouse".equals(connector)) {
      // Surface ClickHouse String columns as varchar.
      props.put("clickhouse.map-string-as-varchar", "true");
    }
    return TrinoCatalogTemplate.supported(suggestedName, connector, props, Set.of("connection-password"));
  }

  /**
   * Argument names the Teradata URL takes from the structured fields or from separate properties, so they are not
   * copied from the user's arguments.
   */
  private static final Set<String> TERADATA_URL_RESERVED =
      Set.of("DATABASE", "DBS_PORT", "USER", "PASSWORD");

  /**
   * The user's Teradata arguments as {@code ,name=value} pairs for the connection URL. Reserved names are skipped, and
   * a name or value containing ',' or '=' is dropped rather than risk corrupting the URL.
   */
  private String teradataUrlArguments(List<OptionDTO> arguments) {
    if (arguments == null) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    for (OptionDTO argument : arguments) {
      if (argument == null || Strings.isNullOrEmpty(argument.getName())) {
        continue;
      }
      // Names are trimmed, and reserved names are matched case-insensitively, so " user" and
      // "Password" are skipped too.
      String name = argument.getName().trim();
      if (name.isEmpty() || TERADATA_URL_RESERVED.contains(name.toUpperCase(Locale.ROOT))) {
        continue;
      }
      // A null value becomes "", giving ",NAME=".
      String value = argument.getValue() == null ? "" : argument.getValue();
      if (name.indexOf(',') >= 0 || name.indexOf('=') >= 0
          || value.indexOf(',') >= 0 || value.indexOf('=') >= 0) {
        continue;
      }
      builder.append(',').append(name).append('=').append(value);
    }
    return builder.toString();
  }

  /**
   * An Oracle data source that authenticates with a wallet.
   *
   * <p>The wallet is delivered as a mountable secret bundle, and the connection URL points {@code TNS_ADMIN} at its
   * mount.
   */
  private TrinoCatalogTemplate mapOracleWallet(String suggestedName, Integer featurestoreId,
      FeaturestoreSqlConnectorDTO dto) {
    String dbType = dto.getDatabaseType() == null ? "" : dto.getDatabaseType().toUpperCase(Locale.ROOT);
    if (!"ORACLE".equals(dbType)) {
      return TrinoCatalogTemplate.unsupported(suggestedName,
          "Only the Oracle data source uses a wallet, and this one is \"" + dbType + "\".");
    }
    if (!mountableSecretsController.isEnabled()) {
      return TrinoCatalogTemplate.unsupported(suggestedName,
          "This Oracle data source authenticates with a wallet, and the Trino pods on this cluster do not mount the "
              + "credential-file store that would deliver it. An administrator enables it in the chart; until then "
              + "use a host, port and password data source.");
    }
    if (Strings.isNullOrEmpty(dto.getDatabase())) {
      // The database or TNS alias is the address in the connection URL.
      return TrinoCatalogTemplate.unsupported(suggestedName,
          "This Oracle data source has a wallet but no database or TNS alias, which the connection URL needs. Set "
              + "one on the data source.");
    }
    String bundle = walletBundleName(featurestoreId, dto.getId());
    String mountReference = mountReference(bundle);
    // With host and port, the URL is host based, e.g.
    // "jdbc:oracle:thin:@//db:1521/ORCL?TNS_ADMIN=${HOPSWORKS_MOUNT:trino_3_17_wallet}". Without
    // them, the database field is used as a TNS alias, e.g.
    // "jdbc:oracle:thin:@orcl_high?TNS_ADMIN=...". A host without a port also takes the alias
    // form.
    boolean direct = !Strings.isNullOrEmpty(dto.getHost()) && dto.getPort() != null;
    String connectionUrl = direct
        ? "jdbc:oracle:thin:@//" + dto.getHost() + ":" + dto.getPort() + "/" + dto.getDatabase()
            + "?TNS_ADMIN=" + mountReference
        : "jdbc:oracle:thin:@" + dto.getDatabase() + "?TNS_ADMIN=" + mountReference;
    Map<String, String> props = new LinkedHashMap<>();
    props.put("connection-url", connectionUrl);
    putIfPresent(props, "connection-user", dto.getUser());
    // A password is only added when the data source has one.
    Set<String> credentialKeys = Set.of();
    if (!Strings.isNullOrEmpty(dto.getPassword())) {
      props.put("connection-password", CREDENTIAL_PLACEHOLDER);
      credentialKeys = Set.of("connection-password");
    }
    return TrinoCatalogTemplate.supportedWithWallet(suggestedName, "oracle", props, credentialKeys, bundle);
  }

  private TrinoCatalogTemplate mapJdbc(String suggestedName, FeaturestoreJdbcConnectorDTO dto) {
    String url = dto.getConnectionString();
    if (Strings.isNullOrEmpty(url)) {
      return TrinoCatalogTemplate.unsupported(suggestedName, "This JDBC data source has no connection string.");
    }
    String connector = null;
    // The scheme is matched case-insensitively. Map.of has no iteration order, but no scheme
    // prefix in the table is a prefix of another, so at most one entry matches.
    String lower = url.toLowerCase(Locale.ROOT);
    for (Map.Entry<String, String> e : JDBC_SCHEME_CONNECTORS.entrySet()) {
      if (lower.startsWith(e.getKey())) {
        connector = e.getValue();
        break;
      }
    }
    if (connector == null) {
      return TrinoCatalogTemplate.unsupported(suggestedName, "No Trino connector is installed for this JDBC URL "
          + "scheme.");
    }
    Map<String, String> props = new LinkedHashMap<>();
    // Passwords are stripped from the URL; the password goes in its own credential property.
    props.put("connection-url", TrinoUrlParameters.stripPasswords(url));
    String user = optionValue(dto.getArguments(), "user", "username");
    if (user == null) {
      // user/username is often a URL parameter (Postgres ?user=, MySQL ;user=) rather than an Arguments option.
      user = urlParam(url, URL_USER_PARAM);
    }
    putIfPresent(props, "connection-user", user);
    props.put("connection-password", CREDENTIAL_PLACEHOLDER);
    return TrinoCatalogTemplate.supported(suggestedName, connector, props, Set.of("connection-password"));
  }

  private TrinoCatalogTemplate mapRedshift(String suggestedName, FeaturestoreRedshiftConnectorDTO dto) {
    if (Strings.isNullOrEmpty(dto.getDatabaseEndpoint()) || dto.getDatabasePort() == null
        || Strings.isNullOrEmpty(dto.getDatabaseName())) {
      return TrinoCatalogTemplate.unsupported(suggestedName,
          "This Redshift data source is missing an endpoint, port or database name.");
    }
    Map<String, String> props = new LinkedHashMap<>();
    props.put("connection-url", "jdbc:redshift://" + dto.getDatabaseEndpoint() + ":" + dto.getDatabasePort() + "/"
        + dto.getDatabaseName());
    putIfPresent(props, "connection-user", dto.getDatabaseUserName());
    props.put("connection-password", CREDENTIAL_PLACEHOLDER);
    return TrinoCatalogTemplate.supported(suggestedName, "redshift", props, Set.of("connection-password"));
  }

  private TrinoCatalogTemplate mapSnowflake(String suggestedName, FeaturestoreSnowflakeConnectorDTO dto) {
    if (Strings.isNullOrEmpty(dto.getUrl())) {
      return TrinoCatalogTemplate.unsupported(suggestedName, "This Snowflake data source has no URL.");
    }
    // Only password authentication is mapped.
    if (Strings.isNullOrEmpty(dto.getPassword())) {
      return TrinoCatalogTemplate.unsupported(suggestedName, "Only password-authenticated Snowflake data sources can"
          + " be mapped to a Trino catalog.");
    }
    Map<String, String> props = new LinkedHashMap<>();
    String url = dto.getUrl();
    if (url.startsWith("https://")) {
      url = "jdbc:snowflake://" + url.substring("https://".length());
    } else if (!url.startsWith("jdbc:snowflake://")) {
      url = "jdbc:snowflake://" + url;
    }
    props.put("connection-url", url);
    putIfPresent(props, "connection-user", dto.getUser());
    putIfPresent(props, "snowflake.database", dto.getDatabase());
    putIfPresent(props, "snowflake.role", dto.getRole());
    putIfPresent(props, "snowflake.warehouse", dto.getWarehouse());
    props.put("connection-password", CREDENTIAL_PLACEHOLDER);
    return TrinoCatalogTemplate.supported(suggestedName, "snowflake", props, Set.of("connection-password"));
  }

  private TrinoCatalogTemplate mapMongo(String suggestedName, FeaturestoreMongoConnectorDTO dto) {
    if (Strings.isNullOrEmpty(dto.getConnectionString())) {
      return TrinoCatalogTemplate.unsupported(suggestedName, "This MongoDB data source has no connection string.");
    }
    Map<String, String> props = new LinkedHashMap<>();
    // The connection URL carries the credentials, so the whole URL is the credential.
    props.put("mongodb.connection-url", CREDENTIAL_PLACEHOLDER);
    return TrinoCatalogTemplate.supported(suggestedName, "mongodb", props, Set.of("mongodb.connection-url"));
  }

  private TrinoCatalogTemplate mapBigquery(String suggestedName, FeaturestoreBigqueryConnectorDTO dto) {
    if (Strings.isNullOrEmpty(dto.getParentProject())) {
      return TrinoCatalogTemplate.unsupported(suggestedName, "This BigQuery data source has no parent project.");
    }
    if (Strings.isNullOrEmpty(dto.getKeyPath())) {
      return TrinoCatalogTemplate.unsupported(suggestedName,
          "This BigQuery data source has no key file, which the Trino connector needs.");
    }
    Map<String, String> props = new LinkedHashMap<>();
    props.put("bigquery.project-id", dto.getParentProject());
    // The key file's content, base64-encoded.
    props.put("bigquery.credentials-key", CREDENTIAL_PLACEHOLDER);
    return TrinoCatalogTemplate.supported(suggestedName, "bigquery", props, Set.of("bigquery.credentials-key"));
  }

  private TrinoCatalogTemplate mapGlue(String suggestedName, FeaturestoreGlueConnectorDTO dto) {
    if (Strings.isNullOrEmpty(dto.getRegion())) {
      return TrinoCatalogTemplate.unsupported(suggestedName, "This Glue data source has no AWS region.");
    }
    Map<String, String> props = new LinkedHashMap<>();
    props.put("hive.metastore", "glue");
    props.put("hive.metastore.glue.region", dto.getRegion());
    putIfPresent(props, "hive.metastore.glue.catalogid", dto.getCatalogId());
    // Table data lives in S3: enable the native S3 filesystem with the same region and credentials.
    props.put("fs.native-s3.enabled", "true");
    props.put("s3.region", dto.getRegion());
    // Access keys take precedence over an IAM role when both are set. The same secret key is
    // resolved twice, once for each of its two properties.
    if (!Strings.isNullOrEmpty(dto.getAccessKey())) {
      props.put("hive.metastore.glue.aws-access-key", dto.getAccessKey());
      props.put("s3.aws-access-key", dto.getAccessKey());
      props.put("hive.metastore.glue.aws-secret-key", CREDENTIAL_PLACEHOLDER);
      props.put("s3.aws-secret-key", CREDENTIAL_PLACEHOLDER);
      return TrinoCatalogTemplate.supported(suggestedName, "hive", props,
          Set.of("hive.metastore.glue.aws-secret-key", "s3.aws-secret-key"));
    } else if (!Strings.isNullOrEmpty(dto.getIamRole())) {
      // IAM role authentication: no credential keys.
      props.put("hive.metastore.glue.iam-role", dto.getIamRole());
      return TrinoCatalogTemplate.supported(suggestedName, "hive", props, Set.of());
    }
    return TrinoCatalogTemplate.unsupported(suggestedName,
        "This Glue data source has neither AWS access keys nor an IAM role.");
  }

  private TrinoCatalogTemplate mapUnityCatalog(String suggestedName, FeaturestoreUnityCatalogConnectorDTO dto) {
    if (Strings.isNullOrEmpty(dto.getWorkspaceUrl())) {
      return TrinoCatalogTemplate.unsupported(suggestedName, "This Unity Catalog data source has no workspace URL.");
    }
    // The default catalog serves as the Iceberg REST catalog's warehouse.
    if (Strings.isNullOrEmpty(dto.getDefaultCatalog())) {
      return TrinoCatalogTemplate.unsupported(suggestedName, "This Unity Catalog data source has no default catalog,"
          + " which the Iceberg REST catalog needs as its warehouse.");
    }
    String base = dto.getWorkspaceUrl();
    while (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    Map<String, String> props = new LinkedHashMap<>();
    props.put("iceberg.catalog.type", "rest");
    props.put("iceberg.rest-catalog.uri", base + "/api/2.1/unity-catalog/iceberg");
    props.put("iceberg.rest-catalog.warehouse", dto.getDefaultCatalog());
    // The catalog is read-only.
    props.put("iceberg.security", "read_only");
    // OAuth M2M authenticates with the client credential; the other auth methods with a token.
    props.put("iceberg.rest-catalog.security", "OAUTH2");
    // Any auth method other than OAUTH_M2M, including a null one, uses the token property.
    String credentialKey = dto.getAuthMethod() == AuthMethod.OAUTH_M2M
        ? "iceberg.rest-catalog.oauth2.credential"
        : "iceberg.rest-catalog.oauth2.token";
    props.put(credentialKey, CREDENTIAL_PLACEHOLDER);
    return TrinoCatalogTemplate.supported(suggestedName, "iceberg", props, Set.of(credentialKey));
  }

  /** The data source's plaintext value for a credential property, or null if it has none. */
  private String credentialValue(Project project, Users user, Source source, String credentialKey) throws
      FeaturestoreException {
    FeaturestoreStorageConnectorDTO dto = source.dto;
    if (dto instanceof FeaturestoreSqlConnectorDTO) {
      return ((FeaturestoreSqlConnectorDTO) dto).getPassword();
    } else if (dto instanceof FeaturestoreJdbcConnectorDTO) {
      FeaturestoreJdbcConnectorDTO jdbc = (FeaturestoreJdbcConnectorDTO) dto;
      // The password argument first; the connection string is the fallback.
      String password = optionValue(jdbc.getArguments(), "password");
      // A non-empty "password" argument wins. Otherwise the first password in the connection
      // string is used, which may be null.
      return password != null ? password : TrinoUrlParameters.firstPassword(jdbc.getConnectionString());
    } else if (dto instanceof FeaturestoreRedshiftConnectorDTO) {
      return ((FeaturestoreRedshiftConnectorDTO) dto).getDatabasePassword();
    } else if (dto instanceof FeaturestoreSnowflakeConnectorDTO) {
      return ((FeaturestoreSnowflakeConnectorDTO) dto).getPassword();
    } else if (dto instanceof FeaturestoreMongoConnectorDTO) {
      return mongoUrlWithCredentials((FeaturestoreMongoConnectorDTO) dto);
    } else if (dto instanceof FeaturestoreBigqueryConnectorDTO) {
      // The key file is a filesystem path; read it and hand it to Trino base64-encoded. Bounded read.
      String key = storageConnectorUtil.readHdfsFile(project, user,
          ((FeaturestoreBigqueryConnectorDTO) dto).getKeyPath(), MAX_KEY_BYTES);
      return Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
    } else if (dto instanceof FeaturestoreGlueConnectorDTO) {
      return ((FeaturestoreGlueConnectorDTO) dto).getSecretKey();
    } else if (source.entity.getUnityCatalogConnector() != null) {
      return unityCredential(source.entity.getUnityCatalogConnector(), credentialKey);
    }
    return null;
  }

  /** A Unity Catalog data source's credential: {@code client_id:client_secret} for the OAuth2 credential key, the
   *  stored token otherwise. */
  private String unityCredential(FeatureStoreUnityCatalogConnector uc, String credentialKey)
      throws FeaturestoreException {
    if ("iceberg.rest-catalog.oauth2.credential".equals(credentialKey)) {
      // Both id and secret are needed; with either missing there is no credential.
      String clientSecret = storageConnectorUtil.getSecret(uc.getClientSecret(), String.class);
      // The secret is fetched before the client id is checked, so a failing secret lookup throws
      // even when the client id is empty.
      if (Strings.isNullOrEmpty(uc.getClientId()) || Strings.isNullOrEmpty(clientSecret)) {
        return null;
      }
      // Example: client id "abc" with secret "s3" gives "abc:s3".
      return uc.getClientId() + ":" + clientSecret;
    }
    return storageConnectorUtil.getSecret(uc.getTokenSecret(), String.class);
  }

  /**
   * The Mongo connection string with the data source's user and password percent-encoded into the userinfo, unless
   * the string already carries a userinfo or there is no user.
   */
  private String mongoUrlWithCredentials(FeaturestoreMongoConnectorDTO dto) {
    String url = dto.getConnectionString();
    // Any "@" in the string counts as existing userinfo and leaves the string as stored, even an
    // "@" in a query parameter. A string without "://" is also returned unchanged.
    if (Strings.isNullOrEmpty(dto.getUser()) || url.contains("@")) {
      return url;
    }
    int schemeEnd = url.indexOf("://");
    if (schemeEnd < 0) {
      return url;
    }
    String userinfo = uriEncode(dto.getUser()) + (Strings.isNullOrEmpty(dto.getPassword()) ? "" :
        ":" + uriEncode(dto.getPassword()));
    return url.substring(0, schemeEnd + 3) + userinfo + "@" + url.substring(schemeEnd + 3);
  }

  /** The first non-empty value captured by the pattern in the URL, or null. */
  private String urlParam(String url, Pattern param) {
    if (url == null) {
      return null;
    }
    Matcher m = param.matcher(url);
    // Only the first match is looked at. If its capture is empty, the result is null even when a
    // later match has a value.
    return m.find() && !m.group(1).isEmpty() ? m.group(1) : null;
  }

  /** The first non-empty Arguments value among the given option names (case-insensitive), or null. */
  private String optionValue(List<OptionDTO> options, String... names) {
    if (options == null) {
      return null;
    }
    // The outer loop runs over names, so "user" wins over "username" regardless of where they
    // appear in the list. An option with an empty value is skipped.
    for (String name : names) {
      for (OptionDTO option : options) {
        if (name.equalsIgnoreCase(option.getName()) && !Strings.isNullOrEmpty(option.getValue())) {
          return option.getValue();
        }
      }
    }
    return null;
  }

  /** UTF-8 percent-encode each byte outside the RFC 3986 unreserved and sub-delim characters. */
  private String uriEncode(String s) {
    StringBuilder out = new StringBuilder(s.length());
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      // Masking with 0xff makes each UTF-8 byte 0 to 255. Every byte of a multi-byte character is
      // 0x80 or above and is therefore always escaped, e.g. "é" becomes "%C3%A9".
      char c = (char) (b & 0xff);
      // ':' '/' '@' '?' '#' '%' and space are escaped, so a password cannot end the userinfo
      // early. Sub-delims such as '&' and ';' are kept.
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
          || "-._~!$&'()*+,;=".indexOf(c) >= 0) {
        out.append(c);
      } else {
        out.append('%').append(String.format("%02X", b & 0xff));
      }
    }
    return out.toString();
  }

  private void putIfPresent(Map<String, String> props, String key, String value) {
    if (!Strings.isNullOrEmpty(value)) {
      props.put(key, value);
    }
  }

  /** The lowercased project name, "__", then the data source name reduced to [a-z0-9_], starting with a letter and
   * at most 63 characters. */
  String suggestedName(Project project, String dataSourceName) {
    String suffix = dataSourceName == null ? "" : dataSourceName.toLowerCase(Locale.ROOT)
        .replaceAll("[^a-z0-9_]", "_");
    // A suffix that is empty or starts with a non-letter gets "ds_", e.g. "9 Sales" becomes
    // "ds_9_sales".
    if (suffix.isEmpty() || suffix.charAt(0) < 'a' || suffix.charAt(0) > 'z') {
      suffix = "ds_" + suffix;
    }
    // Only the suffix is capped at 63 characters. The project name is not shortened, so the full
    // name can exceed 63.
    if (suffix.length() > 63) {
      suffix = suffix.substring(0, 63);
    }
    return project.getName().toLowerCase(Locale.ROOT) + "__" + suffix;
  }

  private String mountReference(String bundle) {
    return "${HOPSWORKS_MOUNT:" + bundle + "}";
  }

  /**
   * The wallet bundle's name is derived from the feature store and the data source, so every save of the same
   * catalog reuses the same bundle.
   */
  private String walletBundleName(Integer featurestoreId, Integer connectorId) {
    // Example: feature store 3 and data source 17 give "trino_3_17_wallet".
    return "trino_" + featurestoreId + "_" + connectorId + "_wallet";
  }

  private String credentialReference(String secretName) {
    return "${HOPSWORKS_SECRET:" + secretName + "}";
  }

  // Name the secret after its data source so re-saving a catalog overwrites the same key.
  private String secretName(Integer featurestoreId, Integer connectorId, String credentialKey) {
    // Example: feature store 3, data source 17 and key "connection-password" give
    // "trino_catalog_3_17_connection_password". Keys differing only in characters outside
    // [a-z0-9_] map to the same secret.
    String key = credentialKey.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    return "trino_catalog_" + featurestoreId + "_" + connectorId + "_" + key;
  }
}
