package io.hops.hopsworks.persistence.entity.jobs.configuration;

/**
 * The kind of a job. The name is the one used in paths and labels: an execution's logs go to
 * {@code Logs/<name>/<job name>/<execution id>} in the project, and the lowercased name is the
 * job-type label of its pods ("PythonApp" gives "pythonapp").
 */
public enum JobType {
  SPARK("Spark"),
  PYSPARK("PySpark"),
  PYTHON("Python"),
  PYTHON_APP("PythonApp"),
  RAY("Ray"),
  INGESTION("Ingestion"),
  DOCKER("Docker"),
  AGENT("Agent");

  /**
   * The name, not the constant, is used in log paths and pod labels, so renaming it moves both.
   */
  private final String name;

  JobType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
