package io.hops.hopsworks.common.serving;

import io.hops.hopsworks.common.dao.serving.ServingFacade;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

/**
 * The model servings of projects.
 */
@Stateless
public class ServingController {

  @EJB
  private ServingFacade servingFacade;

  /**
   * The project's serving with this id, or null when the project has none such.
   */
  public ServingWrapper get(Project project, Integer id) {
    Serving serving = servingFacade.find(id);
    if (serving == null || !serving.getProject().getId().equals(project.getId())) {
      return null;
    }
    return new ServingWrapper(serving);
  }
}
