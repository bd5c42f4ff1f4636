/*
 * Holds the two counts SupersetClient.getDashboardDeleteImpact computes: how many of a dashboard's
 * charts, and how many of its datasets, at least one other dashboard also uses.
 */
package io.hops.hopsworks.common.superset;

/**
 * How many of a dashboard's charts and datasets other dashboards use too.
 */
public class DashboardDeleteImpact {

  private final int chartsUsedByOtherDashboards;
  private final int datasetsUsedByOtherDashboards;

  public DashboardDeleteImpact(int chartsUsedByOtherDashboards, int datasetsUsedByOtherDashboards) {
    this.chartsUsedByOtherDashboards = chartsUsedByOtherDashboards;
    this.datasetsUsedByOtherDashboards = datasetsUsedByOtherDashboards;
  }

  public int getChartsUsedByOtherDashboards() {
    return chartsUsedByOtherDashboards;
  }

  public int getDatasetsUsedByOtherDashboards() {
    return datasetsUsedByOtherDashboards;
  }
}
