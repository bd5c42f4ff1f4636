package io.hops.hopsworks.kube.security;

import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.api.auth.key.ApiKeyFacade;
import io.hops.hopsworks.common.user.security.apiKey.ApiKeyController;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.serving.utils.KubeServingLabels;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiKey;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.PersistenceException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Transient serving API keys of workloads: each deployment, job execution, Jupyter server and
 * terminal that calls model deployments gets a reserved, serving-scoped API key of its user, named
 * after the workload (see {@link #getWorkloadServingApiKeyName}), and kept in a Kubernetes secret of
 * the project's namespace under the "apiKey" entry, which its pods read as SERVING_API_KEY. When the
 * workload goes, its key and secret are deleted; {@link KubeApiKeyReaper} deletes those a cleanup
 * missed.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeApiKeyUtils {

  private static final Logger LOGGER = Logger.getLogger(KubeApiKeyUtils.class.getName());

  /** The entry of the secrets that holds the key. */
  public static final String API_KEY_SECRET_ENTRY = "apiKey";
  private static final String KEY_NAME_PREFIX = "transient-serving-";
  private static final String SECRET_NAME_PREFIX = "serving-api-key-";
  /**
   * The Kubernetes limit on object names.
   */
  private static final int MAX_SECRET_NAME_LENGTH = 253;
  /** How long a release waits for the deployment's lifecycle lock. */
  private static final int LIFECYCLE_LOCK_TIMEOUT_MS = 10000;
  /**
   * The standard JPA hint; its value is in milliseconds.
   */
  private static final String LOCK_TIMEOUT_HINT = "jakarta.persistence.lock.timeout";

  /** The workloads that get transient serving API keys. */
  public enum WorkloadKind {
    /** A model deployment; its workload id is the serving id. */
    DEPLOYMENT,
    /** A job execution; its workload id is the execution id. */
    JOB,
    /** A Jupyter server; its workload id is "projectId-username". */
    JUPYTER,
    /** A web terminal; its workload id is "projectId-username". */
    TERMINAL;

    /** The kind in names, e.g. "terminal". */
    public String getName() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private ApiKeyController apiKeyController;
  @EJB
  private ApiKeyFacade apiKeyFacade;

  /**
   * The name of the API key of a workload, e.g. "transient-serving-terminal-12-alice". An empty
   * workload id gives the prefix the names of all keys of that kind start with.
   */
  public String getWorkloadServingApiKeyName(WorkloadKind kind, String workloadId) {
    // Key names are exact. E.g. "transient-serving-job-1" is a prefix of
    // "transient-serving-job-12", which is why deleteWorkloadKeys compares whole names.
    return KEY_NAME_PREFIX + kind.getName() + "-" + workloadId;
  }

  /** The workload id of a user's Jupyter server or terminal in a project, e.g. "12-alice". */
  public String getProjectUserWorkloadId(Project project, Users user) {
    return project.getId() + "-" + user.getUsername();
  }

  /**
   * The name of the secret, in a project's namespace, that holds the serving API key of a user in
   * that project, e.g. "serving-api-key-alice".
   */
  public String getProjectServingApiKeySecretName(Users user) {
    // The username passes through dnsName, so e.g. "a_b" and "a-b" give the same secret name.
    return dnsName(SECRET_NAME_PREFIX + user.getUsername());
  }

  /**
   * Makes sure the workload has a valid serving API key of the user in its secret of the project's
   * namespace, and answers the secret's name, e.g. "serving-api-key-terminal-12-alice". A key the
   * secret holds already is kept while it is still the workload's key of that user; otherwise the
   * workload's old keys are deleted, a new one is made and the secret is written with it.
   *
   * @param labels more labels for the secret, or null
   * @throws ApiKeyException when the key cannot be made
   * @throws KubernetesClientException when the secret cannot be read or written
   */
  public String ensureServingApiKeyForWorkload(Project project, Users user, WorkloadKind kind, String workloadId,
    Map<String, String> labels) throws ApiKeyException {
    String keyName = getWorkloadServingApiKeyName(kind, workloadId);
    String secretName = getWorkloadServingApiKeySecretName(kind, workloadId);
    String namespace = project.getNamespace();
    // A key already in the secret is reused only if it still exists, has this name and belongs to
    // this user. Otherwise it is replaced.
    if (holdsKey(kubeClientService.getSecret(namespace, secretName), user, keyName)) {
      return secretName;
    }
    // Keys of this name are deleted first, whoever owns them. A key left by an earlier attempt
    // whose secret write failed is cleared here, not kept beside the new one.
    deleteWorkloadKeys(keyName);
    String key = apiKeyController.createNewKey(user, keyName, EnumSet.of(ApiScope.SERVING), true);
    Map<String, String> secretLabels = new HashMap<>();
    if (labels != null) {
      secretLabels.putAll(labels);
    }
    // The reserved labels are put after the caller's labels, so a caller cannot override them.
    secretLabels.put(KubeServingLabels.RESERVED_LABEL_NAME, "true");
    secretLabels.put(KubeServingLabels.SCOPE_LABEL_NAME, KubeServingLabels.SCOPE_SERVING_LABEL_VALUE);
    // Key names and usernames may not fit the rules for label values (e.g. at most 63 characters),
    // so they are normalized.
    secretLabels.put(KubeServingLabels.API_KEY_NAME_LABEL_NAME, kubeClientService.normalizeLabelValue(keyName));
    secretLabels.put(KubeServingLabels.API_KEY_USER_LABEL_NAME,
      kubeClientService.normalizeLabelValue(user.getUsername()));
    // Milliseconds since the epoch.
    secretLabels.put(KubeServingLabels.API_KEY_MODIFIED_LABEL_NAME, String.valueOf(System.currentTimeMillis()));
    // The key exists before its secret does. If this write fails, the key is left without a
    // secret, and the next call deletes it at the step above.
    kubeClientService.createOrUpdateSecret(namespace, secretName,
      Map.of(API_KEY_SECRET_ENTRY, key.getBytes(StandardCharsets.UTF_8)), secretLabels);
    LOGGER.log(Level.FINE, "Wrote serving API key {0} to secret {1} in namespace {2}",
      new Object[]{keyName, secretName, namespace});
    return secretName;
  }

  /**
   * Deletes the workload's serving API keys, whoever's they are, and their secret in the project's
   * namespace. Either not being there is fine.
   */
  public void deleteServingApiKeyForWorkload(Project project, WorkloadKind kind, String workloadId)
    throws ApiKeyException {
    // Keys are deleted before the secret, so a failure to delete them throws and leaves the secret
    // in place.
    deleteWorkloadKeys(getWorkloadServingApiKeyName(kind, workloadId));
    kubeClientService.deleteSecret(project.getNamespace(), getWorkloadServingApiKeySecretName(kind, workloadId));
  }

  /** Whether no pod of the serving is left in the project's namespace. */
  public boolean podsGone(Project project, Integer servingId) {
    // Without a project there is no namespace to look in, so it counts as no pods left.
    if (project == null) {
      return true;
    }
    return kubeClientService.getPods(project,
      Map.of(KubeServingLabels.SERVING_ID_LABEL_NAME, String.valueOf(servingId))).isEmpty();
  }

  /**
   * Releases the API key of a deployment, given by its serving id, under the deployment's lifecycle
   * lock: the serving's row, locked for writing, so that a start or stop of the serving, which writes
   * that row, waits for the release to end. Under the lock the deployment is checked again: a serving
   * that is deployed again, or whose pods are not all gone yet, keeps its key. A serving that is gone
   * needs no lock.
   *
   * @return true when the key and its secret were deleted; false when the deployment keeps them, the
   *   lock was not had in time or the release failed
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public boolean releaseDeploymentApiKeyUnderLifecycleLock(Project project, String workloadId) {
    Integer servingId;
    try {
      // For deployments, the workload id must be the serving id in decimal.
      servingId = Integer.valueOf(workloadId);
    } catch (NumberFormatException e) {
      LOGGER.log(Level.WARNING, "Not a serving id: {0}", workloadId);
      return false;
    }
    try {
      // While this transaction holds the row, a start or stop of the serving waits. Failing to get
      // the lock within 10 s surfaces as a PersistenceException and answers false.
      Serving serving = em.find(Serving.class, servingId, LockModeType.PESSIMISTIC_WRITE,
        Map.of(LOCK_TIMEOUT_HINT, LIFECYCLE_LOCK_TIMEOUT_MS));
      // A serving that is no longer there is released without further checks.
      if (serving != null && (serving.getDeployed() != null || !podsGone(project, servingId))) {
        LOGGER.log(Level.FINE, "Serving {0} is deployed again or has pods left; its API key stays", servingId);
        return false;
      }
      deleteServingApiKeyForWorkload(project, WorkloadKind.DEPLOYMENT, workloadId);
      return true;
    } catch (PersistenceException | KubernetesClientException | ApiKeyException e) {
      LOGGER.log(Level.WARNING, "Could not release the API key of serving " + servingId, e);
      return false;
    }
  }

  /** The secret of a workload's key, e.g. "serving-api-key-terminal-12-alice". */
  private String getWorkloadServingApiKeySecretName(WorkloadKind kind, String workloadId) {
    return dnsName(SECRET_NAME_PREFIX + kind.getName() + "-" + workloadId);
  }

  /** Whether the secret holds a valid key of the user with that name. */
  private boolean holdsKey(Secret secret, Users user, String keyName) {
    if (secret == null || secret.getData() == null || secret.getData().get(API_KEY_SECRET_ENTRY) == null) {
      return false;
    }
    String key;
    try {
      // Data that is not valid base64 counts as holding no key, so a new key gets written.
      key = new String(Base64.getDecoder().decode(secret.getData().get(API_KEY_SECRET_ENTRY)), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return false;
    }
    ApiKey apiKey = apiKeyController.getApiKey(key);
    // The name and the owner must both match; a valid key of another workload or another user does
    // not count.
    return apiKey != null && keyName.equals(apiKey.getName())
      && Objects.equals(apiKey.getUser().getUid(), user.getUid());
  }

  /** Deletes the reserved keys of exactly that name, of any user. */
  private void deleteWorkloadKeys(String keyName) throws ApiKeyException {
    // The facade matches the name as a prefix, so names that only start with it are left out here.
    List<ApiKey> keys = apiKeyFacade.findReservedByNamePrefix(keyName).stream()
      .filter(k -> keyName.equals(k.getName()))
      .collect(Collectors.toList());
    for (ApiKey key : keys) {
      // Each key is deleted as its own user.
      apiKeyController.deleteKey(key.getUser(), key.getName(), false);
    }
  }

  /**
   * A Kubernetes object name (RFC 1123 subdomain) made from any text: lower case, other characters
   * become '-', at most 253 characters, alphanumeric at both ends.
   */
  private static String dnsName(String value) {
    // E.g. "serving-api-key-terminal-12-Alice_B" becomes "serving-api-key-terminal-12-alice-b".
    String name = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.-]", "-");
    if (name.length() > MAX_SECRET_NAME_LENGTH) {
      // The name is cut before its ends are trimmed, so a cut that ends on '-' or '.' is still
      // trimmed to an alphanumeric end.
      name = name.substring(0, MAX_SECRET_NAME_LENGTH);
    }
    return name.replaceAll("^[^a-z0-9]+", "").replaceAll("[^a-z0-9]+$", "");
  }
}
