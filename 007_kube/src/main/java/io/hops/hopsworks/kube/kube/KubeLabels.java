/*
 * Keys of the Kubernetes labels put on project workloads: project id, owner and running user
 * (plain and project-scoped names), compute and deployment type, and job name, id, type and
 * execution.
 */
package io.hops.hopsworks.kube.kube;

public class KubeLabels {
  public static final String PROJECT_ID_LABEL = "project-id";
  public static final String OWNER_USER_LABEL = "owner";
  public static final String OWNER_PROJECT_USER_LABEL = "owner-project-user";
  public static final String RUNNING_USER_LABEL = "user";
  public static final String RUNNING_PROJECT_USER_LABEL = "user-project-user";
  public static final String COMPUTE_TYPE_LABEL = "compute-type";
  public static final String DEPLOYMENT_TYPE_LABEL = "deployment-type";
  public static final String JOB_NAME_LABEL = "job-name";
  public static final String JOB_ID_LABEL = "job-id";
  public static final String JOB_TYPE_LABEL = "job-type";
  /**
   * The key is "execution", and it holds the execution id.
   */
  public static final String EXECUTION_ID_LABEL = "execution";
}
