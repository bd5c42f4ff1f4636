/*
 * Turns a user's ingestion-schedule request into an InferredIngestionScheduleDTO by calling an
 * OpenAI-compatible chat model. inferSchedule reads the API key from Settings, validates the
 * request, and builds a new model and LangChain4j proxy on every call. It then sends the
 * plain-text rendering produced by formatRequest. The guardrail on the service interface decides
 * whether each reply is accepted. Any exception raised by the call is rethrown as
 * METADATA_INFERENCE_FAILED. The bean is marked NEVER, so it must not be invoked inside an active
 * transaction.
 */
package io.hops.hopsworks.common.platformintelligence.datasource.inferingestionschedule;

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
import java.util.logging.Level;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class IngestionScheduleInferenceController {

  @EJB
  private Settings settings;

  public InferredIngestionScheduleDTO inferSchedule(IngestionScheduleRequestDTO request)
      throws PlatformIntelligenceException {
    String apiKey = settings.getString(
        Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_API_KEY);
    // The key is checked first, so a missing key is reported as LLM_NOT_CONFIGURED even when the
    // request is also empty.
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new PlatformIntelligenceException(
          RESTCodes.PlatformIntelligenceErrorCode.LLM_NOT_CONFIGURED, Level.FINE,
          "PLATFORM_INTELLIGENCE_LLM_API_KEY is not set.");
    }

    // A whitespace-only prompt such as ' ' passes, because only null and empty values are rejected
    // here.
    if (request == null || Strings.isNullOrEmpty(request.getPrompt())) {
      throw new PlatformIntelligenceException(
          RESTCodes.PlatformIntelligenceErrorCode.METADATA_INFERENCE_FAILED, Level.FINE,
          "Empty ingestion-schedule prompt.");
    }

    OpenAiChatModel model = buildModel(apiKey);
    IngestionScheduleInferenceService service = AiServices.create(
        IngestionScheduleInferenceService.class, model);

    try {
      return service.infer(formatRequest(request));
    } catch (Exception e) {
      throw new PlatformIntelligenceException(
          RESTCodes.PlatformIntelligenceErrorCode.METADATA_INFERENCE_FAILED, Level.WARNING,
          "Ingestion-schedule inference failed.", e.getMessage());
    }
  }

  private OpenAiChatModel buildModel(String apiKey) {
    String modelName = settings.getString(Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_MODEL);
    String baseUrl = settings.getString(Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_BASE_URL);

    OpenAiChatModel.OpenAiChatModelBuilder builder = OpenAiChatModel.builder()
        .apiKey(apiKey)
        .modelName(modelName)
        .timeout(Duration.ofMinutes(2));

    // Without a configured base URL the builder keeps its default endpoint.
    if (!Strings.isNullOrEmpty(baseUrl)) {
      builder.baseUrl(baseUrl);
    }
    return builder.build();
  }

  /**
   * Example: prompt ' daily ', eventTime 'ts' and features [{name 'ts', type 'timestamp'}, {name
   * null}] give 'prompt: daily', 'eventTime: ts', 'features:' and '  - ts (timestamp)' on separate
   * lines. The null-named column is skipped, and a null list leaves the features header with
   * nothing under it.
   */
  private String formatRequest(IngestionScheduleRequestDTO req) {
    StringBuilder sb = new StringBuilder();
    sb.append("prompt: ").append(req.getPrompt().trim()).append("\n");
    if (!Strings.isNullOrEmpty(req.getEventTime())) {
      sb.append("eventTime: ").append(req.getEventTime().trim()).append("\n");
    }
    sb.append("features:\n");
    if (req.getFeatures() != null) {
      for (IngestionScheduleRequestDTO.Column c : req.getFeatures()) {
        if (c == null || Strings.isNullOrEmpty(c.getName())) {
          continue;
        }
        sb.append("  - ").append(c.getName());
        if (!Strings.isNullOrEmpty(c.getType())) {
          sb.append(" (").append(c.getType()).append(")");
        }
        sb.append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * Service interface consumed by LangChain4j's {@code AiServices.create}. The system message is loaded
   * from the instructions resource. Output guardrails validate each response and trigger
   * {@code reprompt} on violation.
   */
  interface IngestionScheduleInferenceService {

    @SystemMessage(fromResource = "platformintelligence/datasource/inferingestionschedule/instructions.md")
    @OutputGuardrails(InferredIngestionScheduleGuardrail.class)
    InferredIngestionScheduleDTO infer(@UserMessage String userMessage);
  }
}
