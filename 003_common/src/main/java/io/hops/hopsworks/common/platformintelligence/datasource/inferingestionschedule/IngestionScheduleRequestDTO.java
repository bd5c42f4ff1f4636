package io.hops.hopsworks.common.platformintelligence.datasource.inferingestionschedule;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Request for ingestion-schedule inference. Carries the user's natural-language ingestion intent plus
 * the feature columns and the optional event-time column.
 */
@Getter
@Setter
@NoArgsConstructor
public class IngestionScheduleRequestDTO {

  private String prompt;
  private List<Column> features;
  /**
   * This value is optional; it is omitted from the LLM input when null or empty.
   */
  private String eventTime;

  @Getter
  @Setter
  @NoArgsConstructor
  public static class Column {
    /**
     * Entries without a name are skipped when the LLM input is formatted; the type is optional.
     */
    private String name;
    private String type;
  }
}
