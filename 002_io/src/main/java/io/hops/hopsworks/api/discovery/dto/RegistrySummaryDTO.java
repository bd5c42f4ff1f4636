package io.hops.hopsworks.api.discovery.dto;

import io.hops.hopsworks.common.api.RestDTO;

/**
 * The registry (feature store) holding an artifact, with the project it is seen in.
 */
public class RegistrySummaryDTO extends RestDTO<RegistrySummaryDTO> {

  /**
   * The id is a string, not a number. The project starts null until it is set.
   */
  private String id;
  private ProjectSummaryDTO project;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public ProjectSummaryDTO getProject() {
    return project;
  }

  public void setProject(ProjectSummaryDTO project) {
    this.project = project;
  }
}
