/*
 * Request for config generation; generate requires modelName and a GPU with a name, the rest
 * optional.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class VllmConfigRequestDTO {
  private String modelName;
  private String modelProvider;
  private String readme;
  private GpuSpecDTO gpu;
}
