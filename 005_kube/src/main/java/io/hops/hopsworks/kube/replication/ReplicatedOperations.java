/*
 * Records Kubernetes resource changes as ReplicatedOperation rows, but only when multi-region mode
 * is enabled and this is the primary region; otherwise the calls do nothing. Each row keeps the
 * resource as JSON, together with namespace, kind, verb, criticality and creation time, and is
 * persisted through the facade. The protected setters let tests replace the injected controller
 * and facade.
 */
package io.hops.hopsworks.kube.replication;

import com.google.common.annotations.VisibleForTesting;

import io.fabric8.kubernetes.api.model.KubernetesResource;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.hops.hopsworks.multiregion.MultiRegionController;
import io.hops.hopsworks.persistence.entity.kube.operations.ReplicatedOperation;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.time.LocalDateTime;

@Stateless
public class ReplicatedOperations {
  @EJB
  private MultiRegionController multiRegionController;
  @EJB
  private ReplicatedOperationFacade replicatedOperationFacade;
  
  @VisibleForTesting
  protected void setMultiRegionController(MultiRegionController multiRegionController) {
    this.multiRegionController = multiRegionController;
  }
  
  @VisibleForTesting
  protected void setReplicatedOperationFacade(ReplicatedOperationFacade replicatedOperationFacade) {
    this.replicatedOperationFacade = replicatedOperationFacade;
  }
  
  /**
   * Save replication operation with high criticality
   */
  public <T extends KubernetesResource> void saveReplicatedOperation(String namespace,
    ReplicatedOperation.Kind kind,
    ReplicatedOperation.Verb verb,
    T resource) {
    saveReplicatedOperation(namespace, kind, verb, resource, ReplicatedOperation.Criticality.High);
  }
  
  public <T extends KubernetesResource> void saveReplicatedOperation(String namespace,
    ReplicatedOperation.Kind kind,
    ReplicatedOperation.Verb verb,
    T resource,
    ReplicatedOperation.Criticality criticality) {
    // Both checks must pass; a disabled or secondary region writes nothing and raises no error, so
    // callers cannot tell from the call that it was skipped.
    if (multiRegionController.isEnabled() && multiRegionController.isPrimaryRegion()) {
      ReplicatedOperation replicatedOperation = new ReplicatedOperation();
      replicatedOperation.setCreatedAt(getNow());
      replicatedOperation.setNamespace(namespace);
      replicatedOperation.setKind(kind);
      replicatedOperation.setVerb(verb);
      replicatedOperation.setCriticality(criticality);
      // The row stores the fabric8 resource as JSON text, not as an object reference.
      replicatedOperation.setResource(Serialization.asJson(resource));
      replicatedOperationFacade.save(replicatedOperation);
    }
  }
  
  /**
   * createdAt uses zone-less local time, which matches the LocalDateTime cutoff that
   * getOperationsOlderThan compares against.
   */
  private LocalDateTime getNow() {
    return LocalDateTime.now();
  }
}
