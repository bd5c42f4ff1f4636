package io.hops.hopsworks.kube.project;

import com.google.common.annotations.VisibleForTesting;

import io.fabric8.kubernetes.api.model.LabelSelectorRequirementBuilder;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.networking.v1.NetworkPolicy;
import io.fabric8.kubernetes.api.model.networking.v1.NetworkPolicyBuilder;
import io.fabric8.kubernetes.api.model.networking.v1.NetworkPolicyIngressRuleBuilder;
import io.fabric8.kubernetes.api.model.networking.v1.NetworkPolicyPeerBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.Updatable;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.kube.common.KubeClientService;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages a per-namespace {@link NetworkPolicy} that isolates a project namespace: ingress is admitted only from pods
 * in the same namespace and an allowlist of trusted namespaces (always including the install namespace), while pods
 * labeled `terminal-server: "true"` are not selected by the policy.
 *
 * The policy is ingress-only (`policyTypes: [Ingress]`), so egress of the selected pods is left unrestricted.
 *
 * Gated by {@link Settings.HopsworksSettingKeys#PROJECT_NAMESPACE_NETWORK_POLICY_ENABLED}. Creation propagates
 * client failures; ensuring and deleting the policy only log them.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeProjectNetworkPolicy {
  
  /**
   * Warnings here fire only when an allowlist entry fails label-value validation, and at most once
   * for each distinct configured string.
   */
  private static final Logger LOGGER = Logger.getLogger(KubeProjectNetworkPolicy.class.getName());
  
  /**
   * This name is fixed, so a namespace holds at most one such policy, and apply, match and delete
   * all target it by name.
   */
  @VisibleForTesting
  static final String POLICY_NAME = "hopsworks-project-isolation";
  /**
   * Kubernetes sets this label on every namespace to the namespace's own name, so an "In" match on
   * it selects namespaces by name.
   */
  private static final String NAMESPACE_NAME_LABEL = "kubernetes.io/metadata.name";
  private static final String POLICY_TYPE_INGRESS = "Ingress";

  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private KubeSettings kubeSettings;
  @EJB
  private Settings settings;
  
  // The last warned allowlist value. Used to warn once per distinct configured value rather than on every call.
  private String loggedBadAllowlist;
  
  public boolean isEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.PROJECT_NAMESPACE_NETWORK_POLICY_ENABLED);
  }
  
  /**
   * Apply the NetworkPolicy to {@code namespace} carrying {@code projectLabelValue}, if the feature is enabled and the
   * namespace is not protected.
   */
  public void createNetworkPolicy(String namespace, String projectLabelValue)
    throws KubernetesClientException {
    // Disabling the feature stops new policies from being created, but policies already present
    // are left in place. Only deletion ignores the flag.
    if (!isEnabled() || isProtected(namespace)) {
      // If disabled, or the namespace is protected, do not create any network policy.
      return;
    }
    apply(namespace, projectLabelValue);
  }
  
  /**
   * Ensure the NetworkPolicy is applied to {@code namespace}, if the feature is enabled and the namespace is not
   * protected. Idempotent: an unchanged policy is not rewritten (see {@link #matches(NetworkPolicy, NetworkPolicy)}).
   * Also corrects a policy drifted from the current settings. Best-effort - failures are logged, not propagated.
   */
  public void ensureNetworkPolicy(String namespace, String projectLabelValue) {
    if (!isEnabled() || isProtected(namespace)) {
      return;
    }
    try {
      apply(namespace, projectLabelValue);
    } catch (KubernetesClientException e) {
      LOGGER.log(Level.WARNING, "Failed to apply NetworkPolicy " + POLICY_NAME + " in namespace " + namespace, e);
    }
  }
  
  /**
   * Remove the NetworkPolicy from {@code namespace}, if it is not protected. Best-effort - failures are logged, not
   * propagated.
   */
  public void deleteNetworkPolicy(String namespace) {
    // Deletion ignores isEnabled() so that policies created while the feature was on can still be
    // removed after it is turned off.
    if (isProtected(namespace)) {
      return;
    }
    try {
      delete(namespace);
    } catch (KubernetesClientException e) {
      LOGGER.log(Level.WARNING, "Failed to delete NetworkPolicy " + POLICY_NAME + " in namespace " + namespace, e);
    }
  }
  
  /**
   * Whether the namespace is protected and must never carry the policy: a missing or blank namespace name, or the
   * install namespace.
   */
  private boolean isProtected(String namespace) {
    // The install namespace is excluded so the isolation never applies to the namespace the
    // allowlist always admits.
    return namespace == null || namespace.isBlank() || namespace.equals(installNamespace());
  }
  
  private void apply(String namespace, String projectLabelValue)
    throws KubernetesClientException {
    // The desired policy is built before the client call, so the allowlist is read and validated
    // once for each apply.
    NetworkPolicy desired = buildPolicy(namespace, projectLabelValue);
    kubeClientService.handleClientOp(((kubernetesClient) -> {
      NetworkPolicy existing = kubernetesClient.network().networkPolicies()
        .inNamespace(namespace).withName(POLICY_NAME).get();
      // Skipping identical policies avoids a write, and the resourceVersion change it would cause,
      // on every ensure call.
      if (existing != null && matches(existing, desired)) {
        return null; // Already up to date - do not rewrite an unchanged policy.
      }
      // createOr(update) covers both the missing case and the drifted case in a single call.
      kubernetesClient.network().networkPolicies()
        .inNamespace(namespace).resource(desired).createOr(Updatable::update);
      LOGGER.log(Level.FINE, "Applied NetworkPolicy {0} in namespace {1}", new Object[]{POLICY_NAME, namespace});
      return null;
    }));
  }
  
  private void delete(String namespace) throws KubernetesClientException {
    // Only the policy with this fixed name is deleted. Other policies in the namespace are left
    // alone.
    kubeClientService.handleClientOp((kubernetesClient ->
      kubernetesClient.network().networkPolicies().inNamespace(namespace).withName(POLICY_NAME).delete()));
  }
  
  /**
   * Whether the live policy already matches the desired one: the full spec (selectors, policyTypes, ingress rules)
   * must be equal, and the live metadata labels must include every desired label.
   */
  private static boolean matches(NetworkPolicy existing, NetworkPolicy desired) {
    // Metadata is compared by label subset only. The live object carries server-set fields such as
    // uid and resourceVersion that the desired object never has.
    ObjectMeta existingMeta = existing.getMetadata();
    ObjectMeta desiredMeta = desired.getMetadata();
    // A null label map on the live policy counts as a mismatch, which forces a rewrite. The
    // desired policy always carries at least the created-by label.
    return Objects.equals(existing.getSpec(), desired.getSpec())
      && existingMeta.getLabels() != null
      && existingMeta.getLabels().entrySet().containsAll(desiredMeta.getLabels().entrySet());
  }
  
  /**
   * The project label is added only when a non-blank value is given. A blank value yields a policy
   * with only the created-by label.
   */
  @VisibleForTesting
  NetworkPolicy buildPolicy(String namespace, String projectLabelValue) {
    ObjectMetaBuilder metaBuilder = new ObjectMetaBuilder()
      .withName(POLICY_NAME)
      .withNamespace(namespace)
      .addToLabels(kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_NAME),
        kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_VALUE));
    if (projectLabelValue != null && !projectLabelValue.isBlank()) {
      metaBuilder.addToLabels("hopsworks.ai/project", projectLabelValue);
    }
    // NotIn "true" also selects pods that have no terminal-server label. Only pods labelled
    // exactly "true" are exempt.
    return new NetworkPolicyBuilder()
      .withMetadata(metaBuilder.build())
      .withNewSpec()
        .withNewPodSelector()
          .withMatchExpressions(new LabelSelectorRequirementBuilder()
            .withKey("terminal-server")
            .withOperator("NotIn")
            .withValues("true")
            .build())
        .endPodSelector()
        .addToPolicyTypes(POLICY_TYPE_INGRESS)
        .addToIngress(new NetworkPolicyIngressRuleBuilder()
          .addToFrom(new NetworkPolicyPeerBuilder().withNewPodSelector().endPodSelector().build())
          .addToFrom(new NetworkPolicyPeerBuilder()
            .withNewNamespaceSelector()
              .withMatchExpressions(new LabelSelectorRequirementBuilder()
                .withKey(NAMESPACE_NAME_LABEL)
                .withOperator("In")
                .withValues(allowedNamespaces())
                .build())
            .endNamespaceSelector()
            .build())
          .build())
      .endSpec()
      .build();
  }
  
  /**
   * The namespaces admitted by the policy: the install namespace plus those read from {@link
   * Settings.HopsworksSettingKeys#PROJECT_NAMESPACE_NETWORK_POLICY_ALLOWED_NAMESPACES}. List entries are trimmed,
   * empty entries are dropped, and any entry that is not a valid Kubernetes label value is ignored with a warning.
   */
  @VisibleForTesting
  List<String> allowedNamespaces() {
    // Always include the install (Hopsworks) namespace.
    Set<String> namespaces = new LinkedHashSet<>();
    // LinkedHashSet keeps the install namespace first and drops duplicates. For example, "a,
    // b,a,,install" with install namespace "install" gives [install, a, b].
    namespaces.add(installNamespace());
    
    String configured = settings.getString(
      Settings.HopsworksSettingKeys.PROJECT_NAMESPACE_NETWORK_POLICY_ALLOWED_NAMESPACES);
    // When nothing is configured, only the install namespace is admitted. The warning state is
    // left unchanged.
    if (configured == null) { // nothing configured - only the install namespace
      return new ArrayList<>(namespaces);
    }
    
    List<String> bad = new ArrayList<>();
    for (String entry : configured.split(",")) {
      String namespace = entry.strip();
      // Empty items come from stray commas or whitespace-only entries, for example ",,". They are
      // skipped silently rather than reported as bad.
      if (namespace.isEmpty()) {
        continue;
      }
      if (!KubeClientService.isValidValue(namespace)) {
        bad.add(namespace);
      } else {
        namespaces.add(namespace);
      }
    }
    // This field is shared state on a @Stateless bean, so "once" holds per pooled instance. The
    // warning repeats whenever the configured string changes.
    if (!bad.isEmpty() && !configured.equals(loggedBadAllowlist)) {
      loggedBadAllowlist = configured;
      LOGGER.log(Level.WARNING,
          "Ignoring {0} entries that are not valid Kubernetes label values: {1}."
              + " Those namespaces will not be allowed to reach project namespaces.",
          new Object[]{Settings.HopsworksSettingKeys.PROJECT_NAMESPACE_NETWORK_POLICY_ALLOWED_NAMESPACES.getKey(), bad});
    }
    return new ArrayList<>(namespaces);
  }
  
  private String installNamespace() {
    return settings.getString(Settings.HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE);
  }
  
}
