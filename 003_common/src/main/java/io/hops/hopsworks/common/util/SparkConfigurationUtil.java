package io.hops.hopsworks.common.util;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.serving.ServingConfig;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.spark.SparkJobConfiguration;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.NamenodeTags;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The Spark properties a job or a notebook runs with, from its configuration and the platform.
 */
public class SparkConfigurationUtil {

  /**
   * True when the environment is built on a Spark 3.5 base image, one whose name carries the Spark
   * version, e.g. "spark-3.5" or "spark3.5.5".
   */
  public static boolean isSpark35Environment(Environment environment) {
    // A missing environment or base image counts as not Spark 3.5. The hyphen is optional, so both
    // "spark-3.5" and "spark3.5" match.
    return environment != null && environment.getBaseImage() != null
      && environment.getBaseImage().getName().matches(".*spark-?3\\.5.*");
  }

  /** Where the init container of a Spark pod puts the files of the job. */
  private static final String MATERIALIZATION_DIR = "/srv/hops/artifacts";

  /**
   * A file of the file system as the pods see it once materialised: "/Projects/p/Resources/app.py"
   * becomes "local:///srv/hops/artifacts/app.py".
   */
  public static String hdfsPathToLocalResource(String path) {
    // Only the file name is kept, so files with the same name from different directories map to
    // the same local path. A path without '/' is kept whole, because lastIndexOf gives -1.
    return "local://" + MATERIALIZATION_DIR + "/" + path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * The program and the dependencies of the job, comma separated, each with the "hdfs://" prefix.
   */
  public static String getFilesToMaterialise(SparkJobConfiguration config) {
    StringJoiner joiner = new StringJoiner(",");
    Stream.of(config.getAppPath(), config.getFiles(), config.getJars(), config.getPyFiles())
      .filter(paths -> paths != null && !paths.isEmpty())
      .flatMap(paths -> Stream.of(paths.split(",")))
      .filter(path -> !path.isEmpty())
      .map(path -> path.startsWith("hdfs://") ? path : "hdfs://" + path)
      .forEach(joiner::add);
    return joiner.toString();
  }

  /**
   * Resources, dynamic allocation, the file system, the Java options and the environment of the
   * driver and the executors.
   */
  public Map<String, String> setFrameworkProperties(Project project, Environment environment,
    JobConfiguration jobConfiguration, Settings settings, String hdfsUser, Users user,
    Map<String, String> extraJavaOptions, String kafkaBrokersString, String hopsworksRestEndpoint,
    ServingConfig servingConfig, ServiceDiscoveryController serviceDiscoveryController)
    throws ServiceDiscoveryException, ApiKeyException {
    SparkJobConfiguration config = (SparkJobConfiguration) jobConfiguration;
    Map<String, String> props = new HashMap<>();
    // Memory values get the "m" suffix, so 2048 becomes "2048m".
    props.put("spark.driver.memory", config.getDriverMemory() + "m");
    props.put("spark.driver.cores", wholeCores(config.getDriverCores()));
    props.put("spark.executor.memory", config.getExecutorMemory() + "m");
    props.put("spark.executor.cores", wholeCores(config.getExecutorCores()));
    props.put("spark.dynamicAllocation.enabled", String.valueOf(config.isDynamicAllocationEnabled()));
    // Executor counts are only set when dynamic allocation is on. Otherwise these keys are left
    // out.
    if (config.isDynamicAllocationEnabled()) {
      props.put("spark.dynamicAllocation.initialExecutors", String.valueOf(config.getDynamicAllocationInitialExecutors()));
      props.put("spark.dynamicAllocation.minExecutors", String.valueOf(config.getDynamicAllocationMinExecutors()));
      props.put("spark.dynamicAllocation.maxExecutors", String.valueOf(config.getDynamicAllocationMaxExecutors()));
    }
    // The namenode RPC address comes from service discovery, so paths without a scheme resolve
    // against it.
    props.put("spark.hadoop.fs.defaultFS", "hdfs://" + serviceDiscoveryController
      .constructServiceFQDNWithPort(HopsworksService.NAMENODE.getNameWithTag(NamenodeTags.rpc)));
    // Each entry becomes "-Dkey=value", joined by spaces; an empty map gives "". The driver and
    // the executors get the same string.
    String javaOptions = extraJavaOptions.entrySet().stream()
      .map(option -> "-D" + option.getKey() + "=" + option.getValue())
      .collect(Collectors.joining(" "));
    props.put("spark.driver.extraJavaOptions", javaOptions);
    props.put("spark.executor.extraJavaOptions", javaOptions);

    // The serving variables are copied into a new map. The puts below override any serving
    // variable of the same name.
    Map<String, String> env = new HashMap<>(servingConfig.getEnvVars(user, false));
    env.put("HADOOP_USER_NAME", hdfsUser);
    env.put("HOPSWORKS_USER", user.getUsername());
    env.put("HOPSWORKS_PROJECT_ID", String.valueOf(project.getId()));
    env.put("HOPSWORKS_PROJECT_NAME", project.getName());
    env.put("HOPSWORKS_REST_ENDPOINT", hopsworksRestEndpoint);
    env.put("KAFKA_BROKERS", kafkaBrokersString);
    // HOPSWORKS_ENVIRONMENT is only set when an environment is given.
    if (environment != null) {
      env.put("HOPSWORKS_ENVIRONMENT", environment.getName());
    }
    // Every variable goes to both the driver and the executors under their own prefixes.
    env.forEach((name, value) -> {
      props.put("spark.kubernetes.driverEnv." + name, value);
      props.put("spark.executorEnv." + name, value);
    });
    return props;
  }

  /** Spark takes whole cores: a fraction is rounded up, 0.5 gives 1. */
  private String wholeCores(BigDecimal cores) {
    // CEILING at scale 0: 1.2 gives 2, and 2 stays 2.
    return cores.setScale(0, RoundingMode.CEILING).toPlainString();
  }
}
