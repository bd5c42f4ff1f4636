package io.hops.hopsworks.jobs.common;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.GlassfishTags;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import java.util.ArrayList;
import java.util.List;

/**
 * The environment every job container gets: who runs it, in which project, which job and execution,
 * where its logs go and how it reaches the platform.
 */
@Stateless
public class JobContainerEnvUtil {

  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;

  /**
   * A new mutable list, so callers may append to it.
   */
  public List<EnvVar> getEnv(Project project, Users user, Integer executionId, String jobName, String logsDataset,
                             String jobType) throws ServiceDiscoveryException {
    Service hopsworks = serviceDiscoveryController
      .getAnyAddressOfServiceWithDNS(HopsworksService.GLASSFISH.getNameWithTag(GlassfishTags.hopsworks));
    List<EnvVar> env = new ArrayList<>();
    env.add(env("HADOOP_USER_NAME", hdfsUsersController.getHdfsUserName(project, user)));
    env.add(env("PROJECT_NAME", project.getName()));
    env.add(env("HOPSWORKS_PROJECT_ID", String.valueOf(project.getId())));
    env.add(env("HOPSWORKS_JOB_NAME", jobName));
    env.add(env("HOPSWORKS_JOB_TYPE", jobType));
    env.add(env("HOPSWORKS_LOGS_DATASET", logsDataset));
    if (executionId != null) {
      env.add(env("HOPSWORKS_JOB_EXECUTION_ID", String.valueOf(executionId)));
    }
    env.add(env("REST_ENDPOINT", "https://" + hopsworks.getName() + ":" + hopsworks.getPort()));
    env.add(env("MATERIAL_DIRECTORY", "/srv/hops/certificates"));
    env.add(env("SECRETS_DIR", "/srv/hops/secrets"));
    return env;
  }

  private static EnvVar env(String name, String value) {
    return new EnvVarBuilder().withName(name).withValue(value).build();
  }
}
