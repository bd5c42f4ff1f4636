package io.hops.hopsworks.kube.terminal;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.hops.hopsworks.common.dao.user.AiProviderFacade;
import io.hops.hopsworks.common.git.BasicAuthSecrets;
import io.hops.hopsworks.common.git.util.GitCommandOperationUtil;
import io.hops.hopsworks.common.user.AiProviderController;
import io.hops.hopsworks.exceptions.AiProviderException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.git.config.GitProvider;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.AiProvider;
import io.hops.hopsworks.persistence.entity.user.AiProviderType;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the per-user Kubernetes Secret that holds AI provider keys, and the env vars in the
 * terminal pod that reference it.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TerminalAiSecretsController {

  private static final Logger LOGGER = Logger.getLogger(TerminalAiSecretsController.class.getName());

  /**
   * Gives "<kubeProjectUser>-ai-secrets"; creation and deletion both go through this name.
   */
  public static String getAiSecretName(String kubeProjectUser) {
    return kubeProjectUser + "-" + AI_SECRET_SUFFIX;
  }
  
  private static final String AI_SECRET_SUFFIX = "ai-secrets";
  /**
   * Tokens starting with this prefix are classic personal access tokens, and they are never passed
   * on as the GitHub fallback.
   */
  private static final String CLASSIC_PAT_PREFIX = "ghp_";

  @EJB
  private AiProviderFacade aiProviderFacade;
  @EJB
  private AiProviderController aiProviderController;
  @EJB
  private GitCommandOperationUtil gitCommandOperationUtil;
  @EJB
  private KubeClientService kubeClientService;

  /**
   * Ensures AI provider secrets exist for the user and returns env var references.
   *
   * @param project the HopsWorks project
   * @param user the owning user
   * @return list of EnvVar for the providers (secretKeyRef for keys, plain values for base URLs)
   */
  public List<EnvVar> getAiProviderEnvVars(Project project, Users user) {
    return getAiProviderEnvVars(project, user, false);
  }

  /**
   * @param gitHubTokenFallback also pass the user's github.com git provider token under the github provider's
   *     env var when no github provider key is configured.
   */
  public List<EnvVar> getAiProviderEnvVars(Project project, Users user, boolean gitHubTokenFallback) {
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    String namespace = project.getNamespace();

    // Each configured provider carries the env var that names its key (and optional base URL)
    List<AiProvider> providers = aiProviderFacade.findEnabledByUser(user);

    // Build secret data and env var references
    Map<String, String> secretData = new HashMap<>();
    List<EnvVar> envVars = new ArrayList<>();

    for (AiProvider provider : providers) {
      try {
        String apiKey = aiProviderController.getApiKey(user, provider);
        // A provider with no key adds nothing, not even its base URL.
        if (Strings.isNullOrEmpty(apiKey)) {
          continue;
        }

        // Secret key is the lowercase env var name (valid DNS subdomain for K8s)
        AiProviderType type = provider.getProviderType();
        String apiKeyEnvVar = type.getApiKeyEnvVar();
        String baseUrlEnvVar = type.getBaseUrlEnvVar();

        // Providers whose type defines no key env var are skipped entirely.
        if (apiKeyEnvVar != null) {
          addSecretEnvVar(secretData, envVars, kubeProjectUser, apiKeyEnvVar, apiKey);

          // Emit the base URL as a plain (non-secret) env var alongside the key
          if (baseUrlEnvVar != null && !Strings.isNullOrEmpty(provider.getEndpoint())) {
            envVars.add(new EnvVarBuilder()
                .withName(baseUrlEnvVar)
                .withValue(provider.getEndpoint())
                .build());
          }
        }
      } catch (AiProviderException e) {
        // One failing provider is logged and skipped, so the remaining providers are still
        // exported.
        LOGGER.log(Level.WARNING, "Failed to get API key for provider: " + provider.getName(), e);
      }
    }

    // With no github provider key configured, fall back to the user's github.com git provider token.
    String gitHubEnvVar = AiProviderType.GITHUB.getApiKeyEnvVar();
    // The lookup uses the same lowercase key that addSecretEnvVar writes, so a configured GitHub
    // provider key always takes precedence over the fallback.
    if (gitHubTokenFallback && !secretData.containsKey(gitHubEnvVar.toLowerCase(Locale.ROOT))) {
      String token = gitHubGitProviderToken(user);
      if (token != null) {
        addSecretEnvVar(secretData, envVars, kubeProjectUser, gitHubEnvVar, token);
      }
    }

    // With no credentials, no secret is created and no env vars are returned. Base URL vars are
    // only ever added next to a key, so nothing is lost here.
    if (secretData.isEmpty()) {
      return new ArrayList<>();
    }

    // Create K8s secret
    createAiSecret(namespace, kubeProjectUser, secretData);

    // The count logged is the number of enabled providers, which can be more than the number
    // exported.
    LOGGER.log(Level.INFO, "Created AI provider env vars for user {0}, providers: {1}",
        new Object[]{user.getEmail(), providers.size()});

    return envVars;
  }

  /**
   * Stores one credential in the AI secret under its lowercase env var name and emits the env var
   * as a secretKeyRef to that secret key.
   */
  private static void addSecretEnvVar(Map<String, String> secretData, List<EnvVar> envVars,
      String kubeProjectUser, String envVarName, String value) {
    // Example: OPENAI_API_KEY is stored under the key openai_api_key. Two env var names that
    // differ only in case would overwrite each other.
    String secretKey = envVarName.toLowerCase(Locale.ROOT);
    // Secret data values must be base64; the value is encoded as UTF-8 first.
    secretData.put(secretKey, Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
    envVars.add(new EnvVarBuilder()
        .withName(envVarName)
        .withNewValueFrom()
        .withNewSecretKeyRef(secretKey, getAiSecretName(kubeProjectUser), false)
        .endValueFrom()
        .build());
  }

  /**
   * The user's git provider token for github.com, or null if none is configured for that host.
   * Classic personal access tokens are skipped, since copilot refuses them.
   */
  private String gitHubGitProviderToken(Users user) {
    String host = GitProvider.GIT_HUB.getDefaultHost();
    // Returns the first github.com entry that has a non-classic token; entries for other hosts,
    // and empty passwords, are ignored.
    for (BasicAuthSecrets secrets : gitCommandOperationUtil.getAuthenticationSecrets(user, GitProvider.GIT_HUB)) {
      if (host.equalsIgnoreCase(secrets.getHost()) && !Strings.isNullOrEmpty(secrets.getPassword())) {
        // The password is stored URL-encoded, because it sits inside a credential URL, so it is
        // decoded before use.
        String token = URLDecoder.decode(secrets.getPassword(), StandardCharsets.UTF_8);
        if (token.startsWith(CLASSIC_PAT_PREFIX)) {
          LOGGER.log(Level.INFO, "Not passing the github.com git provider token of {0} to copilot: it is a classic" +
              " personal access token, which copilot refuses. A fine-grained token or a copilot login made in a" +
              " terminal is what works.", user.getUsername());
          continue;
        }
        return token;
      }
    }
    return null;
  }
  
  public void deleteAiResources(String namespace, String kubeProjectUser) {
    // Failures are only logged, so cleanup never throws.
    try {
      kubeClientService.deleteSecret(namespace, getAiSecretName(kubeProjectUser));
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to delete AI secret: " + e.getMessage());
    }
  }

  private void createAiSecret(String namespace, String kubeProjectUser, Map<String, String> secretData) {
    Secret secret = new SecretBuilder()
        .withNewMetadata()
        .withName(getAiSecretName(kubeProjectUser))
        .addToLabels("app.kubernetes.io/component", "terminal-ai")
        .endMetadata()
        .withData(secretData)
        .build();

    // Create-or-update, so calling this again replaces the whole data map and drops keys that are
    // no longer present.
    kubeClientService.createOrUpdateSecret(namespace, secret);
  }

  /**
   * Counts enabled providers even when they have no key, so this can be true while
   * getAiProviderEnvVars returns nothing.
   */
  public boolean hasAiProviders(Users user) {
    return !aiProviderFacade.findEnabledByUser(user).isEmpty();
  }
}
