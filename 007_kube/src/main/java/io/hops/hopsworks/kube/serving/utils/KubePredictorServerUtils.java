package io.hops.hopsworks.kube.serving.utils;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.hops.hopsworks.common.serving.inference.InferenceVerb;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;

import org.json.JSONObject;

/**
 * What each model server builds for a serving: a Deployment and Service, or a KServe predictor.
 */
public abstract class KubePredictorServerUtils {

  /**
   * Named from the serving id, so each serving gets its own Deployment.
   */
  public abstract String getDeploymentName(String servingId);

  /**
   * The path that requests for this model version and verb are sent to.
   */
  public abstract String getDeploymentPath(String servingName, Integer modelVersion, InferenceVerb verb);

  /**
   * Named from the serving id, like the Deployment.
   */
  public abstract String getServiceName(String servingId);

  public abstract Deployment buildServingDeployment(Project project, Users user, Serving serving);

  public abstract Service buildServingService(Serving serving);

  /**
   * For KServe: the predictor part of an InferenceService, built around the artifact at
   * artifactPath.
   */
  public abstract JSONObject buildInferenceServicePredictor(Project project, Users user, Serving serving,
    String artifactPath) throws ApiKeyException, ServiceDiscoveryException;
}
