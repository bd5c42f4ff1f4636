/*
 * Models the spec of a Ray job resource as a Jackson-mapped bean: on write, null fields are left
 * out, and on read, JSON keys with no matching field are ignored. The nested Builder fills one
 * RayJobSpec instance in place, and build() hands back that same object, so calls made on the
 * builder after build() still change the returned spec. Only withMetadata merges into what is
 * already there; every other builder method overwrites its field.
 */
package io.hops.hopsworks.common.kube.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RayJobSpec {

  /**
   * Starts null, so metadata is left out of the JSON until withMetadata adds a non-empty map or
   * setMetadata stores one; setMetadata keeps the caller's map reference itself.
   */
  private Map<String, String> metadata;
  private String entrypoint;
  private String entrypointResources;
  /**
   * Boxed Float and Integer fields here stay null until set, which keeps them out of the output; a
   * primitive would always be written, even as zero.
   */
  private Float entrypointNumCpus;
  private Float entrypointNumGpus;
  private String jobId;
  private String submissionMode;
  /**
   * Primitive boolean, so NON_NULL never drops it: an unset spec still serializes this as false.
   */
  private boolean shutdownAfterJobFinishes;
  private Integer ttlSecondsAfterFinished;
  private Integer activeDeadlineSeconds;
  private RayClusterSpec rayClusterSpec;
  private String runtimeEnvYAML;
  private SubmitterPodTemplate submitterPodTemplate;


  public String getEntrypointResources() {
    return entrypointResources;
  }

  public void setEntrypointResources(String entrypointResources) {
    this.entrypointResources = entrypointResources;
  }

  public Map<String, String> getMetadata() {
    return metadata;
  }

  public void setMetadata(Map<String, String> metadata) {
    this.metadata = metadata;
  }

  public String getEntrypoint() {
    return entrypoint;
  }

  public void setEntrypoint(String entrypoint) {
    this.entrypoint = entrypoint;
  }

  public Float getEntrypointNumCpus() {
    return entrypointNumCpus;
  }

  public void setEntrypointNumCpus(Float entrypointNumCpus) {
    this.entrypointNumCpus = entrypointNumCpus;
  }

  public Float getEntrypointNumGpus() {
    return entrypointNumGpus;
  }

  public void setEntrypointNumGpus(Float entrypointNumGpus) {
    this.entrypointNumGpus = entrypointNumGpus;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getSubmissionMode() {
    return submissionMode;
  }

  public void setSubmissionMode(String submissionMode) {
    this.submissionMode = submissionMode;
  }

  public boolean isShutdownAfterJobFinishes() {
    return shutdownAfterJobFinishes;
  }

  public void setShutdownAfterJobFinishes(boolean shutdownAfterJobFinishes) {
    this.shutdownAfterJobFinishes = shutdownAfterJobFinishes;
  }

  public Integer getTtlSecondsAfterFinished() {
    return ttlSecondsAfterFinished;
  }

  public void setTtlSecondsAfterFinished(Integer ttlSecondsAfterFinished) {
    this.ttlSecondsAfterFinished = ttlSecondsAfterFinished;
  }

  public Integer getActiveDeadlineSeconds() {
    return activeDeadlineSeconds;
  }

  public void setActiveDeadlineSeconds(Integer activeDeadlineSeconds) {
    this.activeDeadlineSeconds = activeDeadlineSeconds;
  }

  public RayClusterSpec getRayClusterSpec() {
    return rayClusterSpec;
  }

  public void setRayClusterSpec(RayClusterSpec rayClusterSpec) {
    this.rayClusterSpec = rayClusterSpec;
  }

  public String getRuntimeEnvYAML() {
    return runtimeEnvYAML;
  }

  public void setRuntimeEnvYAML(String runtimeEnvYAML) {
    this.runtimeEnvYAML = runtimeEnvYAML;
  }

  public SubmitterPodTemplate getSubmitterPodTemplate() {
    return submitterPodTemplate;
  }

  public void setSubmitterPodTemplate(SubmitterPodTemplate submitterPodTemplate) {
    this.submitterPodTemplate = submitterPodTemplate;
  }

  public static class Builder {
    /**
     * The single instance every with-method writes into; it is created once per Builder and never
     * replaced.
     */
    private final RayJobSpec rayJobSpec;

    public Builder() {
      rayJobSpec = new RayJobSpec();
    }

    public Builder withMetadata(Map<String, String> metadata) {
      // Null or empty input is a no-op, so the metadata field stays null rather than becoming an
      // empty map that would serialize as {}.
      if (metadata == null || metadata.isEmpty()) {
        return this;
      }
      if (rayJobSpec.metadata == null) {
        rayJobSpec.metadata = new HashMap<>();
      }
      // Merges rather than replaces: withMetadata({a=1}) then withMetadata({a=2, b=3}) leaves
      // {a=2, b=3}, since the later value for a duplicate key wins.
      rayJobSpec.metadata.putAll(metadata);
      return this;
    }

    public Builder withEntrypoint(String entrypoint) {
      rayJobSpec.entrypoint = entrypoint;
      return this;
    }

    public Builder withEntrypointResources(String entrypointResources) {
      rayJobSpec.entrypointResources = entrypointResources;
      return this;
    }

    public Builder withEntrypointNumCpus(Float entrypointNumCpus) {
      rayJobSpec.entrypointNumCpus = entrypointNumCpus;
      return this;
    }

    public Builder withEntrypointNumGpus(Float entrypointNumGpus) {
      rayJobSpec.entrypointNumGpus = entrypointNumGpus;
      return this;
    }

    public Builder withJobId(String jobId) {
      rayJobSpec.jobId = jobId;
      return this;
    }

    public Builder withSubmissionMode(String submissionMode) {
      rayJobSpec.submissionMode = submissionMode;
      return this;
    }

    /**
     * Passing false here and never calling it give the same result, because the field is
     * primitive.
     */
    public Builder withShutdownAfterJobFinishes(boolean shutdownAfterJobFinishes) {
      rayJobSpec.shutdownAfterJobFinishes = shutdownAfterJobFinishes;
      return this;
    }

    public Builder withTtlSecondsAfterFinished(Integer ttlSecondsAfterFinished) {
      rayJobSpec.ttlSecondsAfterFinished = ttlSecondsAfterFinished;
      return this;
    }

    public Builder withActiveDeadlineSeconds(Integer activeDeadlineSeconds) {
      rayJobSpec.activeDeadlineSeconds = activeDeadlineSeconds;
      return this;
    }

    public Builder withRayClusterSpec(RayClusterSpec rayClusterSpec) {
      rayJobSpec.rayClusterSpec = rayClusterSpec;
      return this;
    }

    public Builder withRuntimeEnvYAML(String runtimeEnvYAML) {
      rayJobSpec.runtimeEnvYAML = runtimeEnvYAML;
      return this;
    }

    /**
     * Returns the builder's own instance without copying, so building twice from one Builder gives
     * two references to the same object.
     */
    public RayJobSpec build() {
      return rayJobSpec;
    }

    public Builder withSubmitterPodTemplate(SubmitterPodTemplate submitterPodTemplate) {
      rayJobSpec.submitterPodTemplate = submitterPodTemplate;
      return this;
    }
  }

}
