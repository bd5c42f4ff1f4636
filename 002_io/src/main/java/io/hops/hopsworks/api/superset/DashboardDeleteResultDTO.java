/*
 * Holds two lists of integer ids, one for charts and one for datasets, as a JAXB bean. The lists
 * are stored as passed, not copied.
 */
package io.hops.hopsworks.api.superset;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class DashboardDeleteResultDTO {
  /**
   * Both lists stay null under the no-arg constructor until set, so readers must allow null as
   * well as an empty list.
   */
  private List<Integer> failedChartIds;
  private List<Integer> failedDatasetIds;

  public DashboardDeleteResultDTO() {
  }

  public DashboardDeleteResultDTO(List<Integer> failedChartIds, List<Integer> failedDatasetIds) {
    this.failedChartIds = failedChartIds;
    this.failedDatasetIds = failedDatasetIds;
  }

  public List<Integer> getFailedChartIds() {
    return failedChartIds;
  }

  public void setFailedChartIds(List<Integer> failedChartIds) {
    this.failedChartIds = failedChartIds;
  }

  public List<Integer> getFailedDatasetIds() {
    return failedDatasetIds;
  }

  public void setFailedDatasetIds(List<Integer> failedDatasetIds) {
    this.failedDatasetIds = failedDatasetIds;
  }
}
