/*
 * Shared names, paths and numbers for running Jupyter servers and related workloads on Kubernetes:
 * volume, label and config map names, prefixes and suffixes, mount paths, Git environment variable
 * names and a readiness URL template. Each member is a public static final value with no behaviour
 * of its own.
 */
package io.hops.hopsworks.kube.jupyter;

public class Constants {
  public final static String CERTS = "certs";
  public final static String CONF = "conf";
  public final static String HADOOP_CONF = "hadoopconf";
  public final static String JUPYTER = "jupyter";
  public final static String JUPYTER_SETTINGS_ID = "jupyter-settings-id";
  public final static String JUPYTER_ID = "jupyter-id";
  public final static String JUPYTER_SEVER = "jupyter-server";
  public final static String JWT = "jwt";
  public final static String KERNELS = "kernels";
  public final static String SHM = "shm";
  public final static String SPARK = "spark";
  /**
   * The prefix and suffixes below already include this hyphen.
   */
  public final static String SEPARATOR = "-";
  public final static String SPARK_DEFAULTS = "spark-defaults";
  public final static String SPARK_CONFIG_DIR_TEMP = "/tmp/spark-config";
  public final static String JUPYTER_PREFIX = "jupyter-";
  public final static String CONF_SUFFIX = "-conf";
  public final static String JWT_SUFFIX = "-jwt";
  public final static String KERNELS_SUFFIX = "-kernels";
  /**
   * A String.format template whose placeholders take a string, an integer and a string, in that
   * order; the last one fills the token query parameter.
   */
  public final static String READINESS_PATH = "/hopsworks-api/jupyter/%s:%d/api/status?token=%s";
  public final static String CID = "no cid";
  public final static int TOKEN_LENGTH = 48;
  public final static int LOCAL_PORT = 8888;
  public static final String SPARK_SERVICE="spark";
  public static final String SPARK_MASTER="k8s://https://kubernetes.default.svc";
  public static final String HOPSFS="hopsfs";
  public static final String HOPSFS_MOUNT_DIR="/hopsfs";

  /**
   * Names of environment variables, so each value must be a valid variable name and not a value.
   */
  public static final String GIT_CREDENTIALS_ENV_VAR = "GIT_CREDENTIALS";
  public static final String GIT_USER_ENV_VAR = "GIT_NAME";
  public static final String GIT_EMAIL_ENV_VAR = "GIT_EMAIL";
  
  // Suffix appended to a project name to retrieve the name of the git provider passwords secret
  public static final String GIT_PASSWORDS_SECRET_SUFFIX= "git-creds";
  
  public static final String RAY_VOLUME = "ray-config-volume";
  public static final String RAY_CONFIG_MAP_SUFFIX = "-jptr-ray-cfg";
  // The location where the Ray cluster config is mounted
  public static final String RAY_CLUSTER_CONFIG_MOUNT_PATH = "/srv/hops/jupyter/ray_cluster_config";
  /**
   * A file name inside RAY_CLUSTER_CONFIG_MOUNT_PATH.
   */
  public static final String RAY_CLUSTER_CONFIG_FILE = "cluster_config";
}
