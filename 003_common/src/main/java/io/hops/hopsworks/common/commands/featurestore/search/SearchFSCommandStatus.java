/*
 * Carries one count as a RestDTO payload, which can be built either through the value constructor
 * or through the empty constructor plus the setter.
 */
package io.hops.hopsworks.common.commands.featurestore.search;

import io.hops.hopsworks.common.api.RestDTO;

// The number of ongoing operations in the search command queue.
public class SearchFSCommandStatus extends RestDTO<SearchFSCommandStatus> {

  private long ongoingOperations;

  public SearchFSCommandStatus(long ongoingOperations) {
    this.ongoingOperations = ongoingOperations;
  }

  /**
   * Leaves the count at zero until setOngoingOperations is called.
   */
  public SearchFSCommandStatus() {
  }

  public long getOngoingOperations() {
    return ongoingOperations;
  }

  public void setOngoingOperations(long ongoingOperations) {
    this.ongoingOperations = ongoingOperations;
  }
}
