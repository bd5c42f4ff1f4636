package io.hops.hopsworks.common.jupyter;

/**
 * What a notebook is converted to: a Python program for a PySpark or a Ray job, or an HTML page.
 */
public enum NotebookConversion {
  /**
   * SparkController uses this kind when it prepares a PySpark job.
   */
  PY_JOB,
  RAY,
  HTML
}
