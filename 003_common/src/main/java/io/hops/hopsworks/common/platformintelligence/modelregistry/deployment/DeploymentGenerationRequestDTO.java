package io.hops.hopsworks.common.platformintelligence.modelregistry.deployment;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Request for generating a deployment; modelName and modelFramework are required by the
 * controller.
 */
@NoArgsConstructor
@Getter
@Setter
public class DeploymentGenerationRequestDTO {
  private String modelName;
  private Integer modelVersion;
  // "LLM" marks models that are served with a vLLM config.
  private String modelFramework;
  private String readme;
  private List<ModelFileDTO> files;
  // For LLM models: the path of the vLLM config, or null otherwise.
  // When set, it replaces GeneratedDeploymentDTO.configFile.
  private String vllmConfigPath;
  private ClusterContextDTO cluster;
  private List<EnvironmentRefDTO> environments;
  private String prompt;
}
