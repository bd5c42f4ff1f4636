/*
 * Builds the dlt source credentials for an Oracle SQL connector and reads the connector's wallet
 * archive from the distributed file system. generateSecretsConfig starts from a builder that holds
 * the driver, user, port, database and an optional host. It then adds a password from the
 * connector's secret. When a wallet path is set, it points the credentials at a fixed wallet
 * location instead of the stored path and adds an optional wallet password. getWalletFile
 * separately returns the wallet's bytes, read as the file-system user mapped from the project and
 * user. The misc section is always null, and the secrets TOML comes from the base class's shared
 * SQL renderer.
 */
package io.hops.hopsworks.jobs.dlt;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.jobs.dlt.config.ConfigFile;
import io.hops.hopsworks.jobs.dlt.config.DltSourceConfigMisc;
import io.hops.hopsworks.jobs.dlt.config.DltSourceCredentialsConfig;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.sql.FeatureStoreSqlConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import org.apache.hadoop.fs.Path;

/**
 * Stateless bean whose methods run outside any container transaction, since NOT_SUPPORTED suspends
 * a caller's transaction for the length of each call.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class OracleConfigController extends DltConfigsGenerator {

  public static final String ORACLE_DRIVER_NAME = "oracle+oracledb";
  /**
   * File name that getMountedWalletPath joins to the fixed wallet directory.
   */
  public static final String ORACLE_WALLET_FILE = "wallet.zip";

  @EJB
  private StorageConnectorUtil storageConnectorUtil;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private HdfsUsersController hdfsUsersController;

  public OracleConfigController() {
  }

  /**
   * Sets only the secret helper and leaves dfs and hdfsUsersController unset, so only the
   * credential methods work on an instance made this way.
   */
  public OracleConfigController(StorageConnectorUtil storageConnectorUtil) {
    this.storageConnectorUtil = storageConnectorUtil;
  }

  @Override
  public DltSourceCredentialsConfig generateSecretsConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource) throws FeaturestoreException {

    FeatureStoreSqlConnector sqlConnector = featurestoreConnector.getSqlConnector();
    if (sqlConnector == null) {
      throw new IllegalArgumentException("Featuregroup's featurestore connector is not configured.");
    }

    DltSourceCredentialsConfig.Builder builder = baseConfig(sqlConnector);

    // Authentication rules: a secret gives a password, a wallet path alone is also accepted, and a
    // connector with neither fails. An empty wallet path counts as absent, because isNullOrEmpty
    // treats it like null.
    if (sqlConnector.getSecret() != null) {
      builder.withPassword(storageConnectorUtil.getSecret(sqlConnector.getSecret(), String.class));
    } else if (Strings.isNullOrEmpty(sqlConnector.getWalletPath())) {
      throw new UnsupportedOperationException("Oracle connector authentication method is not supported.");
    }

    // Checked apart from the password branch, so a connector with both a secret and a wallet gets
    // both; the builder receives the mounted path, not the stored walletPath.
    if (!Strings.isNullOrEmpty(sqlConnector.getWalletPath())) {
      builder.withWalletPath(getMountedWalletPath());
      if (sqlConnector.getWalletPwdSecret() != null) {
        builder.withWalletPassword(storageConnectorUtil.getSecret(sqlConnector.getWalletPwdSecret(), String.class));
      }
    }
    return builder.build();
  }

  /**
   * Reads the whole file at walletPath into memory as the file-system user mapped from project and
   * user, and releases the client in finally, on success and on failure.
   */
  public byte[] getWalletFile(Project project, Users user, String walletPath) throws FeaturestoreException {
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(hdfsUsersController.getHdfsUserName(project, user));
      Path path = new Path(walletPath);
      // A missing file raises the same error code as a read failure, but with a message that names
      // the absent path.
      if (!udfso.exists(path)) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_GET_ERROR, Level.FINE,
            "Oracle wallet not found at: " + walletPath);
      }
      try (InputStream in = udfso.open(walletPath);
           ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
        // Copies in 8192-byte chunks until read signals end of stream; a 20000-byte wallet needs
        // at least three reads, for example 8192, 8192 and 3616 bytes.
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
          buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
      }
    } catch (IOException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_GET_ERROR, Level.FINE,
          "Could not read Oracle wallet at: " + walletPath, e.getMessage(), e);
    } finally {
      // Runs on every exit, including the not-found and wrapped-error paths.
      dfs.closeDfsClient(udfso);
    }
  }

  @Override
  public DltSourceConfigMisc generateMiscSourceConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource, ConfigFile configFile) {
    // Oracle does not emit a misc section.
    return null;
  }

  @Override
  public String getSourceSecretsToml(FeaturestoreConnector connector, DltSourceCredentialsConfig sourceConfig,
      DltSourceConfigMisc miscConfig) throws IOException {
    // Delegates to the base class's SQL renderer; the connector argument is not used.
    return getSqlSourceSecretsToml(sourceConfig, miscConfig);
  }

  /**
   * Package-private fixed path made from the directory and ORACLE_WALLET_FILE, which gives
   * /app/hops_dlt_job/.dlt/wallet.zip with a Unix file separator.
   */
  static String getMountedWalletPath() {
    return new File("/app/hops_dlt_job/.dlt", ORACLE_WALLET_FILE).toString();
  }

  /**
   * The host is set only when present, so a null host never reaches the builder; user, port and
   * database pass through as stored.
   */
  private DltSourceCredentialsConfig.Builder baseConfig(FeatureStoreSqlConnector sqlConnector) {
    DltSourceCredentialsConfig.Builder builder = new DltSourceCredentialsConfig.Builder()
        .withDriverName(ORACLE_DRIVER_NAME)
        .withUsername(sqlConnector.getUser())
        .withPort(sqlConnector.getPort())
        .withDatabase(sqlConnector.getDatabase());
    if (sqlConnector.getHost() != null) {
      builder.withHost(sqlConnector.getHost());
    }
    return builder;
  }
}
