/*
 * Checks the raw text of each model reply and returns either success or a reprompt that carries a
 * short diagnosis and a corrective instruction for the first rule broken. The checks run in a
 * fixed order: JSON shape, then feature names, then primary key, then event time. The set of
 * newName values gathered in the feature loop is what the later key and event-time checks are
 * tested against. Coverage of the source columns by originalName is not checked here;
 * DataSourceInferenceController does that after parsing.
 */
package io.hops.hopsworks.common.platformintelligence.datasource.infermetadata;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.guardrail.OutputGuardrail;
import dev.langchain4j.guardrail.OutputGuardrailResult;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validates the LLM response against the schema requirements:
 * <ul>
 *   <li>valid JSON containing a features array
 *   <li>non-empty newName for every feature
 *   <li>valid identifier format for every newName
 *   <li>unique newName across all features
 *   <li>non-empty suggestedPrimaryKey
 *   <li>primary key entries must match feature newNames
 *   <li>eventTime must be null or match a feature newName
 * </ul>
 */
public class InferredMetadataGuardrail implements OutputGuardrail {

  /**
   * For example, "order_id" and "v2" pass, while "Order_id", "order__id", "_id", "id_" and "2nd"
   * fail.
   */
  private static final Pattern FEATURE_NAME_PATTERN = Pattern.compile("^[a-z][a-z0-9]*(_[a-z0-9]+)*$");

  @Override
  public OutputGuardrailResult validate(AiMessage responseFromLLM) {

    String text = responseFromLLM.text().trim();

    // Strip markdown fences if the model wraps the JSON in a code block
    if (text.startsWith("```")) {
      int newline = text.indexOf('\n');
      int closing = text.lastIndexOf("```");
      if (newline >= 0 && closing > newline) {
        text = text.substring(newline + 1, closing).trim();
      }
    }

    // Any exception in this block ends in the generic JSON reprompt. This includes a top level
    // that is not an object, a "features" value that is not an array, and a feature entry that is
    // not an object.
    try (JsonReader reader = Json.createReader(new StringReader(text))) {
      JsonObject obj = reader.readObject();

      JsonArray features = obj.getJsonArray("features");
      // An empty features array passes here; DataSourceInferenceController later rejects it as "no
      // features".
      if (features == null) {
        return reprompt("Response is missing the 'features' array.",
            "The response must contain a 'features' array.");
      }

      Set<String> seen = new HashSet<>();
      for (int i = 0; i < features.size(); i++) {
        JsonObject feature = features.getJsonObject(i);
        // A missing or non-string newName reads as the empty default and is rejected as empty.
        // Surrounding spaces are ignored for every check.
        String newName = feature.getString("newName", "").trim();

        if (newName.isEmpty()) {
          return reprompt("A feature has an empty 'newName'.",
              "Every feature must have a non-empty 'newName'.");
        }
        if (!FEATURE_NAME_PATTERN.matcher(newName).matches()) {
          return reprompt("Feature name '" + newName + "' is not a valid identifier.",
              "Every 'newName' must match ^[a-z][a-z0-9]*(_[a-z0-9]+)*$:"
                  + " lowercase letters and digits only, must start with a letter,"
                  + " single underscores only between alphanumeric sections,"
                  + " no leading, trailing, or consecutive underscores.");
        }
        // Besides rejecting duplicates, seen becomes the lookup set for the primary key and event
        // time checks.
        if (!seen.add(newName)) {
          return reprompt("Duplicate feature name '" + newName + "'.",
              "All 'newName' values must be unique across all features.");
        }
      }

      JsonArray primaryKey = obj.getJsonArray("suggestedPrimaryKey");
      if (primaryKey == null || primaryKey.isEmpty()) {
        return reprompt("The 'suggestedPrimaryKey' is empty.",
            "Always pick at least one feature for 'suggestedPrimaryKey'.");
      }

      for (int i = 0; i < primaryKey.size(); i++) {
        // Non-string entries read as the empty default and are rejected as empty.
        String pk = primaryKey.getString(i, "").trim();
        if (pk.isEmpty()) {
          return reprompt("An entry in 'suggestedPrimaryKey' is empty.",
              "Every entry in 'suggestedPrimaryKey' must be a non-empty feature 'newName'.");
        }
        if (!seen.contains(pk)) {
          return reprompt("Primary key '" + pk + "' does not match any feature 'newName'.",
              "Every 'suggestedPrimaryKey' entry must match a feature's 'newName'.");
        }
      }

      // An absent key, JSON null or an empty string are all accepted as "no event time".
      if (obj.containsKey("suggestedEventTime") && !obj.isNull("suggestedEventTime")) {
        String eventTime = obj.getString("suggestedEventTime", "").trim();
        if (!eventTime.isEmpty() && !seen.contains(eventTime)) {
          return reprompt("Event time '" + eventTime + "' does not match any feature 'newName'.",
              "'suggestedEventTime' must match a feature's 'newName' or be null.");
        }
      }

      return success();

    } catch (Exception e) {
      return reprompt("Response could not be parsed as JSON.",
          "Respond with valid JSON only, no markdown or extra text.");
    }
  }
}
