/*
 * Describes a Ray cluster's desired layout as a Jackson bean: a version string, annotations for
 * the head service, one head group and a list of worker groups. A Builder gathers these into one
 * instance. The map and list fields are created only when the builder first gets non-empty input,
 * so an unused section stays null and is left out of the serialized spec.
 */
package io.hops.hopsworks.common.kube.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RayClusterSpec {
  private String rayVersion;
  private Map<String, String> headServiceAnnotations;

  private HeadGroupSpec headGroupSpec;

  private List<WorkerGroupSpec> workerGroupSpecs;


  public String getRayVersion() {
    return rayVersion;
  }

  public void setRayVersion(String rayVersion) {
    this.rayVersion = rayVersion;
  }

  public Map<String, String> getHeadServiceAnnotations() {
    return headServiceAnnotations;
  }

  public void setHeadServiceAnnotations(Map<String, String> headServiceAnnotations) {
    this.headServiceAnnotations = headServiceAnnotations;
  }

  public HeadGroupSpec getHeadGroupSpec() {
    return headGroupSpec;
  }

  public void setHeadGroupSpec(HeadGroupSpec headGroupSpec) {
    this.headGroupSpec = headGroupSpec;
  }

  public List<WorkerGroupSpec> getWorkerGroupSpecs() {
    return workerGroupSpecs;
  }

  public void setWorkerGroupSpecs(List<WorkerGroupSpec> workerGroupSpecs) {
    this.workerGroupSpecs = workerGroupSpecs;
  }

  public static class Builder {
    private final RayClusterSpec rayClusterSpec;

    public Builder() {
      rayClusterSpec = new RayClusterSpec();
    }

    public Builder withRayVersion(String rayVersion) {
      rayClusterSpec.setRayVersion(rayVersion);
      return this;
    }

    /**
     * Merges with annotations from earlier calls, and a key passed twice keeps its last value.
     * Null or empty input returns before any map is created.
     */
    public Builder withHeadServiceAnnotations(Map<String, String> headServiceAnnotations) {
      if (headServiceAnnotations == null || headServiceAnnotations.isEmpty()) {
        return this;
      }
      if (rayClusterSpec.headServiceAnnotations == null) {
        rayClusterSpec.headServiceAnnotations = new HashMap<>();
      }
      rayClusterSpec.headServiceAnnotations.putAll(headServiceAnnotations);

      return this;
    }

    public Builder withHeadGroupSpec(HeadGroupSpec headGroupSpec) {
      rayClusterSpec.setHeadGroupSpec(headGroupSpec);
      return this;
    }

    /**
     * Appends instead of replacing. For example, a call with [a] followed by a call with [b, c]
     * yields [a, b, c]. The elements go into the spec's own ArrayList, but the WorkerGroupSpec
     * objects themselves are shared with the caller.
     */
    public Builder withWorkerGroupSpec(List<WorkerGroupSpec> workerGroupSpecs) {
      if (workerGroupSpecs == null || workerGroupSpecs.isEmpty()) {
        return this;
      }
      if (rayClusterSpec.workerGroupSpecs == null) {
        rayClusterSpec.workerGroupSpecs = new ArrayList<>();
      }
      rayClusterSpec.workerGroupSpecs.addAll(workerGroupSpecs);

      return this;

    }

    /**
     * Hands back the same instance the builder fills, so further with-calls on this builder still
     * change a spec that was already returned.
     */
    public RayClusterSpec build() {
      return this.rayClusterSpec;
    }
  }
}
