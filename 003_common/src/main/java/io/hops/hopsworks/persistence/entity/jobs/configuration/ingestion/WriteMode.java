package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion;

/**
 * How loaded rows are written to the feature group: appended, or merged on the primary key. The
 * string form is the ingestion engine's name of the write disposition ("append", "merge").
 */
public enum WriteMode {
  APPEND("append"),
  MERGE("merge");

  private final String value;

  WriteMode(String value) {
    this.value = value;
  }

  /**
   * Gives the engine's lowercase name. Jackson writes the constant name ("APPEND") unless it is
   * set to use toString.
   */
  @Override
  public String toString() {
    return value;
  }
}
