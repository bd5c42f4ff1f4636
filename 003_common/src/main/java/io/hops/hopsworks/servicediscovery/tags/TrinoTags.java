package io.hops.hopsworks.servicediscovery.tags;

/**
 * Endpoints of Trino: the coordinator, and the test coordinator that catalog probes use.
 */
public enum TrinoTags implements ServiceTags {
  coordinator("coordinator"),
  /**
   * The value is hyphenated, unlike the constant, so it gives test-coordinator.trino.
   */
  testCoordinator("test-coordinator");

  private final String value;

  TrinoTags(String value) {
    this.value = value;
  }

  @Override
  public String getValue() {
    return value;
  }
}
