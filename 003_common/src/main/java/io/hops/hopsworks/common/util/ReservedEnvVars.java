package io.hops.hopsworks.common.util;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Centralized list of environment variables reserved for platform-managed use.
 * <p>
 * Names match exactly (case-sensitive); prefixes in {@link #RESERVED_PREFIXES}
 * are matched case-sensitively as well.
 * <p>
 * Names in {@link #PREFIX_EXEMPTIONS} are allowed through even though they
 * share a reserved prefix.
 */
public final class ReservedEnvVars {

  private ReservedEnvVars() {
    // utility class
  }

  /**
   * Exact-match reserved env var names.
   */
  public static final Set<String> RESERVED_NAMES = ImmutableSet.of(
      // API key material
      "API_KEY",
      "API_KEY_FILE",
      "SERVING_API_KEY",
      "HOPSWORKS_API_KEY",

      // Hadoop / HDFS auth
      "HADOOP_USER_NAME",
      "LIBHDFS_DEFAULT_USER",
      "LIBHDFS_DEFAULT_FS",
      "LIBHDFS_CLIENT_CERTIFICATE",
      "LIBHDFS_ROOT_CA_BUNDLE",
      "LIBHDFS_CLIENT_KEY",
      "ARROW_LIBHDFS_DIR",
      "HDFS_USER",

      // Service discovery & TLS material
      "REST_ENDPOINT",
      "HOPSWORKS_REST_ENDPOINT",
      "HOPSWORKS_PUBLIC_HOST",
      "MATERIAL_DIRECTORY",
      "MATERIALISATION_DIR",
      "SECRETS_DIR",
      "PEMS_DIR",
      "CERTS_DIR",
      "HADOOP_HOME",
      "NAMENODE_PORT",
      "CONDAPATH",
      "IS_KUBE",
      "IS_TLS",
      "BASE_DIR",
      "BASE_ENV",
      "FUSE_DIR",
      "PROJECT_PATH",

      // App values
      "APP_FILES",
      "APP_FILE",
      "APP_ARGS",
      "APP_DIR",
      "APP_PATH",
      "APP_ID",
      "APP_KIND",
      "APP_BASE_URL_PATH",
      "APP_PORT",
      "STREAMLIT_BASE_URL_PATH",
      "STREAMLIT_PORT",
      "NODE_NAME",
      "LOGS_PATH",

      // Project context
      "PROJECT_ID",
      "PROJECT_NAME",
      "HOPSWORKS_PROJECT_ID",
      "HOPSWORKS_PROJECT_NAME",
      "PYTHON_BIN",

      // Model Registry / deployment context
      "DEPLOYMENT_ID",
      "DEPLOYMENT_NAME",
      "DEPLOYMENT_VERSION",
      "MODEL_NAME",
      "MODEL_VERSION",
      "MODEL_FILES_PATH",
      "ARTIFACT_FILES_PATH",
      "SCRIPT_PATH",
      "SCRIPT_NAME",
      "IS_PREDICTOR",
      "STORAGE_URI",

      // Kafka / Elastic / logger config
      "KAFKA_BROKERS",
      "ELASTIC_ENDPOINT",
      "FEATURE_LOGGER_CLIENT_POOL_SIZE",
      "FEATURE_LOGGER_CLIENT_REQ_TIMEOUT",
      "FEATURE_LOGGER_QUEUE_SIZE",
      "FEATURE_LOGGER_BATCH_BYTES",
      "FEATURE_LOGGER_BATCH_SECONDS",

      // Serving listener ports / kserve runtime
      "GRPCPORT",
      "RESTPORT",
      "UVICORN_PORT",
      "FILE_SYSTEM_POLLING_INTERVAL_SECS",
      "ENABLE_BATCHING",
      "PORT",
      "K_SERVICE",
      "K_REVISION",
      "K_CONFIGURATION",

      // PySpark executor config
      "IS_PYSPARK_EXECUTOR",
      "SPARK_USER_NAME",
      "SPARK_APPLICATION_ID",
      "SPARK_EXECUTOR_ID",
      "SPARK_EXECUTOR_POD_IP",
      "SPARK_EXECUTOR_POD_NAME",
      "SPARK_RESOURCE_PROFILE_ID",
      "SPARK_DRIVER_BIND_ADDRESS",
      "SPARK_DRIVER_URL",
      "SPARK_CONFIG_DIR",
      "SPARK_CONFIG_DRIVER_POD_NAME",
      "SPARK_CONFIG_DRIVER_HOST",
      "SPARK_JUPYTER_HEADLESS_SERVICE_NAME",

      // Ray cluster start
      "RAY_CLUSTER_START_WAIT_TIME_SECONDS",
      "RAY_CLUSTER_CONFIG_FILE_PATH",

      // Telemetry / Observability
      "CLAUDE_CODE_ENABLE_TELEMETRY",
      "OTEL_METRICS_EXPORTER",
      "OTEL_LOGS_EXPORTER",
      "OTEL_TRACING_STORAGE",
      "TRACELOOP_BASE_URL",
      "OTEL_EXPORTER_OTLP_ENDPOINT",
      "OTEL_EXPORTER_OTLP_PROTOCOL",
      "OTEL_EXPORTER_OTLP_TRACES_ENDPOINT",
      "OTEL_EXPORTER_OTLP_TRACES_PROTOCOL");

  /**
   * Prefix-match reserved namespaces.
   */
  public static final Set<String> RESERVED_PREFIXES = ImmutableSet.of(
      "HOPS_",
      "HOPSWORKS_",
      "HOPSFS_",
      "AGENT_"
  );

  /**
   * Specific reserved-prefix names that are nevertheless allowed.
   */
  public static final Set<String> PREFIX_EXEMPTIONS = ImmutableSet.of(
      "HOPS_START_TIME",
      "HOPS_END_TIME"
  );

  /**
   * @return true iff {@code name} is a reserved env var name.
   */
  public static boolean isReserved(String name) {
    // Null or empty names are never reserved.
    if (name == null || name.isEmpty()) {
      return false;
    }
    // Exemptions are checked first, so "HOPS_START_TIME" passes even though it has the reserved
    // "HOPS_" prefix.
    if (PREFIX_EXEMPTIONS.contains(name)) {
      return false;
    }
    // Matching is case-sensitive, so "api_key" is not reserved while "API_KEY" is.
    if (RESERVED_NAMES.contains(name)) {
      return true;
    }
    // Any name with a reserved prefix is caught, for example "HOPS_FOO" or "AGENT_X", even if it
    // is not listed in RESERVED_NAMES.
    for (String prefix : RESERVED_PREFIXES) {
      if (name.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the subset of names in {@code envVars} that collide with the
   * reserved set, in the order they appear in the input list.
   * <p>
   * Each {@code envVars} entry must be in {@code KEY=VALUE} form
   * (see {@link #findMatching}).
   */
  public static List<String> findReserved(List<String> envVars) {
    // Only names are returned, never values, so the result can be logged or shown without exposing
    // the values.
    return findMatching(envVars, ReservedEnvVars::isReserved);
  }

  /**
   * Returns the subset of names in {@code envVars} whose <em>name</em>
   * matches the given predicate, in input order. Each entry must be in
   * {@code KEY=VALUE} form; only the substring before the first {@code '='}
   * is passed to {@code nameMatches}. Entries with an empty key
   * (leading {@code '='} or no {@code '='} at all) are skipped, as are
   * {@code null} list entries.
   */
  public static List<String> findMatching(List<String> envVars,
      Predicate<String> nameMatches) {
    // A null list yields an empty, modifiable list rather than null.
    List<String> offenders = new ArrayList<>();
    if (envVars == null) {
      return offenders;
    }
    for (String kv : envVars) {
      if (kv == null) {
        continue;
      }
      int eq = kv.indexOf('=');
      // A result of -1 (no '=') and 0 (leading '=') are both skipped, so "FOO" and "=x" are
      // ignored.
      if (eq <= 0) {
        continue;
      }
      // Only text up to the first '=' is the name, so "API_KEY=a=b" yields "API_KEY". Duplicates
      // in the input appear twice in the result.
      String name = kv.substring(0, eq);
      if (nameMatches.test(name)) {
        offenders.add(name);
      }
    }
    return offenders;
  }
}
