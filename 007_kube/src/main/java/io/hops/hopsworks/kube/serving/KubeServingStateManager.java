/*
 * Drives a list of servings to the stopped or started state by sending STOP or START, one serving
 * at a time, through ServingController.startOrStop. NOT_SUPPORTED means any caller transaction is
 * suspended while these calls run. A ServingException from any serving ends the loop, and the
 * servings after it in the list are not handled.
 */
package io.hops.hopsworks.kube.serving;

import io.hops.hopsworks.common.serving.ServingController;
import io.hops.hopsworks.common.serving.ServingStateManager;
import io.hops.hopsworks.common.serving.util.ServingCommands;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@KubeStereotype
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeServingStateManager implements ServingStateManager {
  private static final Logger LOGGER = Logger.getLogger(KubeServingStateManager.class.getName());

  @Inject
  private ServingController servingController;

  @Override
  public void ensureServingsAreNotDeployed(List<Serving> servings) throws ServingException {
    LOGGER.log(Level.FINE, "Ensuring non-started servings are not deployed.");
    // STOP is sent for every serving, including ones whose deployedBy user is null.
    for (Serving serving : servings) {
      servingController.startOrStop(serving.getProject(), serving.getDeployedBy(), serving.getId(),
          ServingCommands.STOP, true);
    }
  }

  @Override
  public void ensureServingsAreDeployed(List<Serving> servings) throws ServingException {
    LOGGER.log(Level.FINE, "Ensuring started servings are deployed.");
    for (Serving serving : servings) {
      // START is skipped for servings that have no deployedBy user, because that user is passed to
      // startOrStop; the skip is logged only at FINE level, so it is easy to miss.
      if (serving.getDeployedBy() == null) {
        LOGGER.log(Level.FINE,
            "Cannot ensure serving '" + serving.getName() + "' is deployed due to missing deployed_by user.");
        continue;
      }
      servingController.startOrStop(serving.getProject(), serving.getDeployedBy(), serving.getId(),
          ServingCommands.START, true);
    }
  }

  @Override
  public String getClassName() {
    return KubeServingStateManager.class.getName();
  }
}
