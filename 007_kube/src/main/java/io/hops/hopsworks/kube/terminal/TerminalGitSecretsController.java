/*
 * Keeps one Kubernetes Secret of git credential URLs for each (project, user) and builds the env
 * vars that read it. ensureGitSecret gathers credentials from every GitProvider and writes the
 * Secret through createGitSecret. getGitEnvVars only refers to keys by name, so it can run before
 * the Secret exists. All three public paths compute the Secret name through getGitSecretName from
 * the deployment name.
 */
package io.hops.hopsworks.kube.terminal;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.EnvVarSourceBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.hops.hopsworks.common.git.BasicAuthSecrets;
import io.hops.hopsworks.common.git.util.GitCommandOperationUtil;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.git.config.GitProvider;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the Kubernetes Secret holding the git credentials of a terminal pod. It exposes the user's
 * identity plus the space-separated git credential URLs of every {@link GitProvider} as env vars.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TerminalGitSecretsController {

  @EJB
  private GitCommandOperationUtil gitCommandOperationUtil;
  @EJB
  private KubeClientService kubeClientService;
  
  /**
   * Key for all providers' URLs joined together. None of the env vars built in this class reads
   * it.
   */
  private static final String GIT_SECRET_DATA_KEY = "data";

  /**
   * Build identity + provider-credential env vars for a terminal pod. The provider credential vars reference
   * optional secret keys, so they stay unset when the secret or key is absent.
   */
  public List<EnvVar> getGitEnvVars(Project project, Users user) {
    // The identity values are plain values, not secret references. A null first or last name
    // becomes the text "null" through string concatenation.
    List<EnvVar> envVars = new ArrayList<>();

    // User identity (committer name/email)
    envVars.add(new EnvVarBuilder()
        .withName(Constants.GIT_USER_ENV_VAR)
        .withValue(user.getFname() + " " + user.getLname()).build());
    envVars.add(new EnvVarBuilder()
        .withName(Constants.GIT_EMAIL_ENV_VAR)
        .withValue(user.getEmail()).build());
    
    String secretName = getGitSecretName(kubeClientService.getKubeDeploymentName(project, user));
    // There is one env var per provider key. GIT_CREDENTIALS carries only the GitHub URLs, not the
    // combined "data" key.
    envVars.add(credentialEnvVar(Constants.GIT_CREDENTIALS_ENV_VAR, secretName, Constants.GIT_SECRET_KEY_GITHUB));
    envVars.add(credentialEnvVar(Constants.GITLAB_CREDENTIALS_ENV_VAR, secretName, Constants.GIT_SECRET_KEY_GITLAB));
    envVars.add(credentialEnvVar(Constants.BITBUCKET_CREDENTIALS_ENV_VAR, secretName, Constants.GIT_SECRET_KEY_BITBUCKET));

    return envVars;
  }

  /**
   * Passing true as the secretKeyRef's optional flag is what lets a missing Secret or key leave
   * the variable unset. With false, Kubernetes would not start the container.
   */
  private EnvVar credentialEnvVar(String envVarName, String secretName, String secretKey) {
    return new EnvVarBuilder()
        .withName(envVarName)
        .withValueFrom(new EnvVarSourceBuilder()
            .withNewSecretKeyRef(secretKey, secretName, true)
            .build())
        .build();
  }

  /** Ensure the git credentials Secret exists for this user. Returns true if provider credentials were found. */
  public boolean ensureGitSecret(Project project, Users user) {
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    // allCredentials is filled in GitProvider declaration order, so the combined value lists each
    // provider's URLs as a group, one group after another.
    Map<GitProvider, List<String>> perProvider = new EnumMap<>(GitProvider.class);
    List<String> allCredentials = new ArrayList<>();
    for (GitProvider gitProvider : GitProvider.values()) {
      // Entries that fail hasCredentials are dropped. A provider with nothing left gets no map
      // entry, and createGitSecret then falls back to an empty list for its key.
      List<String> providerCreds = gitCommandOperationUtil.getAuthenticationSecrets(user, gitProvider).stream()
          .filter(BasicAuthSecrets::hasCredentials)
          .map(BasicAuthSecrets::getCredentialUrl)
          .toList();
      if (!providerCreds.isEmpty()) {
        perProvider.put(gitProvider, providerCreds);
        allCredentials.addAll(providerCreds);
      }
    }

    // When nothing is found, no Secret is created or updated, so a Secret left by an earlier call
    // keeps its old data.
    if (allCredentials.isEmpty()) {
      return false;
    }
    createGitSecret(project.getNamespace(), kubeProjectUser, allCredentials, perProvider);

    return true;
  }

  /**
   * Delete the git credentials Secret for a (project, user).
   */
  public void deleteGitSecret(String namespace, String kubeProjectUser) {
    // kubeProjectUser must be the same deployment name that ensureGitSecret derived, or a
    // differently named Secret is targeted.
    kubeClientService.deleteSecret(namespace,getGitSecretName(kubeProjectUser));
  }

  private void createGitSecret(String namespace, String kubeProjectUser, List<String> allCredentials,
                               Map<GitProvider, List<String>> perProvider) {
    Map<String, String> secretData = new HashMap<>();
    // Secret data values must be base64. getBytes() with no argument uses the platform default
    // charset. For example, URLs a and b join to "a b" before encoding.
    secretData.put(GIT_SECRET_DATA_KEY, Base64.getEncoder().encodeToString(String.join(" ", allCredentials).getBytes()));
    // Every per-provider key is written even when it is empty. An empty list joins to "", which
    // encodes to "", so the matching env var ends up set but empty rather than unset.
    secretData.put(Constants.GIT_SECRET_KEY_GITHUB, Base64.getEncoder().encodeToString(
        String.join(" ", perProvider.getOrDefault(GitProvider.GIT_HUB, List.of())).getBytes()));
    secretData.put(Constants.GIT_SECRET_KEY_GITLAB, Base64.getEncoder().encodeToString(
        String.join(" ", perProvider.getOrDefault(GitProvider.GIT_LAB, List.of())).getBytes()));
    secretData.put(Constants.GIT_SECRET_KEY_BITBUCKET, Base64.getEncoder().encodeToString(
        String.join(" ", perProvider.getOrDefault(GitProvider.BITBUCKET, List.of())).getBytes()));

    Secret secret = new SecretBuilder()
        .withNewMetadata()
        .withName(getGitSecretName(kubeProjectUser))
        .addToLabels("app.kubernetes.io/component", "terminal-git")
        .endMetadata()
        .withData(secretData)
        .build();

    kubeClientService.createOrUpdateSecret(namespace,secret);
  }

  /**
   * This method is static so callers that hold only the deployment name can derive the Secret name
   * without an instance.
   */
  public static String getGitSecretName(String kubeProjectUser) {
    return kubeProjectUser + "-" + Constants.GIT_SECRET_SUFFIX;
  }
}
