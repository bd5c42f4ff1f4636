/*
 * Collects the user's stored git credential URLs for every git provider and writes them, joined
 * into one string, to a Kubernetes Secret in the project namespace. It then returns container
 * environment variables: one that reads the joined credentials from that Secret, plus the user's
 * full name and email. The Secret name comes from the deployment name, so the created Secret and
 * the env var's reference always match. When no provider has credentials, no Secret is created and
 * an empty list is returned.
 */
package io.hops.hopsworks.kube.common;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.EnvVarSourceBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.hops.hopsworks.common.git.BasicAuthSecrets;
import io.hops.hopsworks.common.git.util.GitCommandOperationUtil;
import io.hops.hopsworks.persistence.entity.git.config.GitProvider;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class JupyterGitSecretsController {
  @EJB
  private GitCommandOperationUtil gitCommandOperationUtil;
  @EJB
  private KubeClientService kubeClientService;
  /**
   * The credentials are stored under this key in the Secret, and the env var's secretKeyRef reads
   * them back by the same key.
   */
  private final String GIT_SECRET_DATA_KEY_REF = "data";

  public List<EnvVar> getGitCredentialsEnvVars(Project project, Users user) {
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    List<String> gitCredentials = new ArrayList<>();
    for (GitProvider gitProvider: GitProvider.values()) {
      gitCredentials.addAll(gitCommandOperationUtil.getAuthenticationSecrets(user, gitProvider)
          .stream()
          .filter(BasicAuthSecrets::hasCredentials)
          .map(BasicAuthSecrets::getCredentialUrl)
          .toList());
    }
    // Returning here skips the Secret, and it also drops GIT_NAME and GIT_EMAIL for users without
    // credentials.
    if (gitCredentials.isEmpty()) {
      return new ArrayList<>(); // no secrets to set
    } else {
      createGitSecret(project.getNamespace(), kubeProjectUser, gitCredentials);
    }
    List<EnvVar> envVars = new ArrayList<>();
    // The variable points to the Secret by name and key instead of holding the value;
    // optional=false makes the pod require that Secret and key.
    EnvVar envVar = new EnvVarBuilder()
        .withName("GIT_CREDENTIALS")
        .withValueFrom(new EnvVarSourceBuilder()
            .withNewSecretKeyRef(GIT_SECRET_DATA_KEY_REF, getGitPasswordSecretName(kubeProjectUser),
                false)
            .build())
        .build();
    envVars.add(envVar);
    envVars.add(new EnvVarBuilder()
        .withName("GIT_NAME")
        .withValue(user.getFname() + " " + user.getLname())
        .build());
    envVars.add(new EnvVarBuilder()
        .withName("GIT_EMAIL")
        .withValue(user.getEmail())
        .build());
    return envVars;
  }

  private void createGitSecret(String namespace,
                        String kubeProjectUser,
                        List<String> authentications) {
    // Two credential URLs a and b become the single value "a b".
    String result = String.join(" ", authentications);
    Map<String, String> data = new HashMap<String, String>() {
      {
        // Secret data values must be base64-encoded.
        put(GIT_SECRET_DATA_KEY_REF, encodeToBase64(result));
      }
    };
    Secret secret = new SecretBuilder()
        .withNewMetadata()
        .withName(JupyterGitSecretsController.getGitPasswordSecretName(kubeProjectUser))
        .endMetadata()
        .withData(data)
        .build();
    // Repeated calls for the same project and user target the same Secret name.
    kubeClientService.createOrUpdateSecret(namespace, secret);
  }

  /**
   * e.g. deployment name "p-u" gives the Secret name "p-u-git-creds".
   */
  public static String getGitPasswordSecretName(String kubeProjectUser) {
    return kubeProjectUser + "-git-creds";
  }

  private String encodeToBase64(String value) {
    // getBytes() uses the platform default charset.
    return Base64.getEncoder().encodeToString(value.getBytes());
  }

}
