package io.hops.hopsworks.servicediscovery.tags;

/**
 * Endpoints of the application server: {@code hopsworks} is its REST API.
 */
public enum GlassfishTags implements ServiceTags {
  /**
   * The value is the prefix of discovery names, for example hopsworks.glassfish.
   */
  hopsworks("hopsworks");

  private final String value;

  GlassfishTags(String value) {
    this.value = value;
  }

  @Override
  public String getValue() {
    return value;
  }
}
