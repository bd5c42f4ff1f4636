/*
 * Contract for fetching data through a feature store connector, returned as a DataSourceDataDTO.
 * Both overloads take the project, user and connector, pass a preview flag through, and declare
 * the same checked exceptions.
 */
package io.hops.hopsworks.common.datasource;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest.EndpointConfig;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.io.IOException;
import java.util.List;

public interface NoSqlDataSourceController {

  /**
   * Single-resource form: data path, endpoint configuration, metrics and dimensions come as
   * separate arguments.
   */
  DataSourceDataDTO getData(Project project, Users user,
                            FeaturestoreConnector connector,
                            String dataPath,
                            EndpointConfig endpointConfig,
                            List<String> metrics,
                            List<String> dimensions,
                            boolean preview)
      throws IOException, JobException, PythonException, ServiceDiscoveryException, FeaturestoreException,
      ApiKeyException;

  /**
   * Multi-resource form: each SchemaFetchResourceDTO bundles a name, endpoint configuration,
   * metrics and dimensions, so one call covers several resources.
   */
  DataSourceDataDTO getData(Project project, Users user,
                            FeaturestoreConnector connector,
                            List<SchemaFetchResourceDTO> resources,
                            boolean preview)
      throws IOException, JobException, PythonException, ServiceDiscoveryException, FeaturestoreException,
      ApiKeyException;
}
