package io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp;

/**
 * How a monitored route's path matches request paths: the path itself only, or every path that
 * starts with it.
 */
public enum PythonAppMonitoringMatchType {
  /**
   * Applies only when set explicitly; a route with no match type is applied as PREFIX.
   */
  EXACT,
  PREFIX
}
