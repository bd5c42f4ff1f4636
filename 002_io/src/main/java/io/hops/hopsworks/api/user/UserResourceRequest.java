package io.hops.hopsworks.api.user;

import io.hops.hopsworks.common.api.ResourceRequest;

/**
 * The request of an expanded user, such as the creator of a resource.
 */
public class UserResourceRequest extends ResourceRequest {

  public UserResourceRequest(Name name, String queryParam) {
    // Passes both arguments on to ResourceRequest unchanged.
    super(name, queryParam);
  }
}
