package io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A request path of the app whose traffic is measured separately, such as "/predict".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PythonAppMonitoringRoute {

  private String path;
  private PythonAppMonitoringMatchType matchType;

  public PythonAppMonitoringRoute() {
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  /**
   * The match type as configured; null when none was given.
   */
  public PythonAppMonitoringMatchType getMatchType() {
    return matchType;
  }

  public void setMatchType(PythonAppMonitoringMatchType matchType) {
    this.matchType = matchType;
  }

  /**
   * The match type the route is applied with: PREFIX unless EXACT was configured.
   */
  public PythonAppMonitoringMatchType getEffectiveMatchType() {
    // Null maps to PREFIX, so a route given only by its path also covers the paths that start with
    // it, such as "/predict/batch" for "/predict".
    return matchType == null ? PythonAppMonitoringMatchType.PREFIX : matchType;
  }
}
