package io.hops.hopsworks.common.python.environment;

import io.hops.hopsworks.common.dao.python.EnvironmentFacade;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.logging.Level;

/**
 * The Python environments of a project.
 */
@Stateless
public class EnvironmentController {

  @EJB
  private EnvironmentFacade environmentFacade;

  /**
   * The project's environment of that name. When it does not exist this throws
   * ENVIRONMENT_NOT_FOUND if {@code failIfMissing}, and returns null otherwise.
   */
  public Environment getEnvironment(Project project, String name, boolean failIfMissing) throws PythonException {
    // A null name returns null without a lookup.
    Environment environment = name == null ? null : environmentFacade.getEnvironment(project, name);
    // With failIfMissing, a null name also throws, and the message reads "Environment: null".
    if (environment == null && failIfMissing) {
      throw new PythonException(RESTCodes.PythonErrorCode.ENVIRONMENT_NOT_FOUND, Level.FINE,
        "Environment: " + name + " does not exist in project: " + project.getName());
    }
    return environment;
  }
}
