package io.hops.hopsworks.persistence.entity.jobs.configuration;

import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;

import java.math.BigDecimal;

/**
 * The configuration of a job that runs in a container of the project's Docker image, and the base
 * of the configurations of the other container jobs (apps, agents, ingestion).
 */
public class DockerJobConfiguration extends JobConfiguration {

  /** What the container asks for: one core, 2048 MB of memory and no GPU unless set. */
  private DockerResourcesConfiguration resourceConfig =
    new DockerResourcesConfiguration(BigDecimal.ONE, 2048, 0);

  /**
   * Used when reading JSON. Without a resourceConfig property, a job keeps the default of one core
   * and 2048 MB.
   */
  public DockerJobConfiguration() {
  }

  /**
   * Fixed by the class and not written to JSON. The "type" property decides which class is read
   * back.
   */
  @Override
  public JobType getJobType() {
    return JobType.DOCKER;
  }

  public DockerResourcesConfiguration getResourceConfig() {
    return resourceConfig;
  }
}
