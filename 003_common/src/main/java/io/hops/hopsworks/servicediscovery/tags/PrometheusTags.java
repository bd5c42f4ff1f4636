package io.hops.hopsworks.servicediscovery.tags;

/**
 * Endpoints of Prometheus: {@code prometheus} is its HTTP API.
 */
public enum PrometheusTags implements ServiceTags {
  /**
   * The value is the prefix of discovery names, for example prometheus.prometheus.
   */
  prometheus("prometheus");

  private final String value;

  PrometheusTags(String value) {
    this.value = value;
  }

  @Override
  public String getValue() {
    return value;
  }
}
