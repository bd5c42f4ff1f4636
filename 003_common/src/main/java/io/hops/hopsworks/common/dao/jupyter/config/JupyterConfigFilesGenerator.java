/*
 * Builds the settings a user's Jupyter server starts with, from injected cluster services. The
 * kernel name is derived from the Python version string alone. The Spark properties combine the
 * project, the user, the HDFS user, and the environment and job configuration from the Jupyter
 * settings. To these it adds Kafka's internal broker endpoints and a REST endpoint found through
 * service discovery, and hands everything to SparkConfigurationUtil.
 */
package io.hops.hopsworks.common.dao.jupyter.config;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.kafka.KafkaBrokers;
import io.hops.hopsworks.common.serving.ServingConfig;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.util.SparkConfigurationUtil;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterSettings;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.GlassfishTags;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration a user's Jupyter server starts with: kernel names and the Spark properties of
 * its notebooks.
 */
@Stateless
public class JupyterConfigFilesGenerator {

  @EJB
  private Settings settings;
  @EJB
  private ServingConfig servingConfig;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private KafkaBrokers kafkaBrokers;

  /**
   * The kernel of a Python version: "3.10" gives "python310".
   */
  public String pythonKernelName(String pythonVersion) {
    // Every dot is dropped, so both "3.10" and "31.0" map to "python310"; a null version throws
    // NullPointerException.
    return "python" + pythonVersion.replace(".", "");
  }

  /**
   * The Spark properties of the notebooks, from the Spark configuration of the Jupyter settings.
   */
  public Map<String, String> createSparkConfig(Project project, Users user, JupyterSettings js, String hdfsUser)
    throws ServiceDiscoveryException, ApiKeyException {
    // The endpoint is resolved again on every call; a discovery failure propagates as
    // ServiceDiscoveryException before any Spark property is built.
    String restEndpoint = "https://" + serviceDiscoveryController
      .constructServiceFQDNWithPort(HopsworksService.GLASSFISH.getNameWithTag(GlassfishTags.hopsworks));
    return new SparkConfigurationUtil().setFrameworkProperties(project, js.getEnvironment(), js.getJobConfig(),
      settings, hdfsUser, user, new HashMap<>(), kafkaBrokers.getBrokerEndpointsString(
        KafkaBrokers.BrokerProtocol.INTERNAL), restEndpoint, servingConfig, serviceDiscoveryController);
  }
}
