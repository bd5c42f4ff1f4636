/*
 * Holds the structured reply the language model gives for an ingestion-schedule request. Lombok
 * generates getters, setters and a no-arg constructor so LangChain4j can fill the object from the
 * model's JSON. Each @Description text becomes field guidance in the format instructions sent to
 * the model. Every value is a plain string, so the allowed sets named in these descriptions are
 * enforced only by InferredIngestionScheduleGuardrail, which checks the reply before it is mapped
 * here.
 */
package io.hops.hopsworks.common.platformintelligence.datasource.inferingestionschedule;

import dev.langchain4j.model.output.structured.Description;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Structured LLM response that describes how to ingest a feature group from a data source:
 * loading strategy, optional recurring cron schedule and the job-lifecycle alerts to attach.
 */
@Getter
@Setter
@NoArgsConstructor
public class InferredIngestionScheduleDTO {

  /**
   * The guardrail rejects any value outside these four and treats every accepted value other than
   * FULL_LOAD as incremental.
   */
  @Description("Loading strategy — one of: FULL_LOAD, INCREMENTAL_TIMESTAMP, INCREMENTAL_DATE, INCREMENTAL_ID. "
      + "Use FULL_LOAD for one-off / non-recurring ingestion. Use INCREMENTAL_* for scheduled recurring "
      + "ingestion; pick the variant that matches the type of the chosen cursor column.")
  private String loadingStrategy;

  @Description("The column name to use as the incremental cursor. Required when loadingStrategy is "
      + "INCREMENTAL_*; null when FULL_LOAD. Must be one of the column names provided in the request "
      + "(prefer eventTime when set).")
  private String cursorField;

  /**
   * Example: a daily cadence gives '0 0 * * *', which splits into 5 fields and passes the
   * guardrail; '0 0 0 * * *' has 6 fields and is reprompted.
   */
  @Description("Standard 5-field cron expression for the schedule (minute hour day-of-month month day-of-week). "
      + "Null when this is a one-off / FULL_LOAD ingestion. Pick the simplest expression that matches the "
      + "cadence: 0 * * * * for hourly, 0 0 * * * for daily, 0 0 * * 1 for weekly, 0 0 1 * * for monthly.")
  private String cronExpression;

  /**
   * May also be null or absent; the guardrail then skips the alert checks.
   */
  @Description("Suggested alerts to attach to the ingestion job. Empty list when the user didn't ask for "
      + "any alerts. The receiver field is left blank — the UI will pre-populate the row and the user "
      + "picks a receiver.")
  private List<SuggestedAlert> alerts;

  /**
   * One alert row; after trimming, status and severity must exactly match the guardrail's sets,
   * case included.
   */
  @Getter
  @Setter
  @NoArgsConstructor
  public static class SuggestedAlert {
    @Description("Job-lifecycle event to alert on. One of: 'on job success', 'on job fail', 'on job killed', "
        + "'on job long running'.")
    private String status;

    @Description("Alert severity. One of: INFO, WARNING, CRITICAL.")
    private String severity;
  }
}
