package io.hops.hopsworks.common.git;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import io.hops.hopsworks.exceptions.GitOpException;
import io.hops.hopsworks.persistence.entity.git.GitOpExecution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.io.IOException;

/**
 * Runs git commands of a project's repositories.
 */
public interface CommandExecutor {

  /**
   * Implementations may fail with any of three checked exceptions, so callers must handle file and
   * service discovery failures as well as git errors.
   */
  void execute(GitOpExecution gitOpExecution, BasicAuthSecrets authSecrets)
    throws GitOpException, IOException, ServiceDiscoveryException;

  void cancelGitExecution(GitOpExecution execution, String message);

  void monitorCommands(GitOpExecution execution, String localMemberIp, boolean amIPrimary, long waitTime);

  void deleteExecution(GitOpExecution execution);

  void writeToken(Project project, Users user, Integer executionId, String token);
}
