/*
 * Collects the repeated expand query values as ChatExpansions and turns them into a set of
 * ResourceRequests.
 */
package io.hops.hopsworks.api.brewer.chat;

import io.hops.hopsworks.common.api.ResourceRequest;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.Explode;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.Set;

public class ExpansionBeanParam {

  @QueryParam("expand")
  @Parameter(in = ParameterIn.QUERY, explode = Explode.TRUE,
    description = "Expand child entities.",
    array = @ArraySchema(schema = @Schema(type = "string",
      example = "expand=creator",
      allowableValues = "expand=creator")))
  private Set<ChatExpansions> expansions;

  /**
   * JAX-RS builds one ChatExpansions per expand value through its String constructor, so an
   * unsupported value fails during parameter binding.
   */
  public ExpansionBeanParam(@QueryParam("expand") Set<ChatExpansions> expansions) {
    this.expansions = expansions;
  }

  public Set<ChatExpansions> getExpansions() {
    return expansions;
  }

  public void setExpansions(Set<ChatExpansions> expansions) {
    this.expansions = expansions;
  }
  
  public Set<ResourceRequest> getResources() {
    // A HashSet, so the order of the expand values is not kept.
    Set<ResourceRequest> expansions = new HashSet<>();
    
    // With no expand values, JAX-RS supplies an empty set and the result is empty.
    for (ChatExpansions chatExpansions : this.expansions) {
      expansions.add(chatExpansions.getResourceRequest());
    }
    return expansions;
  }
}
