/*
 * Runs the serving lifecycle on Knative services. Create and update build the full resource with
 * KNativeServingUtil and send it through KubeKNativeServingClient. Delete looks up the current
 * service and passes it to the client, and status is delegated to KNativeServingUtil. Failures
 * while building or sending are wrapped as ServingException LIFECYCLE_ERROR_INT. Logs and remote
 * access throw UnsupportedOperationException.
 */
package io.hops.hopsworks.kube.apps;

import io.hops.hopsworks.common.serving.ServingLogs;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.serving.KubeServingInternalStatus;
import io.hops.hopsworks.kube.serving.KubeToolServingController;
import io.hops.hopsworks.kube.serving.utils.KubeServingUtils;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;
import java.util.logging.Level;

/**
 * Implementation of the KubeToolServingController using KNative services
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KNativeServingController extends KubeToolServingController {

  @EJB
  private KubeKNativeServingClient kubeKnativeServingClient;
  @EJB
  private KubeServingUtils kubeServingUtils;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private ProjectUtils projectUtils;
  @EJB
  private KNativeServingUtil kNativeServingUtil;

  @Override
  public void createInstance(Project project, Users user, Serving serving) throws ServingException {
    // Every exception is rewrapped as LIFECYCLE_ERROR_INT at INFO level, carrying the cause's
    // message. This includes the ServingException raised for a serving name with no app
    // controller.
    try {
      KNativeServiceResource kNativeServiceResource = kNativeServingUtil.buildResource(project, user, serving);
      kubeKnativeServingClient.createService(project, kNativeServiceResource);
    } catch (Exception e) {
      throw new ServingException(RESTCodes.ServingErrorCode.LIFECYCLE_ERROR_INT, Level.INFO,
        null, e.getMessage(), e);
    }
  }

  @Override
  public void updateInstance(Project project, Users user, Serving serving) throws ServingException {

    // The lookup stays outside the try so a missing service is reported as INSTANCE_NOT_FOUND and
    // not folded into the generic lifecycle error.
    KNativeServiceResource kNativeServiceResource = kubeKnativeServingClient.getService(project, serving);
    if (kNativeServiceResource == null) {
      throw new ServingException(RESTCodes.ServingErrorCode.INSTANCE_NOT_FOUND, Level.WARNING,
        "Serving not found for serving: " + serving.getName());
    }

    try {
      // The fetched resource is used only for the existence check. The update sends a freshly
      // built resource, so fields from the live service are not merged into it.
      KNativeServiceResource kNativeServingResource = kNativeServingUtil.buildResource(project, user, serving);
      kubeKnativeServingClient.updateService(project, kNativeServingResource);
    } catch (Exception e) {
      throw new ServingException(RESTCodes.ServingErrorCode.LIFECYCLE_ERROR_INT, Level.INFO,
        null, e.getMessage(), e);
    }
  }

  @Override
  public void deleteInstance(Project project, Serving serving) {
    // getService's result is passed straight to deleteService, so this method makes no existence
    // check of its own.
    kubeKnativeServingClient.deleteService(project, kubeKnativeServingClient.getService(project, serving));
  }

  @Override
  public KubeServingInternalStatus getInternalStatus(Project project, Serving serving) throws ServingException {
    return kNativeServingUtil.getInternalStatus(project, serving);
  }

  @Override
  public List<ServingLogs> getLogs(Project project, Serving serving, String component, Integer tailingLines) {
    // Log retrieval is not implemented for Knative services, so callers get an exception here.
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void updateRemoteAccess(Project project, Serving serving) {
    throw new UnsupportedOperationException("Remote access not supported for Knative services");
  }
}
