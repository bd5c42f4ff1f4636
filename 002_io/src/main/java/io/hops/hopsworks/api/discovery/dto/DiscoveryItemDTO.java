/*
 * Pairs a discovered artifact's summary with its usage. Both are nullable properties that callers
 * fill separately, and unlike the summary types it does not extend RestDTO.
 */
package io.hops.hopsworks.api.discovery.dto;

import io.hops.hopsworks.api.provenance.explicit.dto.ProvUsageDTO;

/**
 * One discovered artifact with its usage.
 */
public class DiscoveryItemDTO {

  private ArtifactSummaryDTO artifact;
  private ProvUsageDTO usage;

  public ArtifactSummaryDTO getArtifact() {
    return artifact;
  }

  public void setArtifact(ArtifactSummaryDTO artifact) {
    this.artifact = artifact;
  }

  public ProvUsageDTO getUsage() {
    return usage;
  }

  public void setUsage(ProvUsageDTO usage) {
    this.usage = usage;
  }
}
