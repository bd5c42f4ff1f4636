package io.hops.hopsworks.persistence.entity.jobs.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.hops.hopsworks.persistence.entity.jobs.configuration.agent.AgentJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.DltIngestionJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.spark.SparkJobConfiguration;
import io.hops.hopsworks.persistence.entity.kube.configuration.KubeSchedulingConfig;

/**
 * The configuration of a job, stored as JSON in the job's row (see {@link JobConfigurationConverter}).
 * The JSON names the concrete class in its "type" property, for example
 * {@code {"type": "sparkJobConfiguration", "appPath": "...", ...}}, so it reads back as the class it
 * was written from. The JSON holds the fields of the class; derived getters such as
 * {@link #getJobType()} are not written, and unknown properties are skipped when reading.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
  // These names are what stored JSON carries. Renaming one, or removing a subclass, makes existing
  // jobs unreadable, and each new subclass needs its own entry here.
  @JsonSubTypes.Type(value = DockerJobConfiguration.class, name = "dockerJobConfiguration"),
  @JsonSubTypes.Type(value = PythonAppJobConfiguration.class, name = "pythonAppJobConfiguration"),
  @JsonSubTypes.Type(value = AgentJobConfiguration.class, name = "agentJobConfiguration"),
  @JsonSubTypes.Type(value = DltIngestionJobConfiguration.class, name = "dltIngestionJobConfiguration"),
  @JsonSubTypes.Type(value = RayJobConfiguration.class, name = "rayJobConfiguration"),
  @JsonSubTypes.Type(value = SparkJobConfiguration.class, name = "sparkJobConfiguration")})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class JobConfiguration {

  /** The name of the application the job runs. */
  private String appName;
  // No setter here. It is filled only from the stored JSON.
  private String description;
  /** The name of the project's Python environment the job runs in. */
  private String environmentName;
  /** Where and how the job's pods are scheduled; null for the platform defaults. */
  private KubeSchedulingConfig schedulingConfig;

  // Jackson picks the subclass from "type" and then fills fields directly, since getters are
  // hidden from it and no setters are needed.
  protected JobConfiguration() {
  }

  /**
   * The type of the jobs this configuration describes.
   */
  public abstract JobType getJobType();

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public String getDescription() {
    return description;
  }

  public String getEnvironmentName() {
    return environmentName;
  }

  public void setEnvironmentName(String environmentName) {
    this.environmentName = environmentName;
  }

  public KubeSchedulingConfig getSchedulingConfig() {
    return schedulingConfig;
  }

  public void setSchedulingConfig(KubeSchedulingConfig schedulingConfig) {
    this.schedulingConfig = schedulingConfig;
  }
}
