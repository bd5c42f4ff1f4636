package io.hops.hopsworks.common.project;

import java.util.ArrayList;
import java.util.List;

/**
 * What a new project is created with: its name, description and the services to enable
 * (names of {@link io.hops.hopsworks.persistence.entity.project.service.ProjectServiceEnum}).
 */
public class ProjectDTO {

  /**
   * Used as given for the directory, its group and the feature store, and lowercased for the
   * namespace name.
   */
  private String projectName;
  private String description;
  /**
   * Starts empty, so a project created without services enables none.
   */
  private List<String> services = new ArrayList<>();

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public List<String> getServices() {
    return services;
  }

  public void setServices(List<String> services) {
    this.services = services;
  }
}
