/*
 * Keeps three lists of discovered items with their usage, one per artifact kind. Each list stays
 * null until set, and the order within a list is the order the caller gives.
 */
package io.hops.hopsworks.api.discovery.dto;

import io.hops.hopsworks.common.api.RestDTO;

import java.util.List;

/**
 * The most used feature groups, feature views and training datasets, each with its usage.
 */
public class TopKUsageDTO extends RestDTO<TopKUsageDTO> {

  private List<DiscoveryItemDTO> fgs;
  private List<DiscoveryItemDTO> fvs;
  private List<DiscoveryItemDTO> tds;

  public List<DiscoveryItemDTO> getFgs() {
    return fgs;
  }

  public void setFgs(List<DiscoveryItemDTO> fgs) {
    this.fgs = fgs;
  }

  public List<DiscoveryItemDTO> getFvs() {
    return fvs;
  }

  public void setFvs(List<DiscoveryItemDTO> fvs) {
    this.fvs = fvs;
  }

  public List<DiscoveryItemDTO> getTds() {
    return tds;
  }

  public void setTds(List<DiscoveryItemDTO> tds) {
    this.tds = tds;
  }
}
