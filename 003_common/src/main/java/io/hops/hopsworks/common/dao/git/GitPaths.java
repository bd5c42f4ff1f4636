package io.hops.hopsworks.common.dao.git;

/**
 * Where a git command container finds the repository, its logs, certificates and token: all under
 * the base directory, in the sub-directory given (empty for none).
 */
public class GitPaths {

  private final String root;

  public GitPaths(String baseDir, String subDir) {
    // baseDir should end in "/", and subDir needs no trailing slash. For example, "/srv/" with
    // "repo" gives "/srv/repo/git".
    this.root = baseDir + (subDir.isEmpty() ? "" : subDir + "/");
  }

  public String getGitPath() {
    return root + "git";
  }

  public String getLogDirPath() {
    return root + "logs/";
  }

  public String getCertificatesDirPath() {
    return root + "certs";
  }

  public String getTokenPath() {
    return root + "token";
  }
}
