package io.hops.hopsworks.kube.common;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.ServiceAccount;
import io.fabric8.kubernetes.api.model.ServiceAccountBuilder;
import io.fabric8.kubernetes.api.model.rbac.PolicyRule;
import io.fabric8.kubernetes.api.model.rbac.Role;
import io.fabric8.kubernetes.api.model.rbac.RoleBinding;
import io.fabric8.kubernetes.api.model.rbac.RoleBindingBuilder;
import io.fabric8.kubernetes.api.model.rbac.RoleBuilder;
import io.fabric8.kubernetes.api.model.rbac.RoleRefBuilder;
import io.fabric8.kubernetes.api.model.rbac.SubjectBuilder;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ServiceAccountController {

  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private Settings settings;

  /**
   * An account is created only when absent, and an existing one is left as is. The configured
   * default name is checked first, so it wins even if it equals "spark-launcher" or "ray-sa". Any
   * other name is not created.
   */
  public void ensureServiceAccountPresent(Project project, String serviceAccountName) throws IOException {
    ServiceAccount serviceAccount = kubeClientService.getServiceAccount(project, serviceAccountName);
    if (serviceAccount == null ) {
      if (serviceAccountName.equals(settings.getString(
          Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT))) {
        createHopsworksDefaultServiceAccount(project);

      } else if (serviceAccountName.equals("spark-launcher")) {
        createSparkServiceAccount(project);

      } else if (serviceAccountName.equals("ray-sa")) {
        createRayServiceAccount(project);
      }
    }
  }

  public void createSparkServiceAccount(Project project) throws IOException {
    // Annotations for the launcher account come from the SPARK_LAUNCHER_SA_ANNOTATIONS setting.
    // The ray account gets none.
    Map<String, String> annotations = kubeClientService.parseAnnotations(
        settings.getString(Settings.HopsworksSettingKeys.SPARK_LAUNCHER_SA_ANNOTATIONS));

    createServiceAccount(project,
        Arrays.asList(""),
        Arrays.asList("*"),
        Arrays.asList("pods", "services", "configmaps", "persistentvolumes", "persistentvolumeclaims"),
        "spark-launcher",
        annotations);
  }

  /**
   * The default account gets no role or role binding, only the account itself with no annotations.
   */
  public void createHopsworksDefaultServiceAccount(Project project) {
    createServiceAccount(project, settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT));
  }

  public void createRayServiceAccount(Project project) throws IOException {
    createServiceAccount(project,
        Arrays.asList(""),
        Arrays.asList("*"),
        Arrays.asList("pods", "services", "configmaps", "persistentvolumes", "persistentvolumeclaims"),
        "ray-sa");
  }

  public void createServiceAccount(Project project, String serviceAccountName) {
    createServiceAccount(project, serviceAccountName, Collections.emptyMap());
  }

  public void createServiceAccount(Project project, String serviceAccountName, Map<String, String> annotations) {
    ServiceAccount serviceAccount = new ServiceAccountBuilder()
        .withNewMetadata()
        .withName(serviceAccountName)
        .withNamespace(project.getNamespace())
        .withAnnotations(annotations)
        .endMetadata()
        .build();
    kubeClientService.createOrReplaceServiceAccount(project, serviceAccount);
  }

  public void createServiceAccount(Project project, List<String> apiGroups, List<String> verbs,
                                   List<String> resources, String servingAccountName) throws IOException {
    createServiceAccount(project, apiGroups, verbs, resources, servingAccountName, Collections.emptyMap());
  }

  /**
   * Creates a service account, role and role-binding and assigns it to the specified project namespace. Default naming
   * is used:
   * <ul>
   *   <li> role name -&gt; {@code $servingAccountName-role}
   *   <li> roleBinding name -&gt; {@code $servingAccountName-role-binding}
   * </ul>
   *
   * @param project               project
   * @param apiGroups             apiGroups
   * @param verbs                 verbs for the policy rule
   * @param resources             resources the role should contain
   * @param servingAccountName    the name for the service account
   * @param annotations           annotations for the service account
   */
  public void createServiceAccount(Project project, List<String> apiGroups, List<String> verbs,
                                   List<String> resources, String servingAccountName, Map<String, String> annotations)
      throws IOException {
    // Example: "ray-sa" gives the role "ray-sa-role" and the binding "ray-sa-role-binding".
    String roleName = getDefaultRoleName(servingAccountName);
    String roleBindingName = getDefaultRoleBindingName(servingAccountName);
    createServiceAccount(project, apiGroups, verbs, resources, servingAccountName, roleName, roleBindingName,
        annotations);
  }

  public void createServiceAccount(Project project, List<String> apiGroups, List<String> verbs,
                                   List<String> resources, String servingAccountName, String role, String roleBinding)
      throws IOException {
    createServiceAccount(project, apiGroups, verbs, resources, servingAccountName, role, roleBinding,
        Collections.emptyMap());
  }

  /**
   * Creates a service account, role and role-binding and assigns it to the specified project namespace.
   *
   * Role and role-binding name are specified as input.
   *
   * @param project               project
   * @param apiGroups             apiGroups
   * @param verbs                 verbs for the policy rule
   * @param resources             resources the role should contain
   * @param servingAccountName    the name for the service account
   * @param role                  the name of the role to be created
   * @param roleBinding           the name of the roleBinding to be created
   * @param annotations           annotations for the service account
   */
  public void createServiceAccount(Project project, List<String> apiGroups, List<String> verbs,
                                   List<String> resources, String servingAccountName,
                                   String role, String roleBinding, Map<String, String> annotations)
      throws IOException {
    // All names are checked before anything is created, so a null or empty name throws without
    // leaving partial objects. Whitespace-only names pass.
    validateRoleName(role);
    validateRoleBindingName(roleBinding);
    validateServiceAccountName(servingAccountName);

    // create a service account
    createServiceAccount(project, servingAccountName, annotations);
    // create the role
    createRole(project, apiGroups, verbs, resources, role);
    // The role and then the account are read back, with KUBE_API_MAX_ATTEMPTS passed, before the
    // binding is made. An empty result throws IOException. Objects created by this call are left
    // in place.
    kubeClientService.getRole(project, role,
            settings.getInt(Settings.HopsworksSettingKeys.KUBE_API_MAX_ATTEMPTS))
        .orElseThrow(() -> new IOException("Role: " + role + ", could not be retrieved"));

    // make sure the serving account was created
    kubeClientService.getServiceAccount(project, servingAccountName,
            settings.getInt(Settings.HopsworksSettingKeys.KUBE_API_MAX_ATTEMPTS))
        .orElseThrow(() -> new IOException("Service account: " + servingAccountName + ", could not be retrieved"));

    // create a role binding
    createRoleBinding(project, roleBinding, servingAccountName, role);
    // make sure the role binding was created properly
    kubeClientService.getRoleBinding(project, roleBinding,
            settings.getInt(Settings.HopsworksSettingKeys.KUBE_API_MAX_ATTEMPTS))
        .orElseThrow(() -> new IOException("RoleBinding: " + roleBinding + ",  could not be retrieved"));
  }

  private void createRole(Project project, List<String> apiGroups, List<String> verbs,
                          List<String> resources, String roleName) {
    // Policy rule
    PolicyRule policyRule = new PolicyRule();
    policyRule.setApiGroups(apiGroups);
    policyRule.setResources(resources);
    policyRule.setVerbs(verbs);
    // Role
    Role role = new RoleBuilder()
        .withMetadata(new ObjectMetaBuilder().withName(roleName).withNamespace(project.getNamespace()).build())
        .withRules(policyRule)
        .withKind("Role")
        .build();

    // create role
    kubeClientService.createOrReplaceRole(project, role);
  }

  private void createRoleBinding(Project project, String roleBindingName, String svcAcc, String role) {
    String namespace = project.getNamespace();
    // role binding
    RoleBinding roleBinding = new RoleBindingBuilder()
        .withMetadata(new ObjectMetaBuilder().withName(roleBindingName).withNamespace(namespace).build())
        .withKind("RoleBinding")
        .addToSubjects(0, new SubjectBuilder()
            .withNamespace(namespace)
            .withKind("ServiceAccount")
            .withName(svcAcc)
            .build()
        )
        .withRoleRef(new RoleRefBuilder()
            .withApiGroup("rbac.authorization.k8s.io")
            .withKind("Role")
            .withName(role)
            .build())
        .build();

    // create role binding
    kubeClientService.createOrReplaceRoleBinding(project, roleBinding);
  }

  private String getDefaultRoleName(String serviceAccountName) {
    return serviceAccountName + "-role";
  }

  private String getDefaultRoleBindingName(String serviceAccountName) {
    return serviceAccountName + "-role-binding";
  }

  private void validateRoleName(String roleName) {
    if (Strings.isNullOrEmpty(roleName)) {
      throw new IllegalArgumentException("Role name cannot be null or empty");
    }
  }

  private void validateRoleBindingName(String roleBindingName) {
    if (Strings.isNullOrEmpty(roleBindingName)) {
      throw new IllegalArgumentException("Role binding name cannot be null or empty");
    }
  }

  private void validateServiceAccountName(String serviceAccountName) {
    if (Strings.isNullOrEmpty(serviceAccountName)) {
      throw new IllegalArgumentException("Service account name cannot be null or empty");
    }
  }
}
