/*
 * Shared constants for the Ray operator integration. They cover CRD coordinates for RayJob and
 * RayCluster, the job submission mode, names of secrets, a config map, ports, a container and a
 * volume, and several label keys and values. Both CRDs use group "ray.io" and version "v1", and
 * differ only in kind and plural.
 */
package io.hops.hopsworks.jobs.ray.operator;

public class RayOperatorConstants {
  /**
   * Kubernetes' scope value for a custom resource that lives inside a namespace.
   */
  public static final String CRD_SCOPE = "Namespaced";
  public static final String RAY_JOB_CRD_KIND = "RayJob";
  public static final String RAY_JOB_CRD_GROUP = "ray.io";
  public static final String RAY_JOB_CRD_VERSION = "v1";
  public static final String RAY_JOB_CRD_PLURAL = "rayjobs";
  public static final String JOB_SUBMISSION_MODE = "K8sJobMode";
  public static final String CERTS_SECRET_NAME = "certs";
  public static final String HADOOP_CONF_CONFIG_MAP_NAME = "hadoopconf";
  public static final String JWT_SECRET_NAME = "jwt";
  /**
   * Only the GCS server port has both a name and a number here. Dashboard and client have just
   * names, and the metrics port has just a number.
   */
  public static final String RAY_HEAD_NODE_GCS_SERVER_PORT_NAME = "gcs-server";
  public static final Integer RAY_HEAD_NODE_GCS_SERVER_PORT = 6379;
  public static final String RAY_DASHBOARD_PORT_NAME = "dashboard";
  public static final Integer RAY_HEAD_SERVICE_METRICS_PORT = 8080;
  public static final String RAY_CLIENT_PORT_NAME = "client";
  public static final String NODE_TYPE = "node-type";
  public static final String RAY_HEAD_CONTAINER_NAME = "ray-head";
  public static final String JUPYTER_KERNEL_ID_LABEL = "jupyter-kernel-id";
  public static final String JUPYTER_PROJECT_ID_LABEL = "jupyter-project-id";
  /**
   * This key and the value below form one label pair.
   */
  public static final String JUPYTER_RAY_CLUSTER_APP_KEY = "hops-app";
  public static final String JUPYTER_RAY_CLUSTER_APP_VALUE = "jupyter-ray-cluster";
  public static final String RAY_CERTS_PEMS_VOLUME_NAME = "certs-pems";
  public static final String SUBMISSION_ID_LABEL = "submission-id";
  public static final String RAY_CLUSTER_CRD_KIND = "RayCluster";
  public static final String RAY_CLUSTER_CRD_GROUP = "ray.io";
  public static final String RAY_CLUSTER_CRD_VERSION = "v1";
  public static final String RAY_CLUSTER_CRD_PLURAL = "rayclusters";
  /**
   * A lowercase state string. An equals test against a RayClusterStatus state is case-sensitive,
   * so "Ready" would not match.
   */
  public static final String RAY_CLUSTER_READY_STATE = "ready";
}
