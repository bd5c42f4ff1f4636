package io.hops.hopsworks.common.serving;

import io.hops.hopsworks.common.dao.serving.ServingFacade;
import io.hops.hopsworks.common.serving.util.ServingCommands;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.kube.apps.KNativeServingController;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.serving.ServingTool;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;

/**
 * The model servings of projects.
 */
@Stateless
public class ServingController {

  @EJB
  private ServingFacade servingFacade;
  @EJB
  private KNativeServingController kNativeServingController;

  /**
   * The project's serving with this id, or null when the project has none such.
   */
  public ServingWrapper get(Project project, Integer id) {
    Serving serving = servingFacade.find(id);
    // A serving of another project is answered as absent, the same as an id that does not exist.
    if (serving == null || !serving.getProject().getId().equals(project.getId())) {
      return null;
    }
    return new ServingWrapper(serving);
  }

  /**
   * Starts (a new revision, deployed now by the user) or stops the project's serving and creates or
   * deletes its instance. Unless forced, a serving already in the asked state is left as it is.
   * Only Knative servings have an instance controller here.
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void startOrStop(Project project, Users user, Integer servingId, ServingCommands command, boolean force)
    throws ServingException {
    Serving serving = servingFacade.find(servingId);
    // Same rule as get: another project's serving is reported as not found.
    if (serving == null || !serving.getProject().getId().equals(project.getId())) {
      throw new ServingException(RESTCodes.ServingErrorCode.INSTANCE_NOT_FOUND, Level.FINE, "Serving " + servingId);
    }
    // Checked before any change, so a serving of another tool is left untouched.
    if (serving.getServingTool() != ServingTool.KNATIVE) {
      throw new ServingException(RESTCodes.ServingErrorCode.LIFECYCLE_ERROR_INT, Level.FINE,
        "No instance controller for serving tool " + serving.getServingTool());
    }
    // A serving counts as started exactly when it has a deployment date.
    boolean started = serving.getDeployed() != null;
    if (command == ServingCommands.START) {
      // Force redeploys a running serving: new revision, date and deployer, and a new
      // createInstance call.
      if (started && !force) {
        return;
      }
      // The first 8 characters of a random UUID, which are 8 hex digits, e.g. 1f0c9a2b.
      serving.setRevision(UUID.randomUUID().toString().substring(0, 8));
      serving.setDeployed(new Date());
      serving.setDeployedBy(user);
      // The instance is made from the serving the update returns. No transaction spans this
      // method, so the update and the instance call do not succeed or fail together.
      serving = servingFacade.update(serving);
      kNativeServingController.createInstance(project, user, serving);
    } else {
      if (!started && !force) {
        return;
      }
      // Stopping clears the date and the deployer but keeps the last revision.
      serving.setDeployed(null);
      serving.setDeployedBy(null);
      serving = servingFacade.update(serving);
      kNativeServingController.deleteInstance(project, serving);
    }
  }
}
