package io.hops.hopsworks.servicediscovery.tags;

/**
 * Endpoints of OpenSearch: {@code rest} is its HTTP API.
 */
public enum OpenSearchTags implements ServiceTags {
  /**
   * The value is the prefix of discovery names, for example rest.opensearch.
   */
  rest("rest");

  private final String value;

  OpenSearchTags(String value) {
    this.value = value;
  }

  @Override
  public String getValue() {
    return value;
  }
}
