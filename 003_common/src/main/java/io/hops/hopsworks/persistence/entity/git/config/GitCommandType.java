package io.hops.hopsworks.persistence.entity.git.config;

/**
 * A git command a git command job runs, with the git sub-command it stands for.
 */
public enum GitCommandType {
  CLONE("clone"),
  PULL("pull"),
  PUSH("push"),
  COMMIT("commit"),
  CHECKOUT("checkout");

  private final String gitCommand;

  GitCommandType(String gitCommand) {
    this.gitCommand = gitCommand;
  }

  /**
   * The lowercase sub-command given to git; PUSH gives "push".
   */
  public String getGitCommand() {
    return gitCommand;
  }
}
