/*
 * Creates Kueue LocalQueues in a project's Kubernetes namespace, using the project name as the
 * namespace. The default path reads both queue names from settings and hands off to
 * createLocalQueue. That method builds the resource, refuses to continue if a queue of that name
 * already exists, and then submits it through QueueKubernetesClientService, wrapping failures in
 * KubeException.
 */
package io.hops.hopsworks.kube.kube.kueue.localqueue;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ProjectLocalQueuesController {

  @EJB
  private Settings settings;
  @EJB
  private QueueKubernetesClientService queueKubernetesClientService;

  public void createProjectDefaultLocalQueue(String projectName) throws KubeException {
    String localQueueName = settings.getString(Settings.HopsworksSettingKeys.KUEUE_PROJECT_DEFAULT_LOCAL_QUEUE);
    String clusterQueueName = settings.getString(Settings.HopsworksSettingKeys.KUEUE_PROJECT_DEFAULT_CLUSTER_QUEUE);

    // Returns without error or action when Kueue is not installed or when either default queue
    // name is null or empty.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.KUEUE_INSTALLED) ||
        Strings.isNullOrEmpty(localQueueName) ||
        Strings.isNullOrEmpty(clusterQueueName)) {

      return;
    }

    createLocalQueue(projectName, localQueueName, clusterQueueName);
  }

  public void createLocalQueue(String projectName, String localQueueName, String clusterQueueName)
      throws KubeException {

    LocalQueueResource localQueueResource = new LocalQueueResource();
    setLocalQueueMetadata(localQueueResource, projectName, localQueueName);
    localQueueResource.setSpec(createLocalQueueSpec(clusterQueueName));

    // The lookup runs before creation, so a queue with the same name in the namespace ends the
    // call with LOCAL_QUEUE_ALREADY_EXISTS rather than being replaced.
    LocalQueueResource existingQueue = queueKubernetesClientService.getLocalQueue(projectName, localQueueName);

    if (existingQueue != null) {
      throw new KubeException(
          RESTCodes.KubeErrorCode.LOCAL_QUEUE_ALREADY_EXISTS,
          Level.INFO,
          "Local queue already exists",
          "Local queue with name: " + localQueueName + " already exists in project: " + projectName
      );
    }

    // Any exception raised by the submit call is rethrown as LOCAL_QUEUE_CREATION_FAILED, with the
    // original kept as its cause.
    try {
      queueKubernetesClientService.createLocalQueue(projectName, localQueueResource);
    } catch (Exception ex) {
      throw new KubeException(
          RESTCodes.KubeErrorCode.LOCAL_QUEUE_CREATION_FAILED,
          Level.INFO,
          "Local queue creation failed",
          "Failed to create local queue: " + localQueueName + " in project: " + projectName,
          ex
      );
    }
  }

  /**
   * Ends by installing a new ObjectMeta that carries only the queue name and the project
   * namespace, so any labels or other metadata set earlier are replaced.
   */
  private void setLocalQueueMetadata(LocalQueueResource localQueueResource, String projectName,
                                     String localQueueName) {
    ObjectMeta objectMeta = new ObjectMeta();

    if (localQueueResource.getMetadata() == null) {
      localQueueResource.setMetadata(new ObjectMeta());
    }

    objectMeta.setName(localQueueName);
    objectMeta.setNamespace(projectName);

    localQueueResource.setMetadata(objectMeta);
  }

  /**
   * New queues are given StopPolicy.NONE, which serializes as "None" in the spec.
   */
  public LocalQueueSpec createLocalQueueSpec(String clusterQueueName) {
    return new LocalQueueSpec.Builder()
        .withClusterQueue(clusterQueueName)
        .withStopPolicy(StopPolicy.NONE)
        .build();
  }
}
