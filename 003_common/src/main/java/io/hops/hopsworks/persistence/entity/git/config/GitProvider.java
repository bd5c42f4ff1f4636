package io.hops.hopsworks.persistence.entity.git.config;

/**
 * The git hosting services whose credentials a user can store, each with the host its public
 * service runs on.
 */
public enum GitProvider {
  GIT_HUB("GitHub", "github", "github.com"),
  GIT_LAB("GitLab", "gitlab", "gitlab.com"),
  /**
   * Display names must stay distinct ignoring case, or fromValue returns the first constant that
   * matches.
   */
  BITBUCKET("BitBucket", "bitbucket", "bitbucket.org");

  private final String provider;
  private final String secretPrefix;
  private final String defaultHost;

  GitProvider(String provider, String secretPrefix, String defaultHost) {
    this.provider = provider;
    this.secretPrefix = secretPrefix;
    this.defaultHost = defaultHost;
  }

  /**
   * The display name, for example "GitHub".
   */
  public String getProvider() {
    return provider;
  }

  /**
   * The start of the names of the user secrets holding this provider's credentials, for example
   * "github" in "github_token_github.com".
   */
  public String getSecretPrefix() {
    return secretPrefix;
  }

  /**
   * The host of the provider's public service, for example "github.com".
   */
  public String getDefaultHost() {
    return defaultHost;
  }

  /**
   * The provider named by {@code value}: its display name or its constant name, in any case and
   * ignoring surrounding blanks ("GitHub", "github", "GIT_HUB").
   *
   * @throws IllegalArgumentException when the value names no provider
   */
  public static GitProvider fromValue(String value) {
    if (value != null) {
      // Trimmed only for matching. The secret prefix and host are never compared.
      String v = value.trim();
      for (GitProvider gitProvider : values()) {
        // "github" matches through the display name "GitHub", and "git_hub" through the constant
        // name. The comparison ignores case.
        if (gitProvider.provider.equalsIgnoreCase(v) || gitProvider.name().equalsIgnoreCase(v)) {
          return gitProvider;
        }
      }
    }
    // Null, blank and unknown values all end here. The message shows the input before it was
    // trimmed.
    throw new IllegalArgumentException("Unknown git provider: " + value);
  }
}
