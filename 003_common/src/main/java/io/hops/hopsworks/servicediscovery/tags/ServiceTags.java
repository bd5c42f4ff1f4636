package io.hops.hopsworks.servicediscovery.tags;

/**
 * A tag naming one endpoint of a service in service discovery.
 */
public interface ServiceTags {

  /** The tag as it appears in discovery names. */
  String getValue();
}
