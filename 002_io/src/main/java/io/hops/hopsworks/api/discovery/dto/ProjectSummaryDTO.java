/*
 * Holds a project's id and name. The Project constructor copies both at once, while the
 * no-argument one leaves them null until set.
 */
package io.hops.hopsworks.api.discovery.dto;

import io.hops.hopsworks.common.api.RestDTO;
import io.hops.hopsworks.persistence.entity.project.Project;

/**
 * The project an artifact is seen in: its id and name.
 */
public class ProjectSummaryDTO extends RestDTO<ProjectSummaryDTO> {

  private Integer id;
  private String name;

  public ProjectSummaryDTO() {
  }

  /**
   * Throws on a null project, since it calls the project's getters.
   */
  public ProjectSummaryDTO(Project project) {
    this.id = project.getId();
    this.name = project.getName();
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
