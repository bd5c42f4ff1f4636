package io.hops.hopsworks.persistence.entity.jobs.configuration;

/**
 * The configuration of a job that runs in a container of the project's Docker image, and the base
 * of the configurations of the other container jobs (apps, agents, ingestion).
 */
public class DockerJobConfiguration extends JobConfiguration {

  public DockerJobConfiguration() {
  }

  @Override
  public JobType getJobType() {
    return JobType.DOCKER;
  }
}
