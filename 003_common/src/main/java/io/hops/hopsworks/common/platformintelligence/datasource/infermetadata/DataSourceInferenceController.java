/*
 * Turns a column-by-column preview of a data source into LLM-suggested feature metadata.
 * inferMetadata reads the API key, model name and optional base URL from Settings, builds an
 * OpenAI-compatible chat model and binds it to MetadataInferenceService, whose system prompt comes
 * from a classpath resource and whose replies must pass InferredMetadataGuardrail. The preview is
 * flattened to text once by formatPreview and reused for up to three calls. Each result is checked
 * against the preview's column names by verifyColumnsMatchInput, and is retried if they differ or
 * if the table description is blank.
 */
package io.hops.hopsworks.common.platformintelligence.datasource.infermetadata;

import com.google.common.base.Strings;

import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.guardrail.OutputGuardrails;

import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.PlatformIntelligenceException;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class DataSourceInferenceController {

  /**
   * Bounds on how many sampled values per column reach the prompt; formatPreview scales between
   * them by column count.
   */
  private static final int PREVIEW_ROW_MAX = 100;
  private static final int PREVIEW_ROW_MIN = 3;
  private static final int PREVIEW_VALUE_MAX_CHARS = 120;
  /**
   * Total calls to the model, counting the first one.
   */
  private static final int MAX_INFERENCE_ATTEMPTS = 3;
  private static final Pattern WHITESPACE_RUN = Pattern.compile("\\s+");

  @EJB
  private Settings settings;

  /**
   * Requires previewData.getColumns() and every column's values list to be non-null. On success
   * the returned features carry originalName rewritten to the exact source casing.
   */
  public InferredMetadataDTO inferMetadata(DataSourcePreviewDTO previewData) throws PlatformIntelligenceException {

    String apiKey = settings.getString(Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_API_KEY);
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new PlatformIntelligenceException(
          RESTCodes.PlatformIntelligenceErrorCode.LLM_NOT_CONFIGURED,
          Level.FINE, "PLATFORM_INTELLIGENCE_LLM_API_KEY is not set.");
    }

    OpenAiChatModel model = buildModel(apiKey);
    MetadataInferenceService service = AiServices.create(MetadataInferenceService.class, model);
    String preview = formatPreview(previewData);
    // Duplicate column names in the preview collapse into one entry here, so the model must then
    // describe that column only once.
    Set<String> inputColumns = previewData.getColumns().stream()
        .map(DataSourcePreviewDTO.Column::getName)
        .collect(Collectors.toSet());

    String lastError = null;
    for (int attempt = 1; attempt <= MAX_INFERENCE_ATTEMPTS; attempt++) {
      InferredMetadataDTO result;
      // A failure of the call itself is not retried: it ends inference at once. Only schema
      // mismatches and blank descriptions use up further attempts.
      try {
        result = service.infer(preview);
      } catch (Exception e) {
        throw new PlatformIntelligenceException(
            RESTCodes.PlatformIntelligenceErrorCode.METADATA_INFERENCE_FAILED,
            Level.WARNING, "Metadata inference failed.", e.getMessage());
      }
      try {
        // LLMs occasionally hallucinate the schema (e.g. describe cell contents instead of columns),
        // so validate the output against the source table before accepting it
        verifyColumnsMatchInput(result, inputColumns);
      } catch (SchemaMismatchException e) {
        lastError = e.getMessage();
        continue;
      }
      // a missing description is not worth failing the whole inference for, so retry a few times
      if (Strings.isNullOrEmpty(result.getSuggestedDescription()) && attempt < MAX_INFERENCE_ATTEMPTS) {
        lastError = "Inference returned no feature group description.";
        continue;
      }
      return result;
    }
    // lastError holds the reason from the final failed attempt.
    throw new PlatformIntelligenceException(
        RESTCodes.PlatformIntelligenceErrorCode.METADATA_INFERENCE_FAILED,
        Level.WARNING, "Metadata inference failed after " + MAX_INFERENCE_ATTEMPTS + " attempts.", lastError);
  }

  // Tolerant of case differences; rewrites each matched feature's originalName to the exact source column name.
  private void verifyColumnsMatchInput(InferredMetadataDTO result, Set<String> inputColumns) {
    // An empty feature list counts as a mismatch and is retried like any other.
    if (result == null || result.getFeatures() == null || result.getFeatures().isEmpty()) {
      throw new SchemaMismatchException("Inference returned no features.");
    }

    // If two source columns differ only in case, putIfAbsent keeps whichever the set yields first.
    // Each of them still matches exactly by its own name below.
    Map<String, String> inputByLowerCase = new HashMap<>();
    for (String column : inputColumns) {
      inputByLowerCase.putIfAbsent(column.toLowerCase(), column);
    }

    List<String> unknown = new ArrayList<>();
    List<String> duplicates = new ArrayList<>();
    Set<String> matched = new HashSet<>();
    for (InferredFeatureDTO feature : result.getFeatures()) {
      String name = feature.getOriginalName();
      // An exact match is preferred; otherwise the lookup falls back to lower case. Example:
      // source column "UserId" with a model reply of "userid" resolves to "UserId".
      String canonical = name == null ? null
          : (inputColumns.contains(name) ? name : inputByLowerCase.get(name.toLowerCase()));
      if (canonical == null) {
        // A null originalName is recorded as a null entry in unknown.
        if (!unknown.contains(name)) {
          unknown.add(name);
        }
      } else if (!matched.add(canonical)) {
        duplicates.add(canonical);
      } else {
        // normalise to the exact casing of the source column
        feature.setOriginalName(canonical);
      }
    }
    // Missing means source columns that no feature named, even under different case.
    List<String> missing = inputColumns.stream().filter(name -> !matched.contains(name)).collect(Collectors.toList());
    if (!unknown.isEmpty() || !missing.isEmpty() || !duplicates.isEmpty()) {
      throw new SchemaMismatchException("Inferred columns do not match the source table (unknown: " + unknown
          + ", missing: " + missing + ", duplicated: " + duplicates
          + "); the model likely described cell contents instead of the schema.");
    }
  }

  /**
   * AiServices builds the implementation at runtime. The return type drives structured parsing of
   * the reply into InferredMetadataDTO.
   */
  interface MetadataInferenceService {
    @SystemMessage(fromResource = "platformintelligence/datasource/infermetadata/instructions.md")
    @OutputGuardrails(InferredMetadataGuardrail.class)
    InferredMetadataDTO infer(@UserMessage String previewText);
  }

  /**
   * Unchecked and private, used only to signal a retryable mismatch from verifyColumnsMatchInput
   * back to the retry loop.
   */
  private static final class SchemaMismatchException extends RuntimeException {
    private SchemaMismatchException(String message) {
      super(message);
    }
  }

  /**
   * Each request times out after two minutes. The base URL is set only when configured; otherwise
   * the library's default endpoint is used.
   */
  private OpenAiChatModel buildModel(String apiKey) {
    String modelName = settings.getString(Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_MODEL);
    String baseUrl = settings.getString(Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_BASE_URL);
    OpenAiChatModel.OpenAiChatModelBuilder builder = OpenAiChatModel.builder()
        .apiKey(apiKey)
        .modelName(modelName)
        .timeout(Duration.ofMinutes(2));
    if (!Strings.isNullOrEmpty(baseUrl)) {
      builder.baseUrl(baseUrl);
    }
    return builder.build();
  }

  // scale the rows sampled per column down as the table widens
  private String formatPreview(DataSourcePreviewDTO data) {
    int numColumns = data.getColumns().size();
    // The row limit is 100 × 1.1^-n truncated, with a floor of 3. Examples: 1 column gives 90, 10
    // columns give 38, and 36 columns give 3. From 37 columns on, the formula drops to 2, so the
    // floor of 3 applies.
    int rowLimit = Math.max((int) (PREVIEW_ROW_MAX * Math.pow(1.1, -numColumns)), PREVIEW_ROW_MIN);
    StringBuilder sb = new StringBuilder();
    for (DataSourcePreviewDTO.Column col : data.getColumns()) {
      sb.append(col.getName());
      if (!Strings.isNullOrEmpty(col.getType())) {
        sb.append(" (").append(col.getType()).append(")");
      }
      sb.append(": ");
      String values = col.getValues().stream()
          .limit(rowLimit)
          .map(DataSourceInferenceController::truncateValue)
          .collect(Collectors.joining(", "));
      // Each column becomes one line of the form "name (type): v1, v2"; the type part is left out
      // when the type is blank.
      sb.append(values).append("\n");
    }
    return sb.toString();
  }

  private static String truncateValue(String value) {
    if (value == null) {
      return "";
    }
    // Collapsing whitespace runs, newlines included, keeps each column's values on its single
    // line. Example: "a\n  b" becomes "a b".
    String singleLine = WHITESPACE_RUN.matcher(value).replaceAll(" ").trim();
    if (singleLine.length() <= PREVIEW_VALUE_MAX_CHARS) {
      return singleLine;
    }
    // Keeps the first 120 characters plus an ellipsis, so a long value ends up 121 characters.
    return singleLine.substring(0, PREVIEW_VALUE_MAX_CHARS) + "…";
  }
}
