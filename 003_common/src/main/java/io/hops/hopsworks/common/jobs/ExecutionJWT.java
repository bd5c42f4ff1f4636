package io.hops.hopsworks.common.jobs;

import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;

/**
 * The token of one execution: the project it runs in and the execution.
 */
public class ExecutionJWT {

  private final Project project;
  private final Execution execution;

  /**
   * Both references are final and have no setters, so a token keeps the project and execution it
   * was built with.
   */
  public ExecutionJWT(Project project, Execution execution) {
    this.project = project;
    this.execution = execution;
  }

  public Project getProject() {
    return project;
  }

  public Execution getExecution() {
    return execution;
  }
}
