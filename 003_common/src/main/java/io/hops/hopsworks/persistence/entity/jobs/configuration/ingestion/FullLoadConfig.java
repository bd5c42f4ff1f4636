package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Options of a full load. For SQL sources, a cursor column and a start value restrict the load to
 * the rows from that value on.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FullLoadConfig {

  /**
   * Jackson reads and writes both fields directly. initialValue is a string so it can hold a
   * cursor of any type.
   */
  private String sourceCursorField;
  /** The first cursor value loaded, as the source compares it. */
  private String initialValue;

  public FullLoadConfig() {
  }

  public String getSourceCursorField() {
    return sourceCursorField;
  }

  public String getInitialValue() {
    return initialValue;
  }
}
