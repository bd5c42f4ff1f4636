/*
 * Holds the string and port constants shared by the Ray operator code. These are the group,
 * version, kind and plural that identify the RayJob and RayCluster custom resources, and the names
 * of the secrets and config map a job needs. They also cover port names and numbers on the head
 * node, and pod label keys and values.
 */
package io.hops.hopsworks.common.kube.jobs.ray.operator;

public class RayOperatorConstants {

  //Ray Job CRD Related
  public static final String CRD_SCOPE = "Namespaced";
  /**
   * Kind, group, version and plural together address the custom resource on the Kubernetes API;
   * RayJob and RayCluster share group ray.io and version v1 and differ only in kind and plural.
   */
  public static final String RAY_JOB_CRD_KIND = "RayJob";
  public static final String RAY_JOB_CRD_GROUP = "ray.io";
  public static final String RAY_JOB_CRD_VERSION = "v1";
  public static final String RAY_JOB_CRD_PLURAL = "rayjobs";
  public static final String JOB_SUBMISSION_MODE = "K8sJobMode";

  //Required secrets and config map names
  public static final String CERTS_SECRET_NAME = "certs";
  public static final String HADOOP_CONF_CONFIG_MAP_NAME = "hadoopconf";
  public static final String JWT_SECRET_NAME = "jwt";

  //Ray Ports related
  public static final String RAY_HEAD_NODE_GCS_SERVER_PORT_NAME = "gcs-server";
  public static final Integer RAY_HEAD_NODE_GCS_SERVER_PORT = 6379;
  public static final String RAY_DASHBOARD_PORT_NAME = "dashboard";
  public static final Integer RAY_HEAD_SERVICE_METRICS_PORT = 8080;
  public static final String RAY_CLIENT_PORT_NAME = "client";

  //Labels
  public static final String NODE_TYPE = "node-type";
  public static final String RAY_HEAD_CONTAINER_NAME = "ray-head";
  public static final String JUPYTER_KERNEL_ID_LABEL = "jupyter-kernel-id";
  public static final String JUPYTER_PROJECT_ID_LABEL = "jupyter-project-id";
  /**
   * Key and value form one label pair, hops-app=jupyter-ray-cluster.
   */
  public static final String JUPYTER_RAY_CLUSTER_APP_KEY = "hops-app";
  public static final String JUPYTER_RAY_CLUSTER_APP_VALUE = "jupyter-ray-cluster";

  // Ray certs pems volume name
  public static final String RAY_CERTS_PEMS_VOLUME_NAME = "certs-pems";

  //Submission ID label
  public static final String SUBMISSION_ID_LABEL = "submission-id";

  //Ray Cluster CRD Related
  public static final String RAY_CLUSTER_CRD_KIND = "RayCluster";
  public static final String RAY_CLUSTER_CRD_GROUP = "ray.io";
  public static final String RAY_CLUSTER_CRD_VERSION = "v1";
  public static final String RAY_CLUSTER_CRD_PLURAL = "rayclusters";
  public static final String RAY_CLUSTER_READY_STATE = "ready";

}
