package io.hops.hopsworks.common.util;

import io.hops.hopsworks.common.dao.util.VariablesFacade;
import io.hops.hopsworks.common.jupyter.RemoteFSDriverType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobResourceManagerType;
import io.hops.hopsworks.persistence.entity.python.base.BaseImageEngineType;
import io.hops.hopsworks.persistence.entity.util.Variables;
import io.hops.hopsworks.persistence.entity.util.VariablesVisibility;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The application settings. Each setting is a row of the variables table named after its key; a
 * setting without a row, or a number or flag whose row is blank, takes the key's default. Rows are
 * read on every call, so a change in the table applies at once.
 *
 * <p>The bean keeps no state, so its concurrency is bean-managed and reads never wait on each other.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class Settings {

  private static final Logger LOGGER = Logger.getLogger(Settings.class.getName());

  /** A placeholder for an environment variable inside a setting, such as {@code ${env:S3_BUCKET}}. */
  private static final Pattern ENV_PLACEHOLDER = Pattern.compile("\\$\\{env:([A-Za-z_][A-Za-z0-9_]*)}");

  private static final String MASTER_ENC_PASSWORD_FILE_NAME = "encryption_master_password";

  /**
   * The settings, each with its row name in the variables table (the constant's name in lower case)
   * and the value used when the table has no row for it.
   */
  public enum HopsworksSettingKeys {
    /**
     * The row name is the constant's name in lower case, so renaming a constant changes the row it
     * reads. ADMIN_EMAIL reads the row "admin_email".
     */
    ADMIN_EMAIL(""),
    AGENT_DEFAULT_MAX_TURNS("50"),
    AGENT_DEFAULT_MODEL("claude-sonnet-4-5"),
    AGENT_DEPLOYMENT_OTEL_ENABLED("false"),
    AGENT_DEPLOYMENT_OTEL_INPUT_TOKEN_PRICE_PER_MILLION("0"),
    AGENT_DEPLOYMENT_OTEL_OUTPUT_TOKEN_PRICE_PER_MILLION("0"),
    AGENT_IMAGE("agent"),
    AGENT_JOBS_ENABLED("false"),
    AIRFLOW_ENABLED("false"),
    AIRFLOW_JWT_SECRET(""),
    AIRFLOW_URL("http://localhost:18088"),
    AIRFLOW_USER("airflow"),
    ANACONDA_DIR("/srv/hops/anaconda"),
    APP_KILL_GRACE_PERIOD_SECONDS("120"),
    ARROW_LIB_HDFS_DIR("/usr/local/bin/libhdfs-golang"),
    ASYNC_SERVICES_TIMER_BATCH_SIZE("1000"),
    ASYNC_SERVICES_TIMER_DELETE_HISTORY_AFTER_DAYS("7"),
    ASYNC_SERVICES_TIMER_ENABLED("true"),
    ASYNC_SERVICES_TIMER_INTERVAL_MS("15000"),
    BASE_IMAGE_NAME("base"),
    BREWER_ENABLED("false"),
    BREWER_SERVING_NAME("brewer"),
    CLOUD(""),
    COMMAND_AGENT_HOME_BATCH("100"),
    COMMAND_AGENT_HOME_CLAIM_LEASE("600000"),
    COMMAND_AGENT_HOME_MIGRATION_PERIOD("3600000"),
    COMMAND_AGENT_HOME_PROCESS_TIMER_PERIOD("10000"),
    COMMAND_AGENT_HOME_RETRY_BACKOFF_BASE("1000"),
    COMMAND_AGENT_HOME_RETRY_BACKOFF_MAX("60000"),
    COMMAND_SEARCH_FS_REINDEX_QUEUE_WAIT("60000"),
    CONDA_ENV_NAME("python"),
    CONNECTOR_IMAGE("connection-checker"),
    DATABRICKS_ACCOUNT_HOST_ALLOWLIST(
      "accounts.cloud.databricks.com,accounts.azuredatabricks.net,accounts.gcp.databricks.com"),
    DATABRICKS_OAUTH_ALLOW_PRIVATE_RANGES("false"),
    DATA_SCIENCE_PROFILE_ENABLED("true"),
    DEFAULT_FEATURESTORE_PROJECT_NAME(""),
    DLT_WAREHOUSE_DIR("dlt"),
    DOCKER_BASE_IMAGE_DLTHUB("dlthub"),
    DOCKER_BASE_IMAGE_PYTHON("python"),
    DOCKER_BASE_IMAGE_PYTHON_APP("python-app"),
    DOCKER_BASE_IMAGE_RAY("ray"),
    DOCKER_BASE_IMAGE_SPARK("spark"),
    DOCKER_OPERATIONS_ALLOW_HERMETIC_CUSTOM_COMMANDS("false"),
    DOCKER_OPERATIONS_BACKOFF_LIMIT("0"),
    DOCKER_OPERATIONS_BUILDKIT_ADDR(""),
    DOCKER_OPERATIONS_BUILDKIT_BACKOFF_LIMIT("0"),
    DOCKER_OPERATIONS_BUILDKIT_CACHE_SCOPE("project"),
    DOCKER_OPERATIONS_BUILDKIT_EXTRA_ARGS("--progress=plain"),
    DOCKER_OPERATIONS_BUILDKIT_IMAGE_ROOT("moby/buildkit:latest"),
    DOCKER_OPERATIONS_BUILDKIT_LIMIT_CPU(""),
    DOCKER_OPERATIONS_BUILDKIT_LIMIT_MEMORY(""),
    DOCKER_OPERATIONS_BUILDKIT_PRIORITY_CLASS(""),
    DOCKER_OPERATIONS_BUILDKIT_REPLICAS("1"),
    DOCKER_OPERATIONS_BUILDKIT_REQUEST_CPU(""),
    DOCKER_OPERATIONS_BUILDKIT_REQUEST_MEMORY(""),
    DOCKER_OPERATIONS_BUILDKIT_STORAGE(""),
    DOCKER_OPERATIONS_BUILDKIT_TLS_LOCALITY("buildkit"),
    DOCKER_OPERATIONS_BUILDKIT_TLS_SECRET(""),
    DOCKER_OPERATIONS_BUILD_METADATA("false"),
    DOCKER_OPERATIONS_BUILD_START_GRACE_MINUTES("5"),
    DOCKER_OPERATIONS_CERT_NAME("ca.crt"),
    DOCKER_OPERATIONS_CONTEXT_ORPHAN_MINUTES("60"),
    DOCKER_OPERATIONS_CONTEXT_PREFIX(""),
    DOCKER_OPERATIONS_CONTEXT_URL_TTL_MINUTES("30"),
    DOCKER_OPERATIONS_CRANE_EXTRA_ARGS(""),
    DOCKER_OPERATIONS_CRANE_IMAGE("gcr.io/go-containerregistry/crane:debug"),
    DOCKER_OPERATIONS_DELETE_JOBS_ADD_DESCRIPTION_IF_FAILS("true"),
    DOCKER_OPERATIONS_DELETE_JOBS_ON_COMPLETION("false"),
    DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER("Auto"),
    DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_BUCKET(""),
    DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_ENDPOINT("http://localhost:9000"),
    DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_REGION("us-east-1"),
    DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_RETENTION_MINUTES("0"),
    DOCKER_OPERATIONS_HOPSWORKS_CA_SECRET_NAME("ca-cert"),
    DOCKER_OPERATIONS_IMAGE_BUILDER_IMAGE("image-builder"),
    /** Comma-separated names of the pull secrets put on the pods that run images of the registry. */
    DOCKER_OPERATIONS_IMAGE_PULL_SECRETS(""),
    DOCKER_OPERATIONS_LOCK_DEPENDENCIES("false"),
    /** Comma-separated names of the secrets holding the docker configs of a managed registry. */
    DOCKER_OPERATIONS_MANAGED_DOCKER_SECRETS(""),
    DOCKER_OPERATIONS_MULTI_REGION_COPY("true"),
    DOCKER_OPERATIONS_PUSH_INSECURE("false"),
    DOCKER_OPERATIONS_REGISTRY_HTTP("false"),
    DOCKER_OPERATIONS_SIDECAR_IMAGE("alpine:latest"),
    DOCKER_OPERATIONS_SUSPEND("false"),
    DOCKER_OPERATIONS_TIMEOUT_CHECK_MINUTES("10"),
    DOCKER_OPERATIONS_TIMEOUT_DELETE_MINUTES("10"),
    DOCKER_OPERATIONS_TIMEOUT_EXPORT_MINUTES("10"),
    DOCKER_OPERATIONS_TIMEOUT_LISTING_MINUTES("10"),
    DOCKER_OPERATIONS_TIMEOUT_MINUTES_BUILDKIT("60"),
    DOCKER_OPERATIONS_TIMEOUT_TAG_MINUTES("10"),
    DRA_DEFAULT_DEVICE_CLASS("gpu.nvidia.com"),
    DRA_DEVICE_TYPE_ATTRIBUTE("productName"),
    DRA_ENABLED("false"),
    ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS("false"),
    FEATURESTORE_ASOF_SPINE_MAX_BYTES("104857600"),
    FEATURESTORE_ASOF_SPINE_MAX_COLUMNS("100"),
    FEATURESTORE_ASOF_SPINE_MAX_FILE_AGE_MS("86400000"),
    FEATURESTORE_ASOF_SPINE_MAX_ROWS("1000000"),
    FEATURESTORE_JDBC_URL("jdbc:mysql://localhost:3306/"),
    FEATURESTORE_METRICS_ENABLED("true"),
    FEATURESTORE_METRICS_MAX_CONCURRENT_EVENT_PROCESSORS("5"),
    FEATURESTORE_METRICS_ONLINE_INGESTION_ENABLED("false"),
    FEATURE_STORE_PROJECT_ID("-1"),
    GIT_BITBUCKET_HTTPS_PROXY(""),
    GIT_BITBUCKET_HTTP_PROXY(""),
    GIT_CUSTOM_CA_CONFIGMAP(""),
    GIT_CUSTOM_CA_CONFIGMAP_KEY("ca.crt"),
    GIT_DISABLE_TLS_VERIFICATION("false"),
    GIT_GITHUB_HTTPS_PROXY(""),
    GIT_GITHUB_HTTP_PROXY(""),
    GIT_GITLAB_HTTPS_PROXY(""),
    GIT_GITLAB_HTTP_PROXY(""),
    GIT_IMAGE("alpine/git:latest"),
    /** Lifetime of the token a git command runs with; a command running longer is timed out. */
    GIT_JWT_EXP_MS("1800000"),
    GIT_SYNC_POLL_INTERVAL_SECONDS("60"),
    GIT_WATCHER_CPU("0.1"),
    GIT_WATCHER_MEMORY_MB("128"),
    HADOOP_DIR("/srv/hops/hadoop"),
    HADOOP_VERSION("3.5.0"),
    HDFS_SUPERUSER("hdfs"),
    HIVE_WAREHOUSE("/apps/hive/warehouse"),
    HOPSFS_MOUNT_CONNECTIONS("10"),
    HOPSFS_MOUNT_CSI_DRIVER_ENABLED("false"),
    HOPSFS_MOUNT_LOG_LEVEL("INFO"),
    HOPSFS_MOUNT_MOUNT_PATH("/hopsfs"),
    HOPSFS_MOUNT_NN_CONNECTIONS("10"),
    HOPSFS_MOUNT_VIRTUAL_DIRECTORIES(""),
    HOPSWORKS_ANALYTICS("false"),
    /** Id of the analytics system project, written when the project is created. */
    HOPSWORKS_ANALYTICS_PROJECT_ID(""),
    /**
     * The default is a placeholder. getEnvString resolves it; getString returns it unchanged.
     */
    HOPSWORKS_ANALYTICS_RO_PASS("${env:HOPSWORKS_ANALYTICS_RO_PASS}"),
    HOPSWORKS_ANALYTICS_RO_USER("analytics_ro"),
    HOPSWORKS_DIR("/srv/hops/domains/domain1"),
    HOPSWORKS_PUBLIC_HOST("localhost"),
    HOPSWORKS_PUBLIC_PROXY_URL(""),
    HOPSWORKS_USER("glassfish"),
    HOPSWORKS_VERSION("1.0.0"),
    HOPS_HELM_INSTALL_NAMESPACE("default"),
    HOPS_RPC_TLS("true"),
    JUPYTER_HDFS_CONTENTS_MANAGER_CLIENT("pyarrow"),
    JUPYTER_HOST("localhost"),
    JUPYTER_REMOTE_FS_DRIVER("hopsfsmount"),
    JWT_EXP_LEEWAY_SEC("60"),
    JWT_ISSUER_KEY("platform"),
    JWT_LIFETIME_MS("3600000"),
    JWT_SIGNATURE_ALGORITHM("HS512"),
    JWT_SIGNING_KEY_NAME("default"),
    KAFKA_VERSION("3.9.0"),
    KUBE_API_MAX_ATTEMPTS("5"),
    KUBE_API_SERVER_URL("http://localhost:18190"),
    KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT("default"),
    KUBE_IMAGE_BUILDER_SERVICE_ACCOUNT("image-builder"),
    KUBE_IMAGE_PULL_POLICY("IfNotPresent"),
    KUBE_INSTALLED("true"),
    KUBE_KSERVE_INSTALLED("false"),
    KUBE_SCHEDULING_HOPSFSMOUNT_CPU_LIMITS("1"),
    KUBE_SCHEDULING_HOPSFSMOUNT_CPU_REQUESTS("0.1"),
    KUBE_SCHEDULING_HOPSFSMOUNT_MEMORY_LIMITS_MB("1024"),
    KUBE_SCHEDULING_JOBINIT_CPU_LIMITS("1"),
    KUBE_SCHEDULING_JOBINIT_CPU_REQUESTS("0.1"),
    KUBE_SCHEDULING_JOBINIT_MEMORY_LIMITS_MB("1024"),
    KUBE_SCHEDULING_JOBINIT_MEMORY_REQUESTS_MB("256"),
    KUBE_SERVING_APIKEY_REAPER_GRACE_MINUTES("60"),
    KUBE_SERVING_APIKEY_REAPER_INTERVAL_MINUTES("15"),
    KUBE_SERVING_INGRESS_ENDPOINT("istio-ingressgateway.istio-system.svc.cluster.local:80"),
    KUBE_SHM_SIZE("1Gi"),
    KUBE_USER_WORKLOAD_TOLERATIONS(""),
    KUEUE_INSTALLED("false"),
    KUEUE_PROJECT_DEFAULT_CLUSTER_QUEUE("default"),
    KUEUE_PROJECT_DEFAULT_LOCAL_QUEUE("default"),
    KUEUE_SYSTEM_JOBS_CLUSTER_QUEUE(""),
    KUEUE_SYSTEM_JOBS_LOCAL_QUEUE(""),
    LOG_HISTORY_LIMIT("5"),
    MANAGED_DOCKER_REGISTRY("false"),
    MAX_ENV_VARS_PER_USER("100"),
    MAX_ENV_VAR_NAME_LENGTH("128"),
    MAX_ENV_VAR_VALUE_LENGTH("4096"),
    MOUNTABLE_SECRETS_ENABLED("false"),
    MOUNTABLE_SECRETS_PATH("/apps/mountable-secrets"),
    MOUNTABLE_SECRET_MAX_FILES("10"),
    MOUNTABLE_SECRET_MAX_FILE_BYTES("1048576"),
    MOUNTABLE_SECRET_MAX_PER_PROJECT("10"),
    MOUNTABLE_SECRET_MAX_PROJECT_BYTES("10485760"),
    MOUNT_HOPSFS_IN_RAY_JOB_CONTAINER("true"),
    MULTI_REGION_ENABLED("false"),
    MULTI_REGION_PRIMARY("true"),
    MULTI_REGION_SECONDARY_REGION_NAME(""),
    NPM_REGISTRY_URL(""),
    OPENSEARCH_HTTPS_ENABLED("true"),
    OPENSHIFT("false"),
    PLATFORM_INTELLIGENCE_LLM_API_KEY(""),
    PLATFORM_INTELLIGENCE_LLM_BASE_URL("http://localhost:8000/v1"),
    PLATFORM_INTELLIGENCE_LLM_MODEL("gpt-4o-mini"),
    PROJECT_NAMESPACE_LABELS(""),
    PROJECT_NAMESPACE_NETWORK_POLICY_ALLOWED_NAMESPACES(""),
    PROJECT_NAMESPACE_NETWORK_POLICY_ENABLED("false"),
    PYTHON_APP_ENVOY_CPU("0.1"),
    PYTHON_APP_ENVOY_IMAGE("envoyproxy/envoy:v1.31-latest"),
    PYTHON_APP_ENVOY_MEMORY_MB("128"),
    PYTHON_JOB_KUBE_WAITING_TIMEOUT_MS("300000"),
    PYTHON_POD_KILL_GRACE_PERIOD_SECONDS("30"),
    RAY_CLUSTER_SHUTDOWN_AFTER_COMPLETION("true"),
    RAY_CLUSTER_START_WAIT_TIME_SECONDS("300"),
    RAY_CLUSTER_TERMINATION_GRACE_PERIOD_SECONDS("60"),
    RAY_JOBS_ENABLED("false"),
    RAY_JOB_POD_KILL_GRACE_PERIOD_SECONDS("30"),
    RAY_MATERIALIZATION_DIR("/srv/hops/artifacts"),
    RAY_VERSION("2.40.0"),
    REMOVE_SPARK_JOB_WHEN_COMPLETED("false"),
    REPLICATED_KUBERNETES_OPS_RETENTION("PT24H"),
    REQUESTS_VERIFY("true"),
    /**
     * These defaults come from RonDbManagementClientSettings. positiveInt parses them with
     * Integer.parseInt, so they must stay plain integers.
     */
    RONDB_MGM_CLIENT_CONNECTION_TIMEOUT_MS(
      String.valueOf(RonDbManagementClientSettings.DEFAULT_CONNECTION_TIMEOUT)),
    RONDB_MGM_CLIENT_MAX_RESPONSE_LINES(
      String.valueOf(RonDbManagementClientSettings.DEFAULT_MAX_RESPONSE_LINES)),
    RONDB_MGM_CLIENT_READ_TIMEOUT_MS(String.valueOf(RonDbManagementClientSettings.DEFAULT_READ_TIMEOUT)),
    RONDB_USAGE_CACHE_TTL_SECONDS("30"),
    RSTUDIO_DIR("/srv/hops/rstudio"),
    SERVICE_DISCOVERY_DOMAIN(""),
    SPARK_DIR("/srv/hops/spark"),
    SPARK_LAUNCHER_SA_ANNOTATIONS(""),
    SPARK_POD_KILL_GRACE_PERIOD_SECONDS("30"),
    SPARK_VERSION("3.5.5"),
    STREAMLIT_SHARING("false"),
    SUPERSET_CA_CERT_PATH("/srv/hops/certificates/ca.pem"),
    SUPERSET_ENABLED("false"),
    SUPERSET_PROXY_CONNECTION_REQUEST_TIMEOUT_MS("10000"),
    SUPERSET_PROXY_CONNECT_TIMEOUT_MS("10000"),
    SUPERSET_PROXY_MAX_CONNECTIONS("100"),
    SUPERSET_PROXY_READ_TIMEOUT_MS("120000"),
    TAG_HISTORY_CLEANER_BATCH_SIZE("1000"),
    TAG_HISTORY_CLEANER_INTERVAL_MS("86400000"),
    TAG_HISTORY_RETENTION_DAYS("90"),
    TELEPORT_CLEANER_INTERVAL_MS("3600000"),
    TELEPORT_TTL_DAYS("7"),
    TERMINAL_ENABLED("true"),
    TERMINAL_GPU_IMAGE("terminal-gpu"),
    TERMINAL_IMAGE("terminal"),
    TERMINAL_OOM_GUARD_ENABLED("true"),
    TERMINAL_SESSION_HOURS("8"),
    TERMINAL_SESSION_MAX_HOURS("24"),
    TERMINAL_SHM_SIZE("1Gi"),
    TERMINAL_SPARK_IMAGE("terminal-spark"),
    TRINO_CATALOG_APPROVAL_REQUIRED("false"),
    TRINO_CATALOG_MAX_BYTES("65536"),
    TRINO_CATALOG_MAX_PER_PROJECT("10"),
    TRINO_CATALOG_RECONCILE_ENABLED("true"),
    TRINO_CONNECTORS("bigquery,clickhouse,hive,iceberg,mariadb,mongodb,mysql,oracle,postgresql,redshift,"
      + "snowflake,sqlserver"),
    TRINO_DEFAULT_CATALOG("hive"),
    TRINO_EAGER_RESTART("false"),
    TRINO_EAGER_RESTART_POLL_MINUTES("10"),
    TRINO_ENABLED("false"),
    TRINO_EVENTS_CLEANER_BATCH_SIZE("1000"),
    TRINO_EVENTS_DELETE_AFTER_DAYS("61"),
    TRINO_FILES_PATH("/apps/trino"),
    TRINO_IMAGE_TAG(""),
    TRINO_MAX_CATALOGS("100"),
    TRINO_RECONCILE_ENABLED("true"),
    TRINO_RECONCILE_INTERVAL_MS("300000"),
    TRINO_SCHEDULED_RESTART_ENABLED("true"),
    TRINO_SCHEDULED_RESTART_IDLE_RETRY_MINUTES("5"),
    TRINO_SCHEDULED_RESTART_IDLE_WAIT_MINUTES("60"),
    TRINO_SCHEDULED_RESTART_INTERVAL_HOURS("24"),
    TRINO_SCHEDULED_RESTART_TIME("02:00"),
    TRINO_TEST_COORDINATOR_ENABLED("false"),
    UNITY_CATALOG_OAUTH_M2M_ENABLED("false"),
    VELERO_BACKUP_MAIN_SCHEDULE_NAME("main-backup"),
    VELERO_BACKUP_STORAGE_LOCATION_NAME("default"),
    VELERO_BACKUP_USERS_SCHEDULE_NAME("users-backup"),
    VELERO_NAMESPACE("velero"),
    YARN_APP_UID("1235");

    private final String key;
    private final String defaultValue;

    HopsworksSettingKeys(String defaultValue) {
      // Locale.ROOT keeps the row name the same on every server locale.
      this.key = name().toLowerCase(Locale.ROOT);
      this.defaultValue = defaultValue;
    }

    /** The name of the setting's row in the variables table. */
    public String getKey() {
      return key;
    }

    public String getDefaultValue() {
      return defaultValue;
    }
  }

  @EJB
  private VariablesFacade variablesFacade;

  // --- Typed reads ---

  /**
   * The stored value, as it is, when the table has a row with a value; the default otherwise.
   */
  public String getString(HopsworksSettingKeys key) {
    // Not trimmed, and a row holding "" returns "". Only the number and flag reads turn a blank
    // row into the default. A row whose value is null has no value, so the default is used.
    return storedValue(key).orElse(key.getDefaultValue());
  }

  /**
   * Like {@link #getString}, with every {@code ${env:NAME}} in the value replaced by the
   * environment variable NAME of this process; an unset variable is replaced by nothing, so a
   * setting that is only an unset placeholder reads as empty.
   */
  public String getEnvString(HopsworksSettingKeys key) {
    return resolveEnv(getString(key));
  }

  /**
   * True or false as stored (in any case); a value that is neither takes the default.
   */
  public boolean getBoolean(HopsworksSettingKeys key) {
    // Trimmed and compared in any case, so " TRUE " is true. A blank row takes the default.
    String value = nonBlankValue(key);
    if ("true".equalsIgnoreCase(value)) {
      return true;
    }
    if ("false".equalsIgnoreCase(value)) {
      return false;
    }
    // Logged on every read, because the value is read again on every call.
    LOGGER.log(Level.WARNING, "Setting {0} is \"{1}\", not true or false; using the default {2}",
      new Object[]{key.getKey(), value, key.getDefaultValue()});
    // A default that is not "true" in some case reads as false.
    return Boolean.parseBoolean(key.getDefaultValue().trim());
  }

  /**
   * The setting as an integer, null when neither the row nor the default holds a value.
   *
   * @throws IllegalArgumentException when the value is not an integer
   */
  public Integer getInt(HopsworksSettingKeys key) {
    // Integer.valueOf accepts "+5" and refuses "1.5" and values outside the int range.
    return parse(key, Integer::valueOf, "an integer");
  }

  /**
   * The setting as a long, null when neither the row nor the default holds a value.
   *
   * @throws IllegalArgumentException when the value is not an integer
   */
  public Long getLong(HopsworksSettingKeys key) {
    return parse(key, Long::valueOf, "an integer");
  }

  /**
   * The setting as a double, null when neither the row nor the default holds a value.
   *
   * @throws IllegalArgumentException when the value is not a number
   */
  public Double getDouble(HopsworksSettingKeys key) {
    // Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity".
    return parse(key, Double::valueOf, "a number");
  }

  private <T> T parse(HopsworksSettingKeys key, Function<String, T> parser, String expected) {
    String value = nonBlankValue(key);
    // Empty only when both the row and the default are blank. For example,
    // HOPSWORKS_ANALYTICS_PROJECT_ID with no row gives null.
    if (value.isEmpty()) {
      return null;
    }
    try {
      return parser.apply(value);
    } catch (NumberFormatException e) {
      // The wrapped exception names the key and the value. Callers catch IllegalArgumentException,
      // which also covers NumberFormatException.
      throw notANumber(key, value, expected, e);
    }
  }

  // --- Updates ---

  /**
   * Writes all the given rows (setting name to value) with the given visibility in one
   * transaction: either all of them are saved or, on a failure, none.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void updateVariablesAtomically(Map<String, String> variables, VariablesVisibility visibility) {
    // Null or empty writes nothing. The rows are written in the map's iteration order.
    if (variables == null || variables.isEmpty()) {
      return;
    }
    for (Map.Entry<String, String> variable : variables.entrySet()) {
      variablesFacade.updateVariable(variable.getKey(), variable.getValue(), visibility);
    }
  }

  /**
   * The id of the analytics system project, or null when none is recorded or the stored value is
   * not a number.
   */
  public Integer getHopsworksAnalyticsProjectId() {
    try {
      return getInt(HopsworksSettingKeys.HOPSWORKS_ANALYTICS_PROJECT_ID);
    } catch (IllegalArgumentException e) {
      LOGGER.log(Level.WARNING, "Ignoring the analytics project id: {0}", e.getMessage());
      return null;
    }
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void updateHopsworksAnalyticsProjectId(Integer projectId) {
    // Null is stored as "". Its blank default makes getInt read "" back as null, so the round trip
    // keeps null.
    variablesFacade.updateVariable(HopsworksSettingKeys.HOPSWORKS_ANALYTICS_PROJECT_ID.getKey(),
      projectId == null ? "" : projectId.toString(), VariablesVisibility.ADMIN);
  }

  // --- Derived settings ---

  /** Example: a HADOOP_DIR of /srv/hops/hadoop gives /srv/hops/hadoop/etc/hadoop. */
  public String getHadoopConfDir() {
    return getString(HopsworksSettingKeys.HADOOP_DIR) + "/etc/hadoop";
  }

  /**
   * The class path, as wildcards, of the Hadoop client jars under HADOOP_DIR, for containers that
   * load the Hadoop classes through JNI.
   */
  public String getHadoopClasspathGlob() {
    String share = getString(HopsworksSettingKeys.HADOOP_DIR) + "/share/hadoop/";
    StringBuilder glob = new StringBuilder();
    for (String component : new String[]{"common", "hdfs", "yarn", "mapreduce"}) {
      if (glob.length() > 0) {
        glob.append(':');
      }
      glob.append(share).append(component).append("/*:").append(share).append(component).append("/lib/*");
    }
    return glob.toString();
  }

  public String getSparkConfDir() {
    return getString(HopsworksSettingKeys.SPARK_DIR) + "/conf";
  }

  /** The conda environment the images run Python in, e.g. /srv/hops/anaconda/envs/python. */
  public String getAnacondaProjectDir() {
    // /srv/hops/anaconda plus "python" gives /srv/hops/anaconda/envs/python.
    return getString(HopsworksSettingKeys.ANACONDA_DIR) + "/envs/" + getString(HopsworksSettingKeys.CONDA_ENV_NAME);
  }

  public String getRStudioDir() {
    return getString(HopsworksSettingKeys.RSTUDIO_DIR);
  }

  /** The file holding the master encryption password, in the application's directory. */
  public String getHopsworksMasterEncPasswordFile() {
    // Paths.get joins the two parts with the platform's separator.
    return Paths.get(getString(HopsworksSettingKeys.HOPSWORKS_DIR), MASTER_ENC_PASSWORD_FILE_NAME).toString();
  }

  /** How long a proxy session lasts: the token lifetime plus the expiry leeway a token is given. */
  public long getJWTLifetimeMsPlusLeeway() {
    // Both keys have non-blank defaults, so neither read returns null. With the defaults: 3600000
    // + 60 * 1000 = 3660000 ms.
    long lifetimeMs = getLong(HopsworksSettingKeys.JWT_LIFETIME_MS);
    long leewaySec = getInt(HopsworksSettingKeys.JWT_EXP_LEEWAY_SEC);
    // The long 1000L keeps the product in long arithmetic.
    return lifetimeMs + leewaySec * 1000L;
  }

  public long getGitJwtExpMs() {
    // The default is "1800000", 30 minutes.
    return getLong(HopsworksSettingKeys.GIT_JWT_EXP_MS);
  }

  public PlatformConstants.CLOUD_TYPES getCloudType() {
    return PlatformConstants.CLOUD_TYPES.fromString(getString(HopsworksSettingKeys.CLOUD));
  }

  /**
   * How Jupyter servers and terminals reach HopsFS, from JUPYTER_REMOTE_FS_DRIVER ("hopsfsmount" or
   * "hdfscontentsmanager"); a value that is neither takes the default.
   */
  public RemoteFSDriverType getJupyterRemoteFsManager() {
    HopsworksSettingKeys key = HopsworksSettingKeys.JUPYTER_REMOTE_FS_DRIVER;
    // Trimmed, and a blank row takes the default.
    String value = nonBlankValue(key);
    try {
      return RemoteFSDriverType.fromString(value);
    } catch (IllegalArgumentException e) {
      LOGGER.log(Level.WARNING, "Setting {0} is \"{1}\", not a remote file system driver; using the default {2}",
        new Object[]{key.getKey(), value, key.getDefaultValue()});
      // The default must itself be a valid driver name, or this throws too.
      return RemoteFSDriverType.fromString(key.getDefaultValue());
    }
  }

  /** The client the HDFS contents manager of Jupyter reads files with. */
  public HdfsContentsManagerClient getHDFSContentsManagerClient() {
    // getString does not trim, so the value is trimmed here. An unknown or blank value makes
    // valueOf throw IllegalArgumentException.
    return HdfsContentsManagerClient.valueOf(getString(HopsworksSettingKeys.JUPYTER_HDFS_CONTENTS_MANAGER_CLIENT)
      .trim().toUpperCase(Locale.ROOT));
  }

  public enum HdfsContentsManagerClient {
    PYARROW,
    HOPSFS;

    public String getClientName() {
      // PYARROW gives "pyarrow", the same form as the setting's value.
      return name().toLowerCase(Locale.ROOT);
    }
  }

  /** Spark workloads are scheduled on Kubernetes. */
  public JobResourceManagerType getSparkJobScheduler() {
    return JobResourceManagerType.KUBERNETES;
  }

  /**
   * The engine of a base image: the Spark or Ray base image (DOCKER_BASE_IMAGE_SPARK/_RAY), else
   * plain Python.
   */
  public BaseImageEngineType getEngineTypeFromBaseImage(String baseImageName) {
    // Exact, case-sensitive match against the untrimmed stored names. Any other name, including
    // null, is PYTHON.
    if (getString(HopsworksSettingKeys.DOCKER_BASE_IMAGE_SPARK).equals(baseImageName)) {
      return BaseImageEngineType.SPARK;
    }
    if (getString(HopsworksSettingKeys.DOCKER_BASE_IMAGE_RAY).equals(baseImageName)) {
      return BaseImageEngineType.RAY;
    }
    return BaseImageEngineType.PYTHON;
  }

  /** True when the docker registry is the one the cloud provider manages. */
  public boolean isManagedDockerRegistryOnManagedCloud() {
    // A managed registry is treated as managed only when CLOUD names a cloud. With CLOUD blank
    // this is false.
    return getBoolean(HopsworksSettingKeys.MANAGED_DOCKER_REGISTRY)
      && getCloudType() != PlatformConstants.CLOUD_TYPES.NONE;
  }

  public String[] getDockerOperationsImagePullSecrets() {
    // " a, ,b " gives ["a", "b"], and blank gives an empty array.
    return splitList(getString(HopsworksSettingKeys.DOCKER_OPERATIONS_IMAGE_PULL_SECRETS));
  }

  public String[] getDockerOperationsManagedDockerSecrets() {
    return splitList(getString(HopsworksSettingKeys.DOCKER_OPERATIONS_MANAGED_DOCKER_SECRETS));
  }

  /**
   * The repository and tag of a base image, without the registry. Base images are tagged with the
   * platform version, e.g. "python:1.0.0"; on a cloud-managed registry they share the BASE_IMAGE_NAME
   * repository and the image name goes into the tag, e.g. "base:python_1.0.0".
   */
  public String constructBaseImageFormat(String baseImageName) {
    String version = getString(HopsworksSettingKeys.HOPSWORKS_VERSION);
    if (isManagedDockerRegistryOnManagedCloud()) {
      return getString(HopsworksSettingKeys.BASE_IMAGE_NAME) + ":" + baseImageName + "_" + version;
    }
    return baseImageName + ":" + version;
  }

  /**
   * The timeouts and reply limit of the RonDB management client; a value that is not a positive
   * number takes the key's default.
   */
  public RonDbManagementClientSettings getRonDbManagementClientSettings() {
    // Each value is checked on its own, so one bad row does not reset the others.
    return new RonDbManagementClientSettings(
      positiveInt(HopsworksSettingKeys.RONDB_MGM_CLIENT_CONNECTION_TIMEOUT_MS),
      positiveInt(HopsworksSettingKeys.RONDB_MGM_CLIENT_READ_TIMEOUT_MS),
      positiveInt(HopsworksSettingKeys.RONDB_MGM_CLIENT_MAX_RESPONSE_LINES));
  }

  // --- internals ---

  private Optional<String> storedValue(HopsworksSettingKeys key) {
    // A row whose value is null gives an empty Optional, the same as no row.
    return variablesFacade.getVariable(key.getKey()).map(Variables::getValue);
  }

  /** The trimmed stored value, or the trimmed default when there is no row or it is blank. */
  private String nonBlankValue(HopsworksSettingKeys key) {
    return storedValue(key).map(String::trim).filter(value -> !value.isEmpty())
      .orElse(key.getDefaultValue().trim());
  }

  private int positiveInt(HopsworksSettingKeys key) {
    try {
      Integer value = getInt(key);
      // Zero and negative values fall back silently; only unparsable ones are logged.
      if (value != null && value > 0) {
        return value;
      }
    } catch (IllegalArgumentException e) {
      LOGGER.log(Level.WARNING, "{0}; using the default {1}", new Object[]{e.getMessage(), key.getDefaultValue()});
    }
    // Used for null, non-positive and unparsable values alike.
    return Integer.parseInt(key.getDefaultValue());
  }

  private static IllegalArgumentException notANumber(HopsworksSettingKeys key, String value, String what,
    NumberFormatException cause) {
    return new IllegalArgumentException("Setting " + key.getKey() + " is \"" + value + "\", not " + what, cause);
  }

  private static String resolveEnv(String value) {
    // Skips the regex for values with no placeholder.
    if (value == null || !value.contains("${env:")) {
      return value;
    }
    Matcher matcher = ENV_PLACEHOLDER.matcher(value);
    StringBuilder resolved = new StringBuilder();
    while (matcher.find()) {
      // The environment of this server process, read on every call.
      String env = System.getenv(matcher.group(1));
      if (env == null) {
        LOGGER.log(Level.FINE, "Environment variable {0} is not set", matcher.group(1));
        env = "";
      }
      // quoteReplacement keeps '$' and '\' in the variable's value literal, instead of reading
      // them as group references.
      matcher.appendReplacement(resolved, Matcher.quoteReplacement(env));
    }
    // Keeps the text after the last placeholder.
    matcher.appendTail(resolved);
    return resolved.toString();
  }

  private static String[] splitList(String value) {
    if (value == null || value.isBlank()) {
      return new String[0];
    }
    return Arrays.stream(value.split(","))
      .map(String::trim)
      .filter(name -> !name.isEmpty())
      .toArray(String[]::new);
  }
}
