/*
 * Holds the names, labels, mount paths, ports and resource sizes used for a terminal's Kubernetes
 * objects. Many names are built by joining shorter constants with SEPARATOR, so a change to
 * TERMINAL, SEPARATOR or SERVICE_SUFFIX renames every object derived from them.
 * TerminalGitSecretsController reads its env var names and secret data keys from here.
 */
package io.hops.hopsworks.kube.terminal;

public class Constants {

  // VOLUMES
  public static final String TERMINAL = "terminal";
  public static final String TERMINAL_SERVER = "terminal-server";
  public static final String SEPARATOR = "-";
  /**
   * Evaluates to "terminal-", the start of every KUBECTL_* name below.
   */
  public static final String TERMINAL_PREFIX = TERMINAL + SEPARATOR;
  public static final String SERVICE_SUFFIX = SEPARATOR + "svc";
  public static final String CERTS = "certs";
  public static final String HADOOP_CONF = "hadoopconf";
  public static final String JWT = "jwt";
  /**
   * Suffixes begin with SEPARATOR so they can be appended straight to a base name, giving "-jwt"
   * here and "-ws-secret" below.
   */
  public static final String JWT_SUFFIX = SEPARATOR + JWT;
  public static final String WS_SECRET_SUFFIX = SEPARATOR + "ws-secret";
  public static final String WS_SECRET_KEY = "secret";
  public static final String HOPSFS = "hopsfs";
  public static final String HOPSFS_MOUNT_DIR = "/hopsfs";
  public static final String PEMS = "pems";
  public static final String PEMS_MOUNT_DIR = "/srv/hops/pems";
  public static final String SIDECAR_PEMS_MOUNT_DIR = "/srv/hops/fuse/pems";
  public static final String SHM = "shm";
  public static final String SHM_MOUNT_DIR = "/dev/shm";

  // KUBECTL ACCESS (service account, role, token volume, kubeconfig)
  public static final String KUBECTL_SERVICE_ACCOUNT = TERMINAL_PREFIX + "kubectl";
  /**
   * Expands to "terminal-kubectl-role"; the next two lines follow the same pattern, giving
   * "terminal-kubectl-role-binding" and "terminal-kubectl-token".
   */
  public static final String KUBECTL_ROLE = KUBECTL_SERVICE_ACCOUNT + SEPARATOR + "role";
  public static final String KUBECTL_ROLE_BINDING = KUBECTL_SERVICE_ACCOUNT + SEPARATOR + "role-binding";
  public static final String KUBECTL_TOKEN_VOLUME = KUBECTL_SERVICE_ACCOUNT + SEPARATOR + "token";
  public static final String KUBECTL_TOKEN_MOUNT_DIR = "/srv/hops/kube-token";
  public static final String KUBECONFIG = "/srv/hops/kube/config";
  public static final String KUBE_ROOT_CA_CONFIGMAP = "kube-root-ca.crt";
  /**
   * 3600 seconds, which is one hour.
   */
  public static final long KUBE_TOKEN_EXPIRATION_SECONDS = 3600L;

  // SPARK CONNECT
  public static final String SPARK_CONNECT_DEPLOYMENT_SUFFIX = SEPARATOR + "spark-connect";
  /**
   * Chains two suffixes to give "-spark-connect-svc", while the deployment suffix alone is
   * "-spark-connect".
   */
  public static final String SPARK_CONNECT_SERVICE_SUFFIX = SPARK_CONNECT_DEPLOYMENT_SUFFIX + SERVICE_SUFFIX;

  // CONTAINERS
  public static final String SPARK_CONNECT_CONTAINER = "spark-connect";

  // SPARK LAUNCHER KUBECONFIG, kept apart from the KUBECTL_* token and kubeconfig above.
  public static final String SPARK_LAUNCHER_TOKEN_VOLUME = "spark-launcher-token";
  /**
   * These paths differ from KUBECTL_TOKEN_MOUNT_DIR and KUBECONFIG, so the two sets of credentials
   * do not overlap when mounted in one pod.
   */
  public static final String SPARK_LAUNCHER_TOKEN_MOUNT_DIR = "/srv/hops/spark-kube-token";
  public static final String SPARK_LAUNCHER_KUBECONFIG = "/srv/hops/spark-kube/config";
  public static final int SPARK_CONNECT_GRPC_PORT = 15002;
  // Label naming the Spark Connect helper pods.
  public static final String LABEL_TERMINAL_SPARK_CONNECT = "terminal-spark-connect";

  public static final int PORT = 8080;
  public static final String CID_PREFIX = "terminal";

  // Unified Label Identity
  public static final String LABEL_TERMINAL = "terminal";
  public static final String LABEL_TERMINAL_SERVER = "terminal-server";
  public static final String LABEL_PROJECT_ID = "project-id";
  public static final String LABEL_USER_ID = "user-id";
  // Label distinguishing the kind of compute a pod runs.
  public static final String LABEL_COMPUTE_TYPE = "compute-type";
  // Terminal labels
  public static final String COMPUTE_TYPE_TERMINAL = "terminal";

  /**
   * Evaluates to "terminal-isolation".
   */
  public static final String TERMINAL_NETWORK_POLICY = TERMINAL + SEPARATOR + "isolation";

  public static final String HEALTH_PATH = "/health";

  // RESOURCES
  public static final String CPU_REQUEST = "100m";
  /**
   * These are Kubernetes quantities. The CPU request of 100m is a tenth of a core and the limit is
   * one core. Memory runs from 256 MiB up to 1 GiB.
   */
  public static final String CPU_LIMIT = "1";
  public static final String MEMORY_REQUEST = "256Mi";
  public static final String MEMORY_LIMIT = "1Gi";

  // ENV VARS
  public static final String GIT_USER_ENV_VAR = "GIT_NAME";
  public static final String GIT_EMAIL_ENV_VAR = "GIT_EMAIL";
  public static final String GIT_CREDENTIALS_ENV_VAR = "GIT_CREDENTIALS";
  public static final String GITLAB_CREDENTIALS_ENV_VAR = "GITLAB_CREDENTIALS";
  public static final String BITBUCKET_CREDENTIALS_ENV_VAR = "BITBUCKET_CREDENTIALS";

  /**
   * The value has no leading separator and is "terminal-git-creds". getGitSecretName inserts the
   * "-", so a base of "pu" gives the secret "pu-terminal-git-creds".
   */
  public static final String GIT_SECRET_SUFFIX = TERMINAL + SEPARATOR + "git-creds";
  public static final String GIT_CREDS_VOLUME = "git-creds";
  public static final String GIT_CREDS_MOUNT_DIR = "/srv/hops/git-credentials";

  // Property to enable the spark-connect translator sidecar in project terminals
  public static final String TERMINAL_SPARK_CONNECT_ENABLED_PROPERTY = "terminal.sparkConnect.enabled";

  // Environment variable set in terminal pods to signal spark-connect availability.
  public static final String SPARK_CONNECT_ENABLED_ENV = "SPARK_CONNECT_ENABLED";
  // Environment variable toggling the spark-connect mode in terminal pods.
  public static final String SPARK_CONNECT_MODE_ENABLED_ENV = "SPARK_CONNECT_MODE_ENABLED";

  // Hopsworks property prefix
  public static final String TERMINAL_PROPERTY_PREFIX = "terminal" + ".";

  /**
   * "data" holds every provider's credential URLs together and has the same string as the private
   * GIT_SECRET_DATA_KEY in TerminalGitSecretsController. The three per-provider keys are the ones
   * that controller's env vars reference.
   */
  public static final String GIT_SECRET_KEY_ALL = "data";
  public static final String GIT_SECRET_KEY_GITHUB = "github";
  public static final String GIT_SECRET_KEY_GITLAB = "gitlab";
  public static final String GIT_SECRET_KEY_BITBUCKET = "bitbucket";
}
