/*
 * Supplies the BigQuery-specific parts of a dlt job's configuration. The credentials section names
 * the bigquery driver and uses the data source's group name as the database. There is no misc
 * source section, and the secrets TOML comes from the parent's shared SQL writer. Separately,
 * getKeyFile reads the connector's key file from the distributed file system as the project user
 * and returns its text, opening a file system client for each call and closing it in a finally
 * block.
 */
package io.hops.hopsworks.jobs.dlt;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.jobs.dlt.config.ConfigFile;
import io.hops.hopsworks.jobs.dlt.config.DltSourceConfigMisc;
import io.hops.hopsworks.jobs.dlt.config.DltSourceCredentialsConfig;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.bigquery.FeatureStoreBigqueryConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

import org.apache.hadoop.fs.Path;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class BigQueryConfigController extends DltConfigsGenerator {
  private final static String BIGQUERY_DRIVER_NAME = "bigquery";
  @EJB
  private DistributedFsService dfs;
  @EJB
  private HdfsUsersController hdfsUsersController;

  @Override
  public DltSourceCredentialsConfig generateSecretsConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource) {
    FeatureStoreBigqueryConnector bigqueryConnector = featurestoreConnector.getBigqueryConnector();
    // Only checks that the BigQuery connector exists; none of its fields reach the returned
    // config, and the key file is loaded through getKeyFile instead.
    if (bigqueryConnector == null) {
      throw new IllegalArgumentException("Featuregroup's featurestore bigquery connector is not configured.");
    }

    return new DltSourceCredentialsConfig.Builder()
        .withDriverName(BIGQUERY_DRIVER_NAME)
        .withDatabase(dataSource.getGroupName())
        .build();
  }

  @Override
  public DltSourceConfigMisc generateMiscSourceConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource, ConfigFile configFile) {
    // Returning null makes getSqlSourceSecretsToml emit only the credentials section and makes
    // getConfigToml leave out the sources table.
    return null;
  }

  @Override
  public String getSourceSecretsToml(FeaturestoreConnector connector, DltSourceCredentialsConfig sourceConfig,
      DltSourceConfigMisc miscConfig) throws IOException {
    return getSqlSourceSecretsToml(sourceConfig, miscConfig);
  }

  public String getKeyFile(Project project, Users user, FeatureStoreBigqueryConnector bigqueryConnector)
      throws JobException, IOException {
    DistributedFileSystemOps udfso = null;
    try {
      // The client acts as the project-specific HDFS user, so reading the key file is subject to
      // that user's permissions.
      udfso = dfs.getDfsOps(hdfsUsersController.getHdfsUserName(project, user));
      return getKeyFile(bigqueryConnector.getKeyPath(), udfso);
    } finally {
      // Runs on every exit path; udfso is still null here if getDfsOps itself threw.
      dfs.closeDfsClient(udfso);
    }
  }

  private String getKeyFile(String keyPath, DistributedFileSystemOps udfso) throws IOException, JobException {
    // A missing key file is reported as a JobException before any attempt to open it.
    if (!udfso.exists(new Path(keyPath))) {
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_CONFIGS_CREATION_ERROR, Level.FINEST,
          "Key file for BigQuery connector does not exist at path: " + keyPath);
    }

    try (BufferedReader br = new BufferedReader(new InputStreamReader(udfso.open(keyPath)))) {
      StringBuilder sb = new StringBuilder();
      String line;
      // readLine strips line terminators and each line gets "\n" appended, so CRLF endings become
      // LF, a non-empty file always ends with a newline, and an empty file yields "".
      while ((line = br.readLine()) != null) {
        sb.append(line).append("\n");
      }
      return sb.toString();
    } catch (IOException e) {
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_CONFIGS_CREATION_ERROR, Level.FINEST,
          "Could not read BigQuery key file at path: " + keyPath);
    }
  }
}
