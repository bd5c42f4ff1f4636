/*
 * Plain bean for one deployment proposal: scalar fields for name, server, framework and protocol
 * plus nested PredictorResourcesDTO and ScalingConfigDTO objects. Lombok generates the no-argument
 * constructor, getters and setters, and nothing is validated here. DeploymentGuardrail in this
 * package applies the same allowed values listed in these descriptions to a JSON object of this
 * shape.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.deployment;

import dev.langchain4j.model.output.structured.Description;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Shape the LLM must emit for a deployment proposal.
 *
 * <p>Field-level {@link Description @Description} strings become properties in the JSON schema
 * the LLM is asked to follow; they are an authoring hint, not a guarantee.
 */
@Getter
@Setter
@NoArgsConstructor
public class GeneratedDeploymentDTO {

  @Description("DNS-1123 subdomain name: lower case alphanumeric, '-' or '.', "
      + "starts and ends with alphanumeric. Derive from the model id.")
  private String name;

  @Description("Optional human description, one short sentence.")
  private String description;

  @Description("Hopsworks model server enum: VLLM | TENSORFLOW_SERVING | PYTHON.")
  private String modelServer;

  @Description("Hopsworks model framework enum: LLM | TENSORFLOW | SKLEARN | TORCH | PYTHON.")
  private String modelFramework;

  @Description("REST or GRPC. REST unless the framework is TENSORFLOW and the model needs gRPC.")
  private String apiProtocol;

  @Description("Predictor resource requests + limits. Sized to the model + framework.")
  private PredictorResourcesDTO predictorResources;

  @Description("Predictor scaling config. Default minInstances=0, maxInstances=10, "
      + "scaleMetric=CONCURRENCY, target=100.")
  private ScalingConfigDTO predictorScalingConfig;

  /**
   * Boxed Integer, so an omitted value stays null instead of becoming 0, which the description
   * gives a scale-to-zero meaning.
   */
  @Description("Initial replica count. 0 enables scale-to-zero with KServe.")
  private Integer requestedInstances;

  @Description("Name of the project Python environment to use. Required for PYTHON, "
      + "ignored for VLLM/TENSORFLOW_SERVING.")
  private String environmentName;

  @Description("HopsFS path of the vllmconfig.yaml to attach. LLM only; null otherwise.")
  private String configFile;
}
