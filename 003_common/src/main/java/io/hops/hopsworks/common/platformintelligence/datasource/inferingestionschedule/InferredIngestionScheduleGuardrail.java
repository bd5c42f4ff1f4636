/*
 * Checks a model reply before it is accepted as InferredIngestionScheduleDTO. validate strips an
 * optional markdown fence and parses the text as a JSON object. It then checks the fields in a
 * fixed order (strategy, cursor, cron, then each alert) and stops at the first failure, so each
 * retry carries a single targeted correction. The three constant sets hold the only accepted
 * values, and the class keeps no per-call state.
 */
package io.hops.hopsworks.common.platformintelligence.datasource.inferingestionschedule;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.guardrail.OutputGuardrail;
import dev.langchain4j.guardrail.OutputGuardrailResult;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.Set;

/**
 * Output guardrail that enforces the contract documented on {@link InferredIngestionScheduleDTO}. Any
 * violation triggers a {@code reprompt}, with a specific fix instruction the LLM can apply on the next
 * attempt.
 */
public class InferredIngestionScheduleGuardrail implements OutputGuardrail {

  /**
   * Matching is exact and case-sensitive after trim, so 'full_load' is rejected.
   */
  private static final Set<String> ALLOWED_STRATEGIES = Set.of(
      "FULL_LOAD",
      "INCREMENTAL_TIMESTAMP",
      "INCREMENTAL_DATE",
      "INCREMENTAL_ID");
  private static final Set<String> ALLOWED_ALERT_STATUSES = Set.of(
      "on job success",
      "on job fail",
      "on job killed",
      "on job long running");
  private static final Set<String> ALLOWED_ALERT_SEVERITIES = Set.of(
      "INFO", "WARNING", "CRITICAL");

  @Override
  public OutputGuardrailResult validate(AiMessage responseFromLLM) {
    String raw = responseFromLLM.text();
    String text = raw.trim();
    // Strip a surrounding markdown code fence, if any.
    if (text.startsWith("```")) {
      // For a reply of '```json', a newline, '{...}', a newline and '```', the text between the
      // first newline and the last fence is kept, which drops the language tag along with the
      // opening line.
      int firstNewline = text.indexOf('\n');
      int lastFence = text.lastIndexOf("```");
      // A fence with no newline, or with no closing fence after the first line, leaves the text as
      // it is; parsing then fails and the catch reprompts.
      if (firstNewline >= 0 && lastFence > firstNewline) {
        text = text.substring(firstNewline + 1, lastFence).trim();
      }
    }

    // Any parse or type error inside the validation is treated as unparseable JSON.
    try (JsonReader reader = Json.createReader(new StringReader(text))) {
      JsonObject obj = reader.readObject();

      // loadingStrategy.
      String strategy = obj.getString("loadingStrategy", "").trim();
      if (!ALLOWED_STRATEGIES.contains(strategy)) {
        return reprompt("Invalid loadingStrategy '" + strategy + "'.",
            "'loadingStrategy' must be one of: " + ALLOWED_STRATEGIES + ".");
      }
      boolean incremental = !strategy.equals("FULL_LOAD");

      // cursorField — required iff incremental.
      String cursor = obj.containsKey("cursorField") && !obj.isNull("cursorField")
          ? obj.getString("cursorField", "").trim() : "";
      if (incremental && cursor.isEmpty()) {
        return reprompt("Incremental strategy '" + strategy + "' requires a non-empty cursorField.",
            "When loadingStrategy is INCREMENTAL_*, 'cursorField' must be a non-empty column name.");
      }
      if (!incremental && !cursor.isEmpty()) {
        return reprompt("FULL_LOAD must not set cursorField.",
            "When loadingStrategy is FULL_LOAD, 'cursorField' must be null.");
      }

      // cronExpression — required iff incremental.
      String cron = obj.containsKey("cronExpression") && !obj.isNull("cronExpression")
          ? obj.getString("cronExpression", "").trim() : "";
      if (incremental && cron.isEmpty()) {
        return reprompt("Incremental strategy must include a cronExpression.",
            "When loadingStrategy is INCREMENTAL_*, 'cronExpression' must be set. "
                + "Example: '0 * * * *' for hourly.");
      }
      if (!incremental && !cron.isEmpty()) {
        return reprompt("FULL_LOAD must not set cronExpression.",
            "When loadingStrategy is FULL_LOAD, 'cronExpression' must be null.");
      }
      // Only the field count is checked, not what each field contains: '0 0 * * 1' passes, while
      // '0 0 * *' has 4 fields and is reprompted.
      if (!cron.isEmpty()) {
        int fieldCount = cron.split("\\s+").length;
        if (fieldCount != 5) {
          return reprompt("cronExpression '" + cron + "' is not a 5-field cron.",
              "'cronExpression' must have exactly 5 whitespace-separated fields "
                  + "(minute hour day-of-month month day-of-week).");
        }
      }

      // alerts.
      JsonArray alerts = obj.containsKey("alerts") && !obj.isNull("alerts")
          ? obj.getJsonArray("alerts") : null;
      if (alerts != null) {
        for (int i = 0; i < alerts.size(); i++) {
          // A non-object element throws ClassCastException here; an empty array passes without any
          // checks.
          JsonObject a = alerts.getJsonObject(i);
          String status = a.getString("status", "").trim();
          String severity = a.getString("severity", "").trim();
          if (!ALLOWED_ALERT_STATUSES.contains(status)) {
            return reprompt("Invalid alert status '" + status + "'.",
                "Each alert 'status' must be one of: " + ALLOWED_ALERT_STATUSES + ".");
          }
          if (!ALLOWED_ALERT_SEVERITIES.contains(severity)) {
            return reprompt("Invalid alert severity '" + severity + "'.",
                "Each alert 'severity' must be one of: " + ALLOWED_ALERT_SEVERITIES + ".");
          }
        }
      }

      return success();
    } catch (Exception e) {
      return reprompt("Response could not be parsed as JSON.",
          "Respond with valid JSON only, no markdown or extra text.");
    }
  }
}
