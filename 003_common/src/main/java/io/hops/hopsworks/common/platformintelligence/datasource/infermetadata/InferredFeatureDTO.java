/*
 * Per-column answer from the model. The @Description texts describe each field to the model in the
 * structured-output schema.
 */
package io.hops.hopsworks.common.platformintelligence.datasource.infermetadata;

import dev.langchain4j.model.output.structured.Description;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class InferredFeatureDTO {

  /**
   * Matched against the source columns, then rewritten to the exact source casing by
   * DataSourceInferenceController.
   */
  @Description("Exact original column name from the source table, unchanged")
  private String originalName;
  /**
   * InferredMetadataGuardrail checks this for snake_case form and uniqueness.
   */
  @Description("Improved, human-readable feature name in snake_case; should be unique within the dataset;"
      + " prefer keeping the original name if it is already good")
  private String newName;
  @Description("Hopsworks data type of the feature, e.g. bigint, string, timestamp, decimal, boolean, float, int, date")
  private String type;
  @Description("Clear, business-focused description of the feature in one sentence")
  private String description;
}
