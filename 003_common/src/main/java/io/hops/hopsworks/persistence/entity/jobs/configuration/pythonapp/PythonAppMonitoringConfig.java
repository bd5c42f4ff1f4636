package io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The traffic monitoring of an app. A null flag means monitoring is on; with no routes, all of the
 * app's traffic is measured as one.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PythonAppMonitoringConfig {

  /**
   * Null counts as on; compare against Boolean.FALSE instead of unboxing, which throws on null.
   */
  private Boolean enabled;
  /**
   * Null or empty: the app's traffic is measured as one.
   */
  private List<PythonAppMonitoringRoute> routes;

  public PythonAppMonitoringConfig() {
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public List<PythonAppMonitoringRoute> getRoutes() {
    return routes;
  }

  public void setRoutes(List<PythonAppMonitoringRoute> routes) {
    this.routes = routes;
  }
}
