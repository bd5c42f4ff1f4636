/*
 * Predictor utilities for serving through vLLM's OpenAI-compatible server. Only building the
 * InferenceService predictor JSON is supported, and it is delegated to KubeJsonUtils. Every
 * override that would name, locate or build a plain Kubernetes Deployment or Service throws
 * NotSupportedException, so this predictor can only be deployed through the KServe path.
 */
package io.hops.hopsworks.kube.serving.utils;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.hops.hopsworks.common.serving.inference.InferenceVerb;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.NotSupportedException;

import org.json.JSONObject;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubePredictorPythonVLLMOpenAIUtils extends KubePredictorServerUtils {

  /**
   * Source of the vLLM OpenAI predictor JSON returned by buildInferenceServicePredictor.
   */
  @EJB
  private KubeJsonUtils kubeJsonUtils;

  /**
   * NotSupportedException is an unchecked JAX-RS exception, so callers that reach any of these
   * five methods compile without a catch but fail when they run.
   */
  @Override
  public String getDeploymentName(String servingId) {
    throw new NotSupportedException("vLLM deployments are only supported on KServe");
  }

  @Override
  public String getDeploymentPath(String servingName, Integer modelVersion, InferenceVerb verb) {
    throw new NotSupportedException("vLLM deployments are only supported on KServe");
  }

  @Override
  public String getServiceName(String servingId) {
    throw new NotSupportedException("vLLM deployments are only supported on KServe");
  }

  @Override
  public Deployment buildServingDeployment(Project project, Users user, Serving serving) {
    throw new NotSupportedException("vLLM deployments are only supported on KServe");
  }

  @Override
  public Service buildServingService(Serving serving) {
    throw new NotSupportedException("vLLM deployments are only supported on KServe");
  }

  /**
   * The arguments, artifactPath included, are passed on unchanged; ApiKeyException and
   * ServiceDiscoveryException come from KubeJsonUtils.
   */
  @Override
  public JSONObject buildInferenceServicePredictor(Project project, Users user,
                                                   Serving serving, String artifactPath)
      throws ApiKeyException, ServiceDiscoveryException {
    return kubeJsonUtils.buildPredictorVLLMOpenAI(project, user, serving, artifactPath);
  }
}
