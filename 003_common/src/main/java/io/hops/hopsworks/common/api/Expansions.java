package io.hops.hopsworks.common.api;

/**
 * One value of an expand query parameter, parsed into the resource request it asks for.
 */
public interface Expansions {

  /**
   * Never null for a parsed expansion; it carries that resource's own paging.
   */
  ResourceRequest getResourceRequest();

  void setResourceRequest(ResourceRequest resourceRequest);
}
