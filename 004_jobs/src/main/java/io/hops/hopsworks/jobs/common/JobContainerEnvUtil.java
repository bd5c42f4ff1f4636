/*
 * Builds the environment variables of a job container from the project, user, job, execution and
 * settings. It first resolves the HDFS user name and one DNS address of the web application
 * service. It then appends the fixed-name variables in a set order. A discovery failure throws
 * ServiceDiscoveryException before any variable is built.
 */
package io.hops.hopsworks.jobs.common;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.GlassfishTags;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import java.util.ArrayList;
import java.util.List;

/**
 * The environment every job container starts with: who runs it, for which project, job and
 * execution, where the platform and the certificates are, and where its logs go.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class JobContainerEnvUtil {

  /**
   * Fixed paths inside the container; they are not read from the settings.
   */
  private static final String CERTS_DIR = "/srv/hops/certificates";
  private static final String SECRETS_DIR = "/srv/hops/secrets";

  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private Settings settings;

  /**
   * Returns a new mutable list, so callers may append to it.
   */
  public List<EnvVar> getEnv(Project project, Users user, Integer executionId, String jobName, String logsDataset,
      String jobType) throws ServiceDiscoveryException {
    // This name is used both as HADOOP_USER_NAME and in the root CA file name.
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);
    // Only one address is taken, so successive calls may point containers at different instances.
    Service hopsworks = serviceDiscoveryController
      .getAnyAddressOfServiceWithDNS(HopsworksService.GLASSFISH.getNameWithTag(GlassfishTags.hopsworks));
    List<EnvVar> env = new ArrayList<>();
    add(env, "HADOOP_USER_NAME", hdfsUser);
    add(env, "HADOOP_HOME", settings.getString(Settings.HopsworksSettingKeys.HADOOP_DIR));
    add(env, "HOPSWORKS_PROJECT_ID", String.valueOf(project.getId()));
    add(env, "HOPSWORKS_PROJECT_NAME", project.getName());
    add(env, "HOPSWORKS_JOB_NAME", jobName);
    add(env, "HOPSWORKS_JOB_TYPE", jobType);
    // A null executionId becomes the string "null", since String.valueOf(Object) is used here.
    add(env, "EXECUTION_ID", String.valueOf(executionId));
    add(env, "REST_ENDPOINT", "https://" + hopsworks.getName() + ":" + hopsworks.getPort());
    add(env, "CERTS_DIR", CERTS_DIR);
    add(env, "SECRETS_DIR", SECRETS_DIR);
    // For example, HDFS user "proj__user" gives "/srv/hops/certificates/proj__user_root_ca.pem".
    add(env, "LIBHDFS_ROOT_CA_BUNDLE", CERTS_DIR + "/" + hdfsUser + "_root_ca.pem");
    add(env, "ANACONDA_ENV", settings.getAnacondaProjectDir());
    // logsDataset is concatenated as is, with no separator added, so it must fit the form of the
    // path getProjectPath returns.
    add(env, "LOGS_PATH", Utils.getProjectPath(project.getName()) + logsDataset);
    return env;
  }

  /**
   * Each variable carries a literal value, not a reference to a Secret or field.
   */
  private static void add(List<EnvVar> env, String name, String value) {
    env.add(new EnvVarBuilder().withName(name).withValue(value).build());
  }
}
