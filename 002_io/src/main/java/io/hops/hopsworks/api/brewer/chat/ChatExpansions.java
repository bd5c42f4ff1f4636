/*
 * Parses one expand query value into a ResourceRequest and accepts only the creator expansion.
 */
package io.hops.hopsworks.api.brewer.chat;

import io.hops.hopsworks.api.user.UserResourceRequest;
import io.hops.hopsworks.common.api.Expansions;
import io.hops.hopsworks.common.api.ResourceRequest;

public class ChatExpansions implements Expansions {

  private ResourceRequest resourceRequest;

  public ChatExpansions(String queryParam) {

    ResourceRequest.Name name;
    // Only the part before the first '(' names the resource, so "creator(...)" maps to CREATOR
    // while the whole string goes to UserResourceRequest.
    if (queryParam.contains("(")) {
      name = ResourceRequest.Name.valueOf(queryParam.substring(0, queryParam.indexOf('(')).toUpperCase());
    } else {
      name = ResourceRequest.Name.valueOf(queryParam.toUpperCase());
    }
    switch (name) {
      case CREATOR:
        this.resourceRequest = new UserResourceRequest(name, queryParam);
        break;
      // Any other known name is rejected here, and an unknown name has already failed in valueOf.
      default:
        throw new IllegalArgumentException("Invalid resource request: " + name);
    }

  }

  @Override
  public void setResourceRequest(ResourceRequest resourceRequest) {
    this.resourceRequest = resourceRequest;
  }

  @Override
  public ResourceRequest getResourceRequest() {
    return resourceRequest;
  }
}
