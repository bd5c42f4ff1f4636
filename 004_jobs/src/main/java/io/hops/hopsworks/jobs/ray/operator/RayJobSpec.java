/*
 * Describes a RayJob's desired state: the entrypoint command and its resource requests, the job id
 * and submission mode, lifecycle limits, an embedded RayClusterSpec, a runtime environment as YAML
 * text and the submitter pod template. The nested Builder fills one instance field by field, and
 * build hands back that same instance. Boxed fields left unset stay null and are dropped by
 * NON_NULL. The primitive shutdownAfterJobFinishes is always written.
 */
package io.hops.hopsworks.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RayJobSpec {
  /**
   * metadata is a flat string map, unlike the ObjectMeta that SubmitterPodTemplate carries.
   */
  private Map<String, String> metadata;
  private String entrypoint;

  /**
   * entrypointResources is one string, not a map. Any structure inside it is up to whoever builds
   * it and whoever reads it.
   */
  private String entrypointResources;
  /**
   * Float rather than float, so an unset CPU or GPU request stays null and is omitted instead of
   * being sent as 0.0.
   */
  private Float entrypointNumCpus;
  private Float entrypointNumGpus;

  private String jobId;
  private String submissionMode;
  /**
   * A primitive boolean defaults to false and is never null, so NON_NULL always writes it, even
   * when the builder never sets it.
   */
  private boolean shutdownAfterJobFinishes;
  /**
   * Both limits are nullable seconds with no range check here, so zero or negative values pass
   * through unchanged.
   */
  private Integer ttlSecondsAfterFinished;

  private Integer activeDeadlineSeconds;

  private RayClusterSpec rayClusterSpec;
  /**
   * The runtime environment is held as raw YAML text and is neither parsed nor checked here.
   */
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

  /**
   * The builder writes straight into the private fields of the spec it owns, skipping the public
   * setters.
   */
  public static class Builder {
    private final RayJobSpec rayJobSpec;

    public Builder() {
      rayJobSpec = new RayJobSpec();
    }

    /**
     * metadata is the only field that merges: repeated calls add to the map, and a repeated key
     * keeps its latest value. Null or empty input is ignored. Every other with-method overwrites
     * its field, so a second call replaces the first, and passing null clears it.
     */
    public Builder withMetadata(Map<String, String> metadata) {
      if (metadata == null || metadata.isEmpty()) {
        return this;
      }
      if (rayJobSpec.metadata == null) {
        rayJobSpec.metadata = new HashMap<>();
      }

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
     * Returns the builder's own instance, so later with-calls on this builder, including
     * withSubmitterPodTemplate below, still change the spec that was handed out.
     */
    public RayJobSpec build() {
      return rayJobSpec;
    }

    /**
     * An ordinary with-method even though it appears after build. It sets the field on the same
     * shared instance.
     */
    public Builder withSubmitterPodTemplate(SubmitterPodTemplate submitterPodTemplate) {
      rayJobSpec.submitterPodTemplate = submitterPodTemplate;
      return this;
    }
  }
}
