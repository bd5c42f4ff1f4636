package io.hops.hopsworks.common.superset.database;

/**
 * The kinds of database connection the platform makes in Superset, with the SQLAlchemy engine and
 * driver of each.
 */
public enum DatabaseConnection {
  MYSQL("mysql", "mysqldb"),
  TRINO("trino", "rest");

  /**
   * In SQLAlchemy the pair is written engine+driver, such as trino+rest, at the head of the
   * connection URI.
   */
  private final String engine;
  private final String driver;

  DatabaseConnection(String engine, String driver) {
    this.engine = engine;
    this.driver = driver;
  }

  public String getEngine() {
    return engine;
  }

  public String getDriver() {
    return driver;
  }
}
