package io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp;

/**
 * What a Python app runs: a Streamlit script, or any web server started by a custom entrypoint
 * command.
 */
public enum PythonAppKind {
  /**
   * The kind assumed when none is set; such an app also gets Streamlit's health path as its
   * readiness probe.
   */
  STREAMLIT,
  CUSTOM
}
