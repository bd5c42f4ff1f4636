/*
 * Result pairing the generated YAML text with the name of the chat model that produced it.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class VllmConfigResultDTO {
  private String yaml;
  private String model;
}
