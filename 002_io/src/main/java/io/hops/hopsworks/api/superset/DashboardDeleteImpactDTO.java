/*
 * Holds two counts: charts and datasets that other dashboards also use. It is a JAXB bean with a
 * no-arg constructor for binding and a two-argument constructor for building a result.
 */
package io.hops.hopsworks.api.superset;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DashboardDeleteImpactDTO {
  private int chartsUsedByOtherDashboards;
  private int datasetsUsedByOtherDashboards;

  public DashboardDeleteImpactDTO() {
  }

  /**
   * The chart count comes first, then the dataset count. Both are int and stay zero under the
   * no-arg constructor.
   */
  public DashboardDeleteImpactDTO(int chartsUsedByOtherDashboards, int datasetsUsedByOtherDashboards) {
    this.chartsUsedByOtherDashboards = chartsUsedByOtherDashboards;
    this.datasetsUsedByOtherDashboards = datasetsUsedByOtherDashboards;
  }

  public int getChartsUsedByOtherDashboards() {
    return chartsUsedByOtherDashboards;
  }

  public void setChartsUsedByOtherDashboards(int chartsUsedByOtherDashboards) {
    this.chartsUsedByOtherDashboards = chartsUsedByOtherDashboards;
  }

  public int getDatasetsUsedByOtherDashboards() {
    return datasetsUsedByOtherDashboards;
  }

  public void setDatasetsUsedByOtherDashboards(int datasetsUsedByOtherDashboards) {
    this.datasetsUsedByOtherDashboards = datasetsUsedByOtherDashboards;
  }
}
