package io.hops.hopsworks.common.superset;

import java.util.List;

/**
 * The outcome of a dashboard delete whose dashboard is gone: the charts and datasets of the cascade
 * that could not be deleted.
 */
public class DashboardDeleteStatus {

  private final List<Integer> failedChartIds;
  private final List<Integer> failedDatasetIds;

  public DashboardDeleteStatus(List<Integer> failedChartIds, List<Integer> failedDatasetIds) {
    // Unmodifiable copies, so later changes to the caller's lists don't show here. A null list or
    // a null id throws.
    this.failedChartIds = List.copyOf(failedChartIds);
    this.failedDatasetIds = List.copyOf(failedDatasetIds);
  }

  /**
   * Also false when no charts or datasets were asked to be deleted.
   */
  public boolean hasFailures() {
    return !failedChartIds.isEmpty() || !failedDatasetIds.isEmpty();
  }

  public List<Integer> getFailedChartIds() {
    return failedChartIds;
  }

  public List<Integer> getFailedDatasetIds() {
    return failedDatasetIds;
  }
}
