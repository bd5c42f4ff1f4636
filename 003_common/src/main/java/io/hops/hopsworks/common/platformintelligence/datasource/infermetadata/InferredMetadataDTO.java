/*
 * Whole-table answer from the model, returned to callers of inferMetadata once it passes the
 * guardrail and column checks.
 */
package io.hops.hopsworks.common.platformintelligence.datasource.infermetadata;

import dev.langchain4j.model.output.structured.Description;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class InferredMetadataDTO {

  @Description("All features from the table with complete inferred metadata")
  private List<InferredFeatureDTO> features;
  /**
   * The primary key entries and the event time refer to newName, not originalName. The guardrail
   * tests them against the features' newName values.
   */
  @Description("Feature names (using newName) that form the primary key; prefer a single feature when possible")
  private List<String> suggestedPrimaryKey;
  @Description("Single feature name (using newName) representing when the event occurred, or null if none exists")
  private String suggestedEventTime;
  /**
   * If blank, the controller retries, except on the last attempt.
   */
  @Description("A concise, business-focused description of the table as a whole,"
      + " suitable as the description of the feature group created from it")
  private String suggestedDescription;
}
