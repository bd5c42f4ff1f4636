package io.hops.hopsworks.kube.serving.utils;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.hops.hopsworks.common.serving.ServingConfig;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON parts of KServe InferenceServices.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeJsonUtils {

  @EJB
  private ServingConfig servingConfig;
  @EJB
  private KubeConfigFileUtils kubeConfigFileUtils;

  /**
   * A vLLM predictor on the serving's runtime: vLLM serves the artifact under the serving's name,
   * with the serving's config file when it has one, and as many replicas as asked for.
   */
  public JSONObject buildPredictorVLLMOpenAI(Project project, Users user, Serving serving, String artifactPath)
    throws ApiKeyException, ServiceDiscoveryException {
    // The served model name makes clients address the model by the serving's name, not by the
    // artifact path.
    JSONArray args = new JSONArray().put("--model").put(artifactPath).put("--served-model-name").put(serving.getName());
    String configFile = kubeConfigFileUtils.getConfigFilePathInDeployment(serving);
    // The config path comes only from the serving; with none, no --config argument is passed to
    // vLLM.
    if (configFile != null) {
      args.put("--config").put(configFile);
    }
    JSONArray env = new JSONArray();
    // Each variable becomes a {name, value} object, the shape of a Kubernetes env list entry.
    servingConfig.getEnvVars(user, false).forEach((name, value) ->
      env.put(new JSONObject().put("name", name).put("value", value)));
    // Only minReplicas is set, so the serving's instance count is the lower bound and no upper
    // bound is given here.
    return new JSONObject()
      .put("minReplicas", serving.getInstances())
      .put("model", new JSONObject()
        .put("modelFormat", new JSONObject().put("name", "vLLM"))
        .put("runtime", serving.getServingRuntime())
        .put("args", args)
        .put("env", env));
  }
}
