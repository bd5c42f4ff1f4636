package io.hops.hopsworks.servicediscovery.tags;

/**
 * Endpoints of the database: {@code onlinefs} serves the online feature store.
 */
public enum MysqlTags implements ServiceTags {
  /**
   * The value is the prefix of discovery names, for example onlinefs.mysql.
   */
  onlinefs("onlinefs");

  private final String value;

  MysqlTags(String value) {
    this.value = value;
  }

  @Override
  public String getValue() {
    return value;
  }
}
