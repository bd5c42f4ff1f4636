/*
 * Replays replicated Kubernetes operations, stored as ReplicatedOperation records, on a region
 * that is not the primary one. init schedules apply every 10 seconds only when multi-region
 * support is enabled. Each tick returns at once on the primary region or on a node that is not the
 * cluster primary; otherwise it takes a batch of new records and applies each under a back-off
 * retry. applyOperation picks a per-kind method by the record's kind; that method deserializes the
 * stored JSON and runs the record's verb through the Kubernetes client. An applied record is
 * deleted; a failed Low-criticality record is marked Failed, and any other failure is rethrown and
 * ends the tick.
 */
package io.hops.hopsworks.kube.replication;

import com.google.common.annotations.VisibleForTesting;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.KubernetesResource;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceList;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.ServiceAccount;
import io.fabric8.kubernetes.api.model.rbac.Role;
import io.fabric8.kubernetes.api.model.rbac.RoleBinding;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.multiregion.MultiRegionController;
import io.hops.hopsworks.persistence.entity.kube.operations.ReplicatedOperation;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.ejb.AccessTimeout;
import jakarta.ejb.EJB;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;

import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.util.BackOff;
import org.apache.hadoop.util.ExponentialBackOff;

@Singleton
@Startup
public class ReplicatedOperationsApplier {
  private static final Logger LOG = Logger.getLogger(ReplicatedOperationsApplier.class.getName());

  @Resource
  private TimerService timerService;
  @EJB
  private ReplicatedOperationFacade replicatedOperationFacade;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private MultiRegionController multiRegionController;
  @EJB
  private PayaraClusterManager payaraClusterManager;


  /**
   * The protected setters let tests inject mocks in place of the container-injected beans.
   */
  @VisibleForTesting
  protected void setTimerService(TimerService timerService) {
    this.timerService = timerService;
  }

  @VisibleForTesting
  protected void setReplicatedOperationFacade(ReplicatedOperationFacade replicatedOperationFacade) {
    this.replicatedOperationFacade = replicatedOperationFacade;
  }

  @VisibleForTesting
  protected void setKubeClientService(KubeClientService kubeClientService) {
    this.kubeClientService = kubeClientService;
  }

  @VisibleForTesting
  protected void setMultiRegionController(MultiRegionController multiRegionController) {
    this.multiRegionController = multiRegionController;
  }

  @VisibleForTesting
  protected void setPayaraClusterManager(PayaraClusterManager payaraClusterManager) {
    this.payaraClusterManager = payaraClusterManager;
  }
  
  /**
   * Protected so tests can override which node counts as the cluster primary.
   */
  protected boolean amIPrimary() {
    return payaraClusterManager.amIThePrimary();
  }

  @PostConstruct
  public void init() {
    if (multiRegionController.isEnabled()) {
      // An initial delay of 0 makes the first run immediate. The timer is non-persistent, so it is
      // not stored across server restarts and is recreated by init on each start.
      Duration interval = Duration.of(10, ChronoUnit.SECONDS);
      timerService.createIntervalTimer(0, interval.toMillis(),
          new TimerConfig("Replicated Kubernetes operations applier", false));
      LOG.log(Level.INFO, "Scheduled to run Replicated Kubernetes operations applier every " + interval);
    } else {
      LOG.log(Level.INFO, "Skip scheduling " + ReplicatedOperationsApplier.class.getSimpleName() +
          " because MultiRegion configuration is disabled");
    }
  }

  /**
   * A new policy is built for each operation, so every record gets its own retry budget: 500 ms
   * initial wait, growth factor 1.7, waits capped at 5000 ms, and at most 5 retries.
   */
  @VisibleForTesting
  protected BackOff backOffPolicy() {
    return new ExponentialBackOff.Builder()
      .setInitialIntervalMillis(500)
      .setMaximumIntervalMillis(5000)
      .setMaximumRetries(5)
      .setMultiplier(1.7)
      .build();
  }

  /**
   * The WRITE lock lets only one apply run at a time; a tick that waits longer than 100 seconds
   * for the lock fails with a concurrent-access timeout instead of queuing.
   */
  @Lock(LockType.WRITE)
  @AccessTimeout(value = 100, unit = TimeUnit.SECONDS)
  @Timeout
  public void apply() throws IOException {
    // Both conditions are checked on every tick because region role and cluster primary can change
    // after init.
    if (multiRegionController.isPrimaryRegion() || !amIPrimary()) {
      return;
    }

    List<ReplicatedOperation> ops = replicatedOperationFacade.getBatchOfNew();
    for (ReplicatedOperation op: ops) {
      String jsonResource = op.getResource();
      LOG.log(Level.FINE, "Applying Kubernetes operation: "
          + op.getId() + " - " + op.getNamespace() + "/" + op.getVerb() + "/" + op.getKind() + "/" + jsonResource);
      try {
        // Only IOException is wrapped as the retryable exception here; other exceptions, such as
        // an unsupported kind or verb, leave performAction unwrapped.
        RetryableReplicatedOperation<Void> retryableOp = new RetryableReplicatedOperation<Void>(backOffPolicy()) {
          @Override
          public Void performAction() throws RetryableReplicatedOperationException {
            try {
              applyOperation(op);
              return null;
            } catch (IOException ex) {
              throw new RetryableReplicatedOperationException(ex);
            }
          }
        };
        retryableOp.tryOperation();
        // The record is deleted only after the operation succeeded, so it will not be fetched as
        // new again.
        replicatedOperationFacade.remove(op);
      } catch (Exception e) {
        // A failure that is not Low criticality leaves this record as it is and skips the rest of
        // the batch for this tick by rethrowing. A Low failure is recorded as Failed, and the loop
        // moves on.
        if (!op.getCriticality().equals(ReplicatedOperation.Criticality.Low)) {
          LOG.log(Level.SEVERE, "Error applying operation with ID " + op.getId() + " and criticality "
              + op.getCriticality(), e);
          throw e;
        } else {
          LOG.log(Level.WARNING, "Cannot apply operation with ID " + op.getId()
              + " but criticality is Low so moving on", e);
          op.setStatus(ReplicatedOperation.Status.Failed);
          replicatedOperationFacade.update(op);
        }
      }
    }
  }

  private KubernetesClient client() {
    return kubeClientService.getClient();
  }

  @VisibleForTesting
  protected void applyOperation(ReplicatedOperation op) throws IOException {
    KubernetesClient client = client();
    switch (op.getKind()) {
      case Namespace:
        namespaceOperation(client, op);
        break;
      case ConfigMap:
        configMapOperation(client, op);
        break;
      case Secret:
        secretOperation(client, op);
        break;
      case Role:
        roleOperation(client, op);
        break;
      case RoleBinding:
        roleBindingsOperation(client, op);
        break;
      case ServiceAccount:
        serviceAccountOperation(client, op);
        break;
      default:
        throw new IllegalArgumentException("Unsupported Kind: " + op.getKind());
    }
  }

  /**
   * The target namespace comes from the record, not from the deserialized resource's metadata.
   */
  private String getNamespace(ReplicatedOperation op) {
    return op.getNamespace();
  }
  
  /**
   * Namespaces are cluster-scoped, so no inNamespace call is made, and only Create and Delete are
   * accepted.
   */
  private void namespaceOperation(KubernetesClient client, ReplicatedOperation op) {
    NonNamespaceOperation<Namespace, NamespaceList, io.fabric8.kubernetes.client.dsl.Resource<Namespace>> operation =
        client.namespaces();
    Namespace namespace = (Namespace) unmarshall(op);
    io.fabric8.kubernetes.client.dsl.Resource<Namespace> resource = operation.resource(namespace);
    switch (op.getVerb()) {
      case Create:
        resource.create();
        break;
      case Delete:
        resource.delete();
        break;
      default:
        throw new IllegalArgumentException("Unsupported Namespace operation: " + op.getVerb());
    }
  }

  /**
   * ConfigMap is the only namespaced kind here that also accepts Patch, which targets the object
   * named in the resource's metadata.
   */
  private void configMapOperation(KubernetesClient client, ReplicatedOperation op) {
    ConfigMap configMap = (ConfigMap) unmarshall(op);
    switch (op.getVerb()) {
      case Create:
        client.configMaps().inNamespace(getNamespace(op)).create(configMap);
        break;
      case Delete:
        client.configMaps().inNamespace(getNamespace(op)).delete(configMap);
        break;
      case CreateOrReplace:
        client.configMaps().inNamespace(getNamespace(op)).createOrReplace(configMap);
        break;
      case Patch:
        client.configMaps().inNamespace(getNamespace(op)).withName(configMap.getMetadata().getName()).patch(configMap);
        break;
      default:
        throw new IllegalArgumentException("Unsupported ConfigMap operation: " + op.getVerb());
    }
  }

  /**
   * Secrets accept Create, Delete and CreateOrReplace; Patch falls through to the exception.
   */
  private void secretOperation(KubernetesClient client, ReplicatedOperation op) {
    Secret secret = (Secret) unmarshall(op);
    switch (op.getVerb()) {
      case Create:
        client.secrets().inNamespace(getNamespace(op)).create(secret);
        break;
      case Delete:
        client.secrets().inNamespace(getNamespace(op)).delete(secret);
        break;
      case CreateOrReplace:
        client.secrets().inNamespace(getNamespace(op)).createOrReplace(secret);
        break;
      default:
        throw new IllegalArgumentException("Unsupported Secret operation: " + op.getVerb());
    }
  }

  private void roleOperation(KubernetesClient client, ReplicatedOperation op) {
    Role role = (Role) unmarshall(op);
    switch (op.getVerb()) {
      case Create:
        client.rbac().roles().inNamespace(getNamespace(op)).create(role);
        break;
      case Delete:
        client.rbac().roles().inNamespace(getNamespace(op)).delete(role);
        break;
      case CreateOrReplace:
        client.rbac().roles().inNamespace(getNamespace(op)).createOrReplace(role);
        break;
      default:
        throw new IllegalArgumentException("Unsupported Role operation: " + op.getVerb());
    }
  }

  private void roleBindingsOperation(KubernetesClient client, ReplicatedOperation op) {
    RoleBinding roleBinding = (RoleBinding) unmarshall(op);
    switch (op.getVerb()) {
      case Create:
        client.rbac().roleBindings().inNamespace(getNamespace(op)).create(roleBinding);
        break;
      case Delete:
        client.rbac().roleBindings().inNamespace(getNamespace(op)).delete(roleBinding);
        break;
      case CreateOrReplace:
        client.rbac().roleBindings().inNamespace(getNamespace(op)).createOrReplace(roleBinding);
        break;
      default:
        throw new IllegalArgumentException("Unsupported RoleBinding operation: " + op.getVerb());
    }
  }

  private void serviceAccountOperation(KubernetesClient client, ReplicatedOperation op) {
    ServiceAccount serviceAccount = (ServiceAccount) unmarshall(op);
    switch (op.getVerb()) {
      case Create:
        client.serviceAccounts().inNamespace(getNamespace(op)).create(serviceAccount);
        break;
      case Delete:
        client.serviceAccounts().inNamespace(getNamespace(op)).delete(serviceAccount);
        break;
      case CreateOrReplace:
        client.serviceAccounts().inNamespace(getNamespace(op)).createOrReplace(serviceAccount);
        break;
      default:
        throw new IllegalArgumentException("Unsupported ServiceAccount operation: " + op.getVerb());
    }
  }

  /**
   * Serialization.unmarshal picks the model class from the apiVersion and kind inside the JSON, so
   * a record whose JSON kind differs from its stored kind fails with a ClassCastException at the
   * caller's cast.
   */
  private KubernetesResource unmarshall(ReplicatedOperation op) {
    return Serialization.unmarshal(op.getResource());
  }
}
