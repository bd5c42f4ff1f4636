package io.hops.hopsworks.api.project;

import io.hops.hopsworks.audit.logger.LogLevel;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.persistence.entity.project.Project;

/**
 * Base of the resources under /project/{projectId}: the project root's locator sets the project id
 * before any request method runs.
 */
public abstract class ProjectSubResource {

  /**
   * Null until the project root's locator calls setProjectId.
   */
  private Integer projectId;

  @Logged(logLevel = LogLevel.OFF)
  public Integer getProjectId() {
    return projectId;
  }

  @Logged(logLevel = LogLevel.OFF)
  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  /**
   * @throws ProjectException PROJECT_NOT_FOUND when no project has the id
   */
  @Logged(logLevel = LogLevel.OFF)
  public Project getProject() throws ProjectException {
    return getProjectController().findProjectById(projectId);
  }

  /**
   * Each subclass supplies the controller that getProject looks the id up with.
   */
  protected abstract ProjectController getProjectController();
}
