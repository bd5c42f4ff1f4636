/*
 * Holds the cluster's GPU list and whether KServe and Kubernetes are available, which the
 * deployment generator writes into its prompt.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.deployment;

import io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig.GpuSpecDTO;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class ClusterContextDTO {
  private List<GpuSpecDTO> gpus;
  private Boolean kserveAvailable;
  private Boolean kubernetesAvailable;
}
