/*
 * Ensures each project's Kubernetes namespace holds a terminal-kubectl ServiceAccount with token
 * automount off, a Role granting get/list/watch on core, apps, batch, events and metrics resources
 * plus delete on pods, services, workloads and jobs, and a RoleBinding tying the two.
 * ensureNamespaceAccess runs the three steps in that order. Each step reads the live object and
 * returns early when it is present (ServiceAccount) or matches the desired spec (Role,
 * RoleBinding). Otherwise it creates or replaces the object, then polls until the API server
 * returns it. Client failures are logged with the namespace and rethrown.
 */
package io.hops.hopsworks.kube.terminal;

import com.google.common.annotations.VisibleForTesting;

import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.ServiceAccount;
import io.fabric8.kubernetes.api.model.ServiceAccountBuilder;
import io.fabric8.kubernetes.api.model.rbac.PolicyRule;
import io.fabric8.kubernetes.api.model.rbac.PolicyRuleBuilder;
import io.fabric8.kubernetes.api.model.rbac.Role;
import io.fabric8.kubernetes.api.model.rbac.RoleBinding;
import io.fabric8.kubernetes.api.model.rbac.RoleBindingBuilder;
import io.fabric8.kubernetes.api.model.rbac.RoleBuilder;
import io.fabric8.kubernetes.api.model.rbac.RoleRefBuilder;
import io.fabric8.kubernetes.api.model.rbac.Subject;
import io.fabric8.kubernetes.api.model.rbac.SubjectBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provisions the per-project {@code terminal-kubectl} ServiceAccount, Role,
 * and RoleBinding.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TerminalKubectlAccessController {

  private static final Logger LOGGER = Logger.getLogger(TerminalKubectlAccessController.class.getName());

  @EJB
  private KubeClientService kubeClientService;

  /**
   * Attempt count handed to the polling get overloads after every create or replace; an empty
   * result after polling becomes a KubernetesClientException.
   */
  private static final int RBAC_POLL_ATTEMPTS = 10;

  @VisibleForTesting
  void setKubeClientService(KubeClientService kubeClientService) {
    this.kubeClientService = kubeClientService;
  }

  /**
   * The binding is written last, so the account and role it names have already been observed by
   * the time it is created.
   */
  public void ensureNamespaceAccess(Project project) {
    final String namespace = project.getNamespace();
    try {
      ensureServiceAccount(project);
      ensureRole(project);
      ensureRoleBinding(project);
    } catch (KubernetesClientException e) {
      LOGGER.log(Level.WARNING, "Failed to ensure terminal kubectl RBAC in namespace " + namespace, e);
      // Rethrown so the caller sees the failure; steps that already succeeded stay in place, and a
      // later call skips or reconciles them.
      throw e;
    }
  }

  private void ensureServiceAccount(Project project) {
    final String accountName = "terminal-kubectl";
    // Any existing account with this name is accepted as is; its automount setting is not
    // compared.
    if (kubeClientService.getServiceAccount(project, accountName) != null) {
      return;
    }
    final ServiceAccount serviceAccount = new ServiceAccountBuilder()
      .withMetadata(new ObjectMetaBuilder()
        .withName(accountName)
        .withNamespace(project.getNamespace())
        .build())
      .withAutomountServiceAccountToken(Boolean.FALSE)
      .build();
    kubeClientService.createOrReplaceServiceAccount(project, serviceAccount);
    // The polled value is used only to fail when the account never appears; the exception then
    // passes through ensureNamespaceAccess, which logs and rethrows it.
    kubeClientService.getServiceAccount(project, accountName, RBAC_POLL_ATTEMPTS)
      .orElseThrow(() -> new KubernetesClientException(
        "terminal-kubectl ServiceAccount not observed after create in " + project.getNamespace()));
  }

  private void ensureRole(Project project) {
    final Role desired = buildTerminalKubectlRole(project.getNamespace());
    final Role existing = kubeClientService.getRole(project, "terminal-kubectl-role");
    // Only the rules are compared, so differences in labels or annotations alone do not cause a
    // replace; a missing role or rules that differ do.
    if (existing != null && rulesEqual(existing.getRules(), desired.getRules())) {
      return;
    }
    kubeClientService.createOrReplaceRole(project, desired);
    kubeClientService.getRole(project, "terminal-kubectl-role", RBAC_POLL_ATTEMPTS)
      .orElseThrow(() -> new KubernetesClientException(
        "terminal-kubectl Role not observed after create in " + project.getNamespace()));
  }

  private void ensureRoleBinding(Project project) {
    final RoleBinding desired = buildTerminalKubectlRoleBinding(project.getNamespace());
    final RoleBinding existing = kubeClientService.getRoleBinding(
      project, "terminal-kubectl-role-binding");
    // A missing binding, or one whose roleRef or subjects differ, is replaced whole with the
    // desired binding.
    if (existing != null && bindingMatches(existing, desired)) {
      return;
    }
    kubeClientService.createOrReplaceRoleBinding(project, desired);
    kubeClientService.getRoleBinding(project, "terminal-kubectl-role-binding",
      RBAC_POLL_ATTEMPTS)
      .orElseThrow(() -> new KubernetesClientException(
        "terminal-kubectl RoleBinding not observed after create in " + project.getNamespace()));
  }

  /**
   * Subjects are compared as lists, so the same subjects in a different order count as a mismatch
   * and trigger a replace.
   */
  private static boolean bindingMatches(RoleBinding a, RoleBinding b) {
    return Objects.equals(a.getRoleRef(), b.getRoleRef())
      && Objects.equals(a.getSubjects(), b.getSubjects());
  }

  @VisibleForTesting
  Role buildTerminalKubectlRole(String namespace) {
    return new RoleBuilder()
      .withMetadata(new ObjectMetaBuilder()
        .withName("terminal-kubectl-role")
        .withNamespace(namespace)
        .build())
      .withRules(new PolicyRule[]{
        new PolicyRuleBuilder()
          .withApiGroups("")
          .withResources("pods", "services", "configmaps", "events", "endpoints", "pods/log")
          .withVerbs("get", "list", "watch")
          .build(),
        new PolicyRuleBuilder()
          .withApiGroups("apps")
          .withResources("deployments", "replicasets", "statefulsets", "daemonsets")
          .withVerbs("get", "list", "watch")
          .build(),
        new PolicyRuleBuilder()
          .withApiGroups("batch")
          .withResources("jobs")
          .withVerbs("get", "list", "watch")
          .build(),
        new PolicyRuleBuilder()
          .withApiGroups("events.k8s.io")
          .withResources("events")
          .withVerbs("get", "list", "watch")
          .build(),
        new PolicyRuleBuilder()
          .withApiGroups("metrics.k8s.io")
          .withResources("pods")
          .withVerbs("get", "list")
          .build(),
        new PolicyRuleBuilder()
          .withApiGroups("")
          .withResources("pods", "services")
          .withVerbs("delete")
          .build(),
        new PolicyRuleBuilder()
          .withApiGroups("apps")
          .withResources("deployments", "replicasets", "statefulsets", "daemonsets")
          .withVerbs("delete")
          .build(),
        new PolicyRuleBuilder()
          .withApiGroups("batch")
          .withResources("jobs")
          .withVerbs("delete")
          .build()
      })
      .build();
  }

  /**
   * The subject uses the same namespace as the Role, so the account is bound only within its own
   * project namespace.
   */
  private RoleBinding buildTerminalKubectlRoleBinding(String namespace) {
    return new RoleBindingBuilder()
      .withMetadata(new ObjectMetaBuilder()
        .withName("terminal-kubectl-role-binding")
        .withNamespace(namespace)
        .build())
      .withSubjects(new Subject[]{new SubjectBuilder()
        .withKind("ServiceAccount")
        .withName("terminal-kubectl")
        .withNamespace(namespace)
        .build()})
      .withRoleRef(new RoleRefBuilder()
        .withApiGroup("rbac.authorization.k8s.io")
        .withKind("Role")
        .withName("terminal-kubectl-role")
        .build())
      .build();
  }

  /**
   * A null list on either side returns false, forcing a replace. Comparing sets of canonical
   * strings makes rule order irrelevant: the eight desired rules match a live role listing the
   * same rules in any order.
   */
  private static boolean rulesEqual(List<PolicyRule> a, List<PolicyRule> b) {
    if (a == null || b == null || a.size() != b.size()) {
      return false;
    }
    final Set<String> sa = new HashSet<>();
    final Set<String> sb = new HashSet<>();
    a.forEach(r -> sa.add(canonical(r)));
    b.forEach(r -> sb.add(canonical(r)));
    return sa.equals(sb);
  }

  /**
   * Builds one string per rule from four sorted fields. For example, groups [""], resources
   * [services, pods], verbs [delete], no resourceNames gives "|pods,services|delete|". A null
   * field and an empty field produce the same text, and so does the core group "".
   */
  private static String canonical(PolicyRule r) {
    return sortedJoin(r.getApiGroups())
      + "|" + sortedJoin(r.getResources())
      + "|" + sortedJoin(r.getVerbs())
      + "|" + sortedJoin(r.getResourceNames());
  }

  private static String sortedJoin(List<String> in) {
    if (in == null || in.isEmpty()) {
      return "";
    }
    // Sorting before the comma join makes ["watch","get"] and ["get","watch"] both yield
    // "get,watch".
    return in.stream().sorted().reduce((x, y) -> x + "," + y).orElse("");
  }
}
