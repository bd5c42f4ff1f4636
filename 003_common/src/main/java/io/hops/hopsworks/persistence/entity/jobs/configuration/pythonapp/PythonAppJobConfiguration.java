package io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp;

import io.hops.hopsworks.persistence.entity.jobs.configuration.DockerJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;

import java.util.List;

/**
 * The configuration of a Python app: a long-running web app (Streamlit, or a custom server) that
 * users reach through the platform's proxy at the app's base URL path, for example
 * "/hopsworks-api/pythonapp/demo/dashboard/".
 *
 * <p>The code comes either from a file in the project ({@code appPath}) or from a Git repository
 * cloned when the app starts ({@code gitUrl}, with {@code entrypointScript} for Streamlit). A
 * custom app is started with {@code entrypointCommand} and listens on {@code appPort}.
 *
 * <p>Paths: in ROOT mode (the default) the app serves from the root of its server, and the proxy
 * mounts the app's root at its public path, which is the base URL path followed by the app base
 * path. With app base path "/ui/", the browser's ".../dashboard/ui/x" reaches the app as "/x". In
 * PREFIX mode the app serves under the base URL path itself and is sent the browser's path as is.
 */
public class PythonAppJobConfiguration extends DockerJobConfiguration {

  /**
   * Relative to where the app serves, with no leading slash, so that servedAt's trailing slash
   * joins them: "/" gives "/_stcore/health".
   */
  private static final String STREAMLIT_HEALTH_PATH = "_stcore/health";
  private static final String STREAMLIT_HOST_CONFIG_PATH = "_stcore/host-config";

  private PythonAppKind appKind;
  /** The app file in the project, for apps that do not come from Git. */
  private String appPath;
  /** The port a custom app listens on. */
  private Integer appPort;
  /** The shell command that starts a custom app. */
  private String entrypointCommand;
  /** The Streamlit script to run, relative to the root of the Git repository. */
  private String entrypointScript;
  private String gitUrl;
  /** The Git provider, by the value the Git provider enum parses. */
  private String gitProvider;
  /** The branch to check out; the repository's default branch when null. */
  private String gitBranch;
  /** Whether a new commit on the branch redeploys the app. */
  private boolean gitAutoRedeploy;
  private PythonAppProxyPathMode proxyPathMode;
  /** The path under the app's base URL path that the app is mounted at, "/" by default. */
  private String appBasePath;
  /** The path probed for readiness, relative to where the app serves. */
  private String readinessProbePath;
  private PythonAppMonitoringConfig monitoringConfig;
  /** Environment variables of the app, as "NAME=value" lines. */
  private List<String> envVars;
  /** Whether a Streamlit app may be opened without logging in, with its public token. */
  private boolean publicAccess;
  private String publicToken;
  /** The container image the app runs, set when the app is started. */
  private String imagePath;

  public PythonAppJobConfiguration() {
  }

  @Override
  public JobType getJobType() {
    return JobType.PYTHON_APP;
  }

  /**
   * The kind of the app; STREAMLIT when none is set.
   */
  public PythonAppKind getAppKind() {
    // Every check of the kind in this class goes through here, so an unset kind is treated as
    // STREAMLIT throughout; read this, not the field.
    return appKind == null ? PythonAppKind.STREAMLIT : appKind;
  }

  public String getAppPath() {
    return appPath;
  }

  public void setAppPath(String appPath) {
    this.appPath = appPath;
  }

  public Integer getAppPort() {
    return appPort;
  }

  public void setAppPort(Integer appPort) {
    this.appPort = appPort;
  }

  public String getEntrypointCommand() {
    return entrypointCommand;
  }

  public void setEntrypointCommand(String entrypointCommand) {
    this.entrypointCommand = entrypointCommand;
  }

  public String getEntrypointScript() {
    return entrypointScript;
  }

  public void setEntrypointScript(String entrypointScript) {
    this.entrypointScript = entrypointScript;
  }

  public String getGitUrl() {
    return gitUrl;
  }

  public void setGitUrl(String gitUrl) {
    this.gitUrl = gitUrl;
  }

  public String getGitProvider() {
    return gitProvider;
  }

  public void setGitProvider(String gitProvider) {
    this.gitProvider = gitProvider;
  }

  public String getGitBranch() {
    return gitBranch;
  }

  public void setGitBranch(String gitBranch) {
    this.gitBranch = gitBranch;
  }

  public boolean isGitAutoRedeploy() {
    return gitAutoRedeploy;
  }

  /**
   * The proxy path mode as configured; null when none was given, which behaves as ROOT.
   */
  public PythonAppProxyPathMode getProxyPathMode() {
    return proxyPathMode;
  }

  /**
   * The app base path as configured; see {@link #getEffectiveAppBasePath()} for the one applied.
   */
  public String getAppBasePath() {
    return appBasePath;
  }

  public void setAppBasePath(String appBasePath) {
    this.appBasePath = appBasePath;
  }

  public String getReadinessProbePath() {
    return readinessProbePath;
  }

  public void setReadinessProbePath(String readinessProbePath) {
    this.readinessProbePath = readinessProbePath;
  }

  public PythonAppMonitoringConfig getMonitoringConfig() {
    return monitoringConfig;
  }

  public List<String> getEnvVars() {
    return envVars;
  }

  public boolean isPublicAccess() {
    return publicAccess;
  }

  public String getPublicToken() {
    return publicToken;
  }

  public String getImagePath() {
    return imagePath;
  }

  public void setImagePath(String imagePath) {
    this.imagePath = imagePath;
  }

  /**
   * Whether the app serves under the full proxy path (PREFIX mode). ROOT and an unset mode serve
   * from the root of the app's server.
   */
  public boolean usesProxyPrefix() {
    // Only PREFIX compares equal, so a null mode falls to ROOT here.
    return proxyPathMode == PythonAppProxyPathMode.PREFIX;
  }

  /**
   * Whether Streamlit has to be started with its base URL path set to the public path: only a
   * Streamlit app in PREFIX mode, which serves under the proxy path.
   */
  public boolean needsStreamlitBaseUrlPath() {
    return getAppKind() == PythonAppKind.STREAMLIT && usesProxyPrefix();
  }

  /**
   * The app base path applied, with a leading and a trailing slash: "ui" and "/ui" give "/ui/", and
   * an unset path gives "/". Always "/" in PREFIX mode.
   */
  public String getEffectiveAppBasePath() {
    // PREFIX mode ignores any configured app base path, because the app gets the browser's path
    // unchanged and nothing may be stripped. A blank path counts as unset.
    if (usesProxyPrefix() || appBasePath == null || appBasePath.isBlank()) {
      return "/";
    }
    // Surrounding whitespace is dropped: " ui " gives "/ui/". Slashes inside the path are kept as
    // given.
    String path = appBasePath.trim();
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    return path.endsWith("/") ? path : path + "/";
  }

  /**
   * The path browsers open the app at, with a trailing slash: the base URL path followed by the app
   * base path. With base URL path "/p/demo/dash/" and app base path "/ui/" this is
   * "/p/demo/dash/ui/"; in PREFIX mode it is the base URL path.
   */
  public String getEffectivePublicPath(String baseUrlPath) {
    // The effective app base path always starts with "/", so substring(1) drops it and leaves no
    // double slash. With app base path "/" it adds "", giving the base URL path; a null or empty
    // base URL path starts as "/".
    return withTrailingSlash(baseUrlPath) + getEffectiveAppBasePath().substring(1);
  }

  /**
   * The path to request from the app for a path of the browser after the base URL path (the
   * tail), in ROOT mode: the tail less the app base path. With app base path "/ui/", "/ui/x" gives
   * "/x" and "/ui" gives "/"; a tail outside the app base path is requested as it is. An empty
   * tail is "/".
   */
  public String getEffectiveUpstreamRequestPath(String browserTail) {
    // Only null or empty becomes "/"; a blank tail is passed on as it is.
    String tail = browserTail == null || browserTail.isEmpty() ? "/" : browserTail;
    String tailInApp = tailInApp(tail);
    // No app base path, or a tail outside it: the app gets the tail unchanged.
    if (tailInApp == null) {
      return tail;
    }
    // A tail of exactly the bare base path, such as "/ui", leaves nothing, so the app's root is
    // requested.
    return tailInApp.isEmpty() ? "/" : tailInApp;
  }

  /**
   * The part of a browser tail that follows the public path, so that the request URL less this
   * part is the app's public URL: with app base path "/ui/", "/ui/x" gives "/x" and "/ui" gives "".
   * A tail outside the app base path is returned as it is.
   */
  public String getEffectiveBrowserTail(String browserTail) {
    // Unlike the upstream path, null becomes "" rather than "/", and a tail of exactly "/ui" gives
    // "", so nothing is left after the public path.
    String tail = browserTail == null ? "" : browserTail;
    String tailInApp = tailInApp(tail);
    return tailInApp == null ? tail : tailInApp;
  }

  /**
   * The path the readiness probe requests from the app's port: the configured readiness path,
   * else Streamlit's health path for a Streamlit app, else the app's root. The path is taken
   * relative to where the app serves: its server's root, or the base URL path in PREFIX mode.
   */
  public String getEffectiveReadinessProbePath(String baseUrlPath) {
    String servedAt = servedAt(baseUrlPath);
    // A configured path wins over the kind's default. Leading slashes are stripped, so "/healthz"
    // and "healthz" both give "/healthz", or "/p/demo/dash/healthz" in PREFIX mode.
    if (readinessProbePath != null && !readinessProbePath.isBlank()) {
      return servedAt + stripLeadingSlash(readinessProbePath.trim());
    }
    if (getAppKind() == PythonAppKind.STREAMLIT) {
      return servedAt + STREAMLIT_HEALTH_PATH;
    }
    // A custom app with no readiness path is probed at the place it serves from, "/" in ROOT mode.
    return servedAt;
  }

  /**
   * The path of Streamlit's host-config endpoint on the app's port, for example
   * "/_stcore/host-config", or "/p/demo/dash/_stcore/host-config" in PREFIX mode.
   */
  public String getEffectiveStreamlitHostConfigPath(String baseUrlPath) {
    return servedAt(baseUrlPath) + STREAMLIT_HOST_CONFIG_PATH;
  }

  /**
   * Where the app serves on its own server, with a trailing slash.
   */
  private String servedAt(String baseUrlPath) {
    // The app base path plays no part: in ROOT mode it is stripped before the request reaches the
    // app. A null or empty base URL path in PREFIX mode gives "/".
    return usesProxyPrefix() ? withTrailingSlash(baseUrlPath) : "/";
  }

  /**
   * The tail less the app base path, or null when the tail is outside the app base path or the app
   * is not mounted under one (PREFIX mode, or app base path "/").
   */
  private String tailInApp(String tail) {
    String basePath = getEffectiveAppBasePath();
    // Nothing to strip; null tells callers to use the tail as it is.
    if ("/".equals(basePath)) {
      return null;
    }
    // The base path without its trailing slash, "/ui" for "/ui/", so that a tail of exactly "/ui"
    // counts as inside the app.
    String bare = basePath.substring(0, basePath.length() - 1);
    if (tail.equals(bare)) {
      return "";
    }
    // Matched with the trailing slash, so "/uix" is not taken as inside "/ui/". Cutting only
    // bare's length keeps the slash: "/ui/x" gives "/x".
    if (tail.startsWith(basePath)) {
      return tail.substring(bare.length());
    }
    return null;
  }

  private static String withTrailingSlash(String path) {
    // A missing base URL path is taken as the root.
    if (path == null || path.isEmpty()) {
      return "/";
    }
    return path.endsWith("/") ? path : path + "/";
  }

  private static String stripLeadingSlash(String path) {
    int start = 0;
    // Strips every leading slash: "//x" gives "x", and a path of slashes only gives "".
    while (start < path.length() && path.charAt(start) == '/') {
      start++;
    }
    return path.substring(start);
  }
}
