package io.hops.hopsworks.persistence.entity.user;

/**
 * The kinds of AI model providers a user can configure, each with the environment variables its
 * command line tools read the API key and, where they take one, a custom endpoint from.
 */
public enum AiProviderType {
  /** Claude models; read by the claude agent. */
  ANTHROPIC("ANTHROPIC_API_KEY", "ANTHROPIC_BASE_URL"),
  /** OpenAI models, or any OpenAI-compatible endpoint; read by the codex agent. */
  OPENAI("OPENAI_API_KEY", "OPENAI_BASE_URL"),
  /** Gemini models. */
  GEMINI("GEMINI_API_KEY", "GOOGLE_GEMINI_BASE_URL"),
  /** A GitHub token for the copilot agent, which takes no custom endpoint. */
  GITHUB("COPILOT_GITHUB_TOKEN", null);

  /**
   * The names are read by the tools themselves, so a renamed value no longer reaches them.
   */
  private final String apiKeyEnvVar;
  /**
   * Null only for GITHUB. A caller must check for null before it sets an endpoint variable.
   */
  private final String baseUrlEnvVar;

  AiProviderType(String apiKeyEnvVar, String baseUrlEnvVar) {
    this.apiKeyEnvVar = apiKeyEnvVar;
    this.baseUrlEnvVar = baseUrlEnvVar;
  }

  /** The variable holding the API key. */
  public String getApiKeyEnvVar() {
    return apiKeyEnvVar;
  }

  /** The variable holding the provider's endpoint, or null when the tools take none. */
  public String getBaseUrlEnvVar() {
    return baseUrlEnvVar;
  }
}
