/*
 * Manages Spark operator SparkApplication custom resources on Kubernetes. It creates them in a
 * project's namespace, deletes them by name or by label in any namespace, and kills a running
 * execution. The create, delete and exec calls go through handleClientOp, which runs a KubeRunner
 * through KubeClientService and rethrows IOException as KubernetesClientException. A kill first
 * finds the driver pod by the operator's app-name label and spark-role=driver. A driver that is
 * not Running has its pod deleted; a Running driver has its Spark parent process sent SIGKILL
 * through a pod exec. The two delete methods and killExecution are @Asynchronous, so their callers
 * do not wait for the Kubernetes calls.
 */
package io.hops.hopsworks.jobs.spark;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.ExecListener;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.kube.jobs.spark.operator.SparkJobResource;
import io.hops.hopsworks.jobs.spark.util.KubeSparkExecutionFinalizer;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.AsyncResult;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeSparkClientService {
  
  private static final Logger LOGGER = Logger.getLogger(KubeSparkClientService.class.getName());

  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private KubeSparkExecutionFinalizer kubeSparkExecutionFinalizer;
  @EJB
  private Settings settings;
  

  /**
   * Runs synchronously, so a KubernetesClientException from the create reaches the caller
   * directly.
   */
  public void createSparkJob(Project project, SparkJobResource jobResource) throws KubernetesClientException {
    CustomResourceDefinitionContext crdContext = getSparkApplicationCrdContext();
    
    handleClientOp(client ->
      client.genericKubernetesResources(crdContext)
        .inNamespace(project.getNamespace())
        .resource(jobResource)
        .create()
    );
  }
  
  @Asynchronous
  public Future<Void> delete(Project project, String submissionId) {
    // submissionId is used as the SparkApplication resource name inside the project's namespace.
    CustomResourceDefinitionContext crdContext = getSparkApplicationCrdContext();
    handleClientOp(client ->
      client.genericKubernetesResources(crdContext)
        .inNamespace(project.getNamespace())
        .withName(submissionId)
        .delete()
    );
    return new AsyncResult<>(null);
  }
  
  @Asynchronous
  public Future<Void> delete(Map<String, String> labels) {
    CustomResourceDefinitionContext crdContext = getSparkApplicationCrdContext();
    // Matches SparkApplications carrying all of the given labels, across every namespace rather
    // than one project's.
    handleClientOp(client ->
      client.genericKubernetesResources(crdContext)
        .inAnyNamespace()
        .withLabels(labels)
        .delete()
    );
    
    return new AsyncResult<>(null);
  }
  
  @Asynchronous
  public void killExecution(Execution execution) {
    // The execution's appId serves as the SparkApplication name, the same value used as
    // submissionId by delete.
    killSparkApplication(execution.getJob().getProject(), execution.getAppId());
  }
  
  private void killSparkApplication(Project project, String submissionId) {
    //kill driver if necessary
    Map<String, String> labels = new HashMap<>();
    labels.put("sparkoperator.k8s.io/app-name", submissionId);
    labels.put("spark-role", "driver");
  
    String kubeProjectNs = project.getNamespace();
    List<Pod> pods = kubeClientService.getPods(kubeProjectNs, labels);
    // Only the first matching pod is used; when none match, the overload below logs at FINE and
    // returns.
    Pod driverPod = pods.isEmpty() ? null : pods.get(0);
  
    killSparkApplication(driverPod, project, submissionId);
  }
  
  private void killSparkApplication(Pod driverPod, Project project, String submissionId) {
    String kubeProjectNs = project.getNamespace();
    if (driverPod == null) {
      LOGGER.log(Level.FINE, "No driver pod found for SparkApplication: " + submissionId +
        ", in project: " + project.getName());
      return;
    }
  
    // Phase checks ignore case. A Terminating pod is deleted with the configured grace period, and
    // any other non-Running phase such as Pending or Failed with 0, meaning at once.
    if (!"Running".equalsIgnoreCase(driverPod.getStatus().getPhase())) {
      int gracePeriod = !"Terminating".equalsIgnoreCase(driverPod.getStatus().getPhase()) ? 0
        : settings.getInt(Settings.HopsworksSettingKeys.SPARK_POD_KILL_GRACE_PERIOD_SECONDS);
      try {
        // A failed delete is only logged, so the kill never throws to the asynchronous caller.
        kubeClientService.deletePod(kubeProjectNs, driverPod.getMetadata().getName(), gracePeriod);
      } catch (KubernetesClientException ex) {
        LOGGER.log(Level.WARNING, "Failed to delete driver pod for SparkApplication: " + submissionId +
          ", in project: " + project.getName(), ex);
      }
      return;
    }
    //Send SIGKILL to spark parent process
    killSparkProcessInDriver(driverPod, project, submissionId);
  }
  
  private void killSparkProcessInDriver(Pod driverPod, Project project, String submissionId) {
    try {
      String kubeProjectNs = project.getNamespace();
      // The spark-app-selector label value is read only for the log message in onClose.
      String applicationId = driverPod.getMetadata().getLabels().get("spark-app-selector");
      
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
      
      // The shell reads the PID that was written to /tmp/spark_ps_parent_pid inside the driver
      // container and sends it kill -9.
      String[] command = new String[] {"/bin/sh", "-c",
        "pid=$(cat /tmp/spark_ps_parent_pid); kill -9 $pid"
      };
      
      // Runs in the spark-kubernetes-driver container. stdout and stderr are collected into the
      // buffers so onClose can log them with the exit code.
      handleClientOp(client -> client.pods().inNamespace(kubeProjectNs).withName(driverPod.getMetadata().getName())
        .inContainer("spark-kubernetes-driver")
        .writingOutput(outputStream)
        .writingError(errorStream)
        .usingListener(new ExecListener() {
          @Override
          public void onFailure(Throwable t, ExecListener.Response response) {
            LOGGER.log(Level.WARNING, "Failed to kill SparkApplication: " + submissionId + ", in project: " +
              project.getName(), t);
          }
          
          @Override
          public void onClose(int code, String reason) {
            LOGGER.log(Level.INFO, "Killing SparkApplication: " + "submissionId + " + submissionId +
              ", in project: " + project.getName() + ", with applicationId: " + applicationId +
              ". Command finished with code: " + code + ", reason: " + reason +
              ". Output: " + outputStream + ". Error: " + errorStream);
          }
        }).exec(command));
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Failed to kill SparkApplication: " + submissionId + ", in project: " +
        project.getName(), ex);
    }
  }
  
  public <T> T handleClientOp(KubeRunner<T> op) throws KubernetesClientException {
    // IOException is wrapped with the same message and cause, so callers deal with only
    // KubernetesClientException.
    return kubeClientService.handleClientOp(client -> {
      try {
        return op.run(client);
      } catch (IOException e) {
        throw new KubernetesClientException(e.getMessage(), e);
      }
    });
  }
  
  /**
   * A lambda that, unlike the function passed to KubeClientService, may throw IOException;
   * handleClientOp converts it.
   */
  public interface KubeRunner<T> {
    T run(KubernetesClient client) throws KubernetesClientException, IOException;
  }
  
  /**
   * A new context is built on each call. Group, version, plural and Namespaced scope must agree
   * with the SparkApplication CRD in the cluster for the resource calls to resolve.
   */
  public CustomResourceDefinitionContext getSparkApplicationCrdContext() {
    return new CustomResourceDefinitionContext.Builder()
      .withGroup("sparkoperator.k8s.io")
      .withScope("Namespaced")
      .withVersion("v1beta2")
      .withPlural("sparkapplications")
      .build();
  }
}
