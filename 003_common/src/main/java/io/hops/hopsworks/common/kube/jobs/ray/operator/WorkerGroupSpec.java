/*
 * Describes one worker group of a Ray cluster as a Jackson bean: group name, replica count with
 * its lower and upper bounds, start parameters and a fabric8 pod template. Null fields are left
 * out on write, and unknown keys are skipped on read. The nested Builder fills a single instance
 * and build() returns that same instance, not a copy.
 */
package io.hops.hopsworks.common.kube.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.PodTemplateSpec;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkerGroupSpec {

  private String groupName;
  /**
   * Replica counts are boxed, so an unset count or bound is left out of the output instead of
   * being written as zero.
   */
  private Integer replicas;
  private Integer minReplicas;
  private Integer maxReplicas;
  private Map<String, String> rayStartParams;
  private PodTemplateSpec template;

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public Integer getReplicas() {
    return replicas;
  }

  public void setReplicas(Integer replicas) {
    this.replicas = replicas;
  }

  public Integer getMinReplicas() {
    return minReplicas;
  }

  public void setMinReplicas(Integer minReplicas) {
    this.minReplicas = minReplicas;
  }

  public Integer getMaxReplicas() {
    return maxReplicas;
  }

  public void setMaxReplicas(Integer maxReplicas) {
    this.maxReplicas = maxReplicas;
  }

  public Map<String, String> getRayStartParams() {
    return rayStartParams;
  }

  public void setRayStartParams(Map<String, String> rayStartParams) {
    this.rayStartParams = rayStartParams;
  }

  public PodTemplateSpec getTemplate() {
    return template;
  }

  public void setTemplate(PodTemplateSpec template) {
    this.template = template;
  }

  public static class Builder {

    private final WorkerGroupSpec workerGroupSpec;

    public Builder() {
      workerGroupSpec = new WorkerGroupSpec();
    }

    public Builder withGroupName(String groupName) {
      workerGroupSpec.setGroupName(groupName);
      return this;
    }

    public Builder withReplicas(Integer replicas) {
      workerGroupSpec.setReplicas(replicas);
      return this;
    }

    public Builder withMinReplicas(Integer minReplicas) {
      workerGroupSpec.setMinReplicas(minReplicas);
      return this;
    }

    public Builder withMaxReplicas(Integer maxReplicas) {
      workerGroupSpec.setMaxReplicas(maxReplicas);
      return this;
    }

    public Builder withRayStartParams(Map<String, String> rayStartParams) {
      // A null argument is treated as an empty map, yet the field is still created below, so
      // withRayStartParams(null) on a fresh builder turns the field from null into {} and it then
      // appears in the JSON.
      if (rayStartParams == null) {
        rayStartParams = new HashMap<>();
      }
      if (workerGroupSpec.getRayStartParams() == null) {
        workerGroupSpec.rayStartParams = new HashMap<>();
      }
      // Merges into any earlier entries; when the same key is given twice, the later call's value
      // wins.
      workerGroupSpec.rayStartParams.putAll(rayStartParams);
      return this;
    }

    public Builder withTemplate(PodTemplateSpec template) {
      workerGroupSpec.setTemplate(template);
      return this;
    }

    public WorkerGroupSpec build() {
      return workerGroupSpec;
    }
  }
}
