/*
 * Validates and normalizes a Python app job configuration in place before it is used.
 * validateJobConfiguration trims its text fields to null and writes them back. It checks the base,
 * readiness and monitoring paths against character patterns, then nulls the fields that do not
 * belong to the chosen source (Git repository or single file) and app kind. Non-Streamlit apps get
 * a default port. When isJob is set and the app path is an HDFS path, it opens a file system
 * client as the project user to confirm the file exists. Most rule failures throw
 * IllegalArgumentException, while path, probe and file checks throw JobException with a REST error
 * code.
 */
package io.hops.hopsworks.common.jobs.pythonapp;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.persistence.entity.git.config.GitProvider;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppKind;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppMonitoringConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppMonitoringMatchType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppMonitoringRoute;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppProxyPathMode;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Transaction attribute NEVER means the container rejects calls made while a transaction is
 * active, so callers must invoke this outside one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class PythonAppJobValidator {

  /**
   * Relative paths and branch names share one character set with no spaces; the rules against
   * "..", a leading "/" or a leading "-" live in the helper methods, not in the patterns.
   */
  private static final Pattern SAFE_RELATIVE_PATH = Pattern.compile("^[A-Za-z0-9._/-]+$");
  private static final Pattern SAFE_BRANCH_NAME = Pattern.compile("^[A-Za-z0-9._/-]+$");
  /**
   * The three absolute-path patterns are identical: a leading "/" followed by zero or more listed
   * characters, so "/" alone matches, while "?", "#", "%", quotes and spaces fail, which rules out
   * query strings and percent escapes.
   */
  private static final Pattern SAFE_MONITORING_PATH = Pattern.compile("^/[A-Za-z0-9._~!$&()+,;=:@/-]*$");
  private static final Pattern SAFE_APP_BASE_PATH = Pattern.compile("^/[A-Za-z0-9._~!$&()+,;=:@/-]*$");
  private static final Pattern SAFE_READINESS_PATH = Pattern.compile("^/[A-Za-z0-9._~!$&()+,;=:@/-]*$");

  @EJB
  private DistributedFsService dfs;
  @EJB
  private HdfsUsersController hdfsUsersController;

  /**
   * isJob only controls whether an HDFS application file must already exist; every other rule
   * applies either way.
   */
  public void validateJobConfiguration(Project project, Users user, PythonAppJobConfiguration jobConf, boolean isJob)
      throws JobException {
    if (jobConf == null) {
      throw new IllegalArgumentException("JobConfiguration is not provided");
    }
    if (Strings.isNullOrEmpty(jobConf.getEnvironmentName())) {
      throw new IllegalArgumentException("Environment is not set");
    }
    if (!Strings.isNullOrEmpty(jobConf.getDescription()) && jobConf.getDescription().length() > 1000) {
      throw new IllegalArgumentException("Description must be 1000 characters or less.");
    }

    // Blank or whitespace-only inputs become null, so the isNullOrEmpty checks below treat them as
    // absent.
    String path = trimToNull(jobConf.getAppPath());
    String entrypointCommand = trimToNull(jobConf.getEntrypointCommand());
    String gitUrl = trimToNull(jobConf.getGitUrl());
    String gitProvider = trimToNull(jobConf.getGitProvider());
    String gitBranch = trimToNull(jobConf.getGitBranch());
    String entrypointScript = trimToNull(jobConf.getEntrypointScript());
    String appBasePath = trimToNull(jobConf.getAppBasePath());
    String readinessProbePath = trimToNull(jobConf.getReadinessProbePath());
    // Git mode is chosen only by a non-blank URL; a URL of "  " trims to null and the app is
    // treated as file-based.
    boolean gitRepoApp = !Strings.isNullOrEmpty(gitUrl);
    boolean streamlitApp = jobConf.getAppKind() == PythonAppKind.STREAMLIT;

    // Trimmed values are stored on the configuration before the branch checks, which later null
    // some of them again.
    jobConf.setAppPath(path);
    jobConf.setEntrypointCommand(entrypointCommand);
    jobConf.setGitUrl(gitUrl);
    jobConf.setGitProvider(gitProvider);
    jobConf.setGitBranch(gitBranch);
    jobConf.setEntrypointScript(entrypointScript);
    if (!Strings.isNullOrEmpty(appBasePath) && !isSafeAppBasePath(appBasePath)) {
      throw new JobException(RESTCodes.JobErrorCode.PYTHON_APP_BASE_PATH_INVALID, Level.FINE);
    }
    // A non-ROOT proxy mode accepts only a missing base path or "/" and keeps null as null; ROOT
    // or no mode turns a missing base path into "/", e.g. mode null and base "  " gives "/".
    if (jobConf.getProxyPathMode() != null && jobConf.getProxyPathMode() != PythonAppProxyPathMode.ROOT) {
      if (!Strings.isNullOrEmpty(appBasePath) && !"/".equals(appBasePath)) {
        throw new JobException(RESTCodes.JobErrorCode.PYTHON_APP_BASE_PATH_INVALID, Level.FINE,
            "Compatibility prefix mode does not support a custom app base path.");
      }
      jobConf.setAppBasePath(appBasePath);
    } else {
      jobConf.setAppBasePath(Strings.isNullOrEmpty(appBasePath) ? "/" : appBasePath);
    }
    jobConf.setReadinessProbePath(readinessProbePath);
    // Monitoring routes are rewritten here, before the readiness probe check.
    validateMonitoringConfig(jobConf);
    if (!Strings.isNullOrEmpty(readinessProbePath) && !isSafeReadinessPath(readinessProbePath)) {
      throw new JobException(RESTCodes.JobErrorCode.PYTHON_APP_READINESS_PROBE_INVALID, Level.FINE);
    }

    // Streamlit from Git keeps the Git fields and script but drops the path and command; Streamlit
    // from a file needs a .py path and drops the Git fields and script.
    if (streamlitApp) {
      if (gitRepoApp) {
        validateGitRepoSource(gitUrl, gitProvider, gitBranch);
        validateStreamlitGitSource(entrypointScript);
        jobConf.setAppPath(null);
        jobConf.setEntrypointCommand(null);
      } else {
        if (Strings.isNullOrEmpty(path)) {
          throw new IllegalArgumentException("Application file is required for Streamlit apps.");
        }
        if (!path.endsWith(".py")) {
          throw new IllegalArgumentException("Application file must be a .py file, " + path + " is not valid.");
        }
        jobConf.setEntrypointCommand(null);
        jobConf.setGitUrl(null);
        jobConf.setGitProvider(null);
        jobConf.setGitBranch(null);
        jobConf.setEntrypointScript(null);
      }
    } else {
      // Custom apps always need a command; the Git branch drops the path, the file branch drops
      // the Git fields, and both drop the entrypoint script.
      if (Strings.isNullOrEmpty(entrypointCommand)) {
        throw new IllegalArgumentException("Entrypoint command is required for custom apps.");
      }
      if (gitRepoApp) {
        validateGitRepoSource(gitUrl, gitProvider, gitBranch);
        jobConf.setAppPath(null);
      } else {
        jobConf.setGitUrl(null);
        jobConf.setGitProvider(null);
        jobConf.setGitBranch(null);
      }
      jobConf.setEntrypointScript(null);
    }

    // Only non-Streamlit apps are checked here: a null port becomes 8080, and 0 or 70000 is
    // rejected. A Streamlit port is left unchanged.
    if (jobConf.getAppKind() != PythonAppKind.STREAMLIT) {
      Integer appPort = jobConf.getAppPort();
      if (appPort == null) {
        jobConf.setAppPort(8080);
      } else if (appPort < 1 || appPort > 65535) {
        throw new IllegalArgumentException("Port must be between 1 and 65535.");
      }
    }

    if (isJob && !Strings.isNullOrEmpty(path) && Utils.isHdfsPath(path)) {
      DistributedFileSystemOps udfso = null;
      try {
        // The client runs under the project-specific HDFS user name, so the existence check
        // reflects that user's access.
        udfso = dfs.getDfsOps(hdfsUsersController.getHdfsUserName(project, user));
        if (!udfso.exists(path)) {
          throw new JobException(RESTCodes.JobErrorCode.JOB_DEPENDENCY_NOT_FOUND, Level.FINE,
              "The configured application file " + path + " does not exist.");
        }
      } catch (IOException e) {
        // An IOException from the client becomes an inspection error rather than a not-found
        // error.
        throw new JobException(RESTCodes.JobErrorCode.JOB_DEPENDENCY_INSPECTION_ERROR, Level.INFO,
            "Failed to inspect dependencies: " + e.getMessage(), e.getMessage());
      } finally {
        // The finally block closes the client even when the not-found JobException is thrown
        // inside the try.
        if (udfso != null) {
          dfs.closeDfsClient(udfso);
        }
      }
    }
  }

  /**
   * The provider string must be accepted by GitProvider.fromValue; its exception is replaced by
   * one naming the provider. The branch is optional and checked only when present.
   */
  private void validateGitRepoSource(String gitUrl, String gitProvider, String gitBranch) {
    if (!isValidHttpsUrl(gitUrl)) {
      throw new IllegalArgumentException("Git URL must be a valid https URL.");
    }
    if (Strings.isNullOrEmpty(gitProvider)) {
      throw new IllegalArgumentException("Git provider is required for Git repository apps.");
    }
    try {
      GitProvider.fromValue(gitProvider);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Git provider [" + gitProvider + "] not supported.");
    }
    if (!Strings.isNullOrEmpty(gitBranch) && !isSafeBranchName(gitBranch)) {
      throw new IllegalArgumentException("Git branch must be a safe branch name.");
    }
  }

  /**
   * Checks run in order: presence, then the .py suffix, then the relative-path rules, so the first
   * failing rule decides the message.
   */
  private void validateStreamlitGitSource(String entrypointScript) {
    if (Strings.isNullOrEmpty(entrypointScript)) {
      throw new IllegalArgumentException("Entrypoint script is required for Streamlit Git repository apps.");
    }
    if (!entrypointScript.endsWith(".py")) {
      throw new IllegalArgumentException("Entrypoint script must be a .py file.");
    }
    if (!isSafeRelativePath(entrypointScript)) {
      throw new IllegalArgumentException("Entrypoint script must be a safe relative path.");
    }
  }

  private boolean isValidHttpsUrl(String value) {
    try {
      URI uri = new URI(value);
      return "https".equalsIgnoreCase(uri.getScheme()) && !Strings.isNullOrEmpty(uri.getHost());
    } catch (URISyntaxException e) {
      return false;
    }
  }

  /**
   * Any "..", even inside a name such as "a..b.py", is rejected, as is a leading "/", keeping the
   * script inside the repository root.
   */
  private boolean isSafeRelativePath(String value) {
    return !value.startsWith("/") && !value.contains("..") && SAFE_RELATIVE_PATH.matcher(value).matches();
  }

  private boolean isSafeAppBasePath(String value) {
    return !value.contains("..") && SAFE_APP_BASE_PATH.matcher(value).matches();
  }

  /**
   * "feature/x" passes; "-x" fails on its leading hyphen and "a..b" fails on the double dot.
   */
  private boolean isSafeBranchName(String value) {
    return !value.startsWith("-") && !value.contains("..") && SAFE_BRANCH_NAME.matcher(value).matches();
  }

  /**
   * Routes are rebuilt into a new list: a null entry fails the whole config, routes with blank
   * paths are dropped, paths are stored trimmed, and a missing match type becomes PREFIX. A null
   * route list becomes an empty list.
   */
  private void validateMonitoringConfig(PythonAppJobConfiguration jobConf) {
    PythonAppMonitoringConfig config = jobConf.getMonitoringConfig();
    if (config == null) {
      return;
    }

    List<PythonAppMonitoringRoute> normalizedRoutes = new ArrayList<>();
    if (config.getRoutes() != null) {
      for (PythonAppMonitoringRoute route : config.getRoutes()) {
        if (route == null) {
          throw new IllegalArgumentException("Monitoring routes cannot contain null entries.");
        }
        String path = trimToNull(route.getPath());
        if (Strings.isNullOrEmpty(path)) {
          continue;
        }
        if (!isSafeMonitoringPath(path)) {
          throw new IllegalArgumentException("Monitoring route path must be a safe absolute path.");
        }

        route.setPath(path);
        if (route.getMatchType() == null) {
          route.setMatchType(PythonAppMonitoringMatchType.PREFIX);
        }
        normalizedRoutes.add(route);
      }
    }
    config.setRoutes(normalizedRoutes);
  }

  private boolean isSafeMonitoringPath(String value) {
    return SAFE_MONITORING_PATH.matcher(value).matches();
  }

  private boolean isSafeReadinessPath(String value) {
    return SAFE_READINESS_PATH.matcher(value).matches();
  }

  private String trimToNull(String value) {
    if (value == null) {
      return null;
    }
    // String.trim strips leading and trailing characters up to U+0020, so tabs and newlines are
    // removed too.
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }
}
