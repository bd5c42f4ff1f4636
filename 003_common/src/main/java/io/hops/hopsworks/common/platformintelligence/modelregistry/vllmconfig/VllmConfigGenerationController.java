/*
 * Generates a vLLM serving configuration as YAML by prompting an OpenAI-compatible chat model.
 * generate checks the configured API key and the request, then builds a chat model from settings.
 * It wraps that model in a langchain4j AI service whose system instructions come from a classpath
 * resource and whose replies pass through VllmConfigGuardrail, and sends the request rendered as
 * plain text. The reply is trimmed, any surrounding markdown fence is removed, and the text is
 * returned with the configured model name. A new model and service are built on every call, so
 * changed settings apply to the next request.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig;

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
public class VllmConfigGenerationController {

  /**
   * Caps how many README characters go into the prompt; a 15000-character README is cut to its
   * first 12000 characters plus a truncation marker.
   */
  private static final int README_MAX_CHARS = 12000;

  @EJB
  private Settings settings;

  /**
   * langchain4j supplies the implementation at runtime through AiServices; if the guardrail
   * rejects a reply, it can re-prompt before the result reaches generate.
   */
  interface VllmConfigGenerationService {
    @SystemMessage(fromResource = "platformintelligence/modelregistry/vllmconfig/instructions.md")
    @OutputGuardrails(VllmConfigGuardrail.class)
    String generate(@UserMessage String prompt);
  }

  public VllmConfigResultDTO generate(VllmConfigRequestDTO request) throws PlatformIntelligenceException {
    // The key is checked before the request, so a missing LLM configuration is reported even when
    // the request is also invalid.
    String apiKey = settings.getString(Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_API_KEY);
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new PlatformIntelligenceException(
          RESTCodes.PlatformIntelligenceErrorCode.LLM_NOT_CONFIGURED, Level.FINE,
          "PLATFORM_INTELLIGENCE_LLM_API_KEY is not set.");
    }
    // The null checks run in this order, so getName is never called on a null request or GPU;
    // formatRequest relies on this when it dereferences the GPU without checks.
    if (request == null || request.getGpu() == null || Strings.isNullOrEmpty(request.getGpu().getName())) {
      throw new PlatformIntelligenceException(
          RESTCodes.PlatformIntelligenceErrorCode.VLLM_CONFIG_GENERATION_FAILED, Level.FINE,
          "Missing GPU specification.");
    }
    if (Strings.isNullOrEmpty(request.getModelName())) {
      throw new PlatformIntelligenceException(
          RESTCodes.PlatformIntelligenceErrorCode.VLLM_CONFIG_GENERATION_FAILED, Level.FINE,
          "Missing model name.");
    }

    // The model name is passed to the builder unchecked and is echoed in the result so callers can
    // see which model produced the YAML.
    String modelName = settings.getString(Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_MODEL);
    OpenAiChatModel model = buildModel(apiKey, modelName);
    VllmConfigGenerationService service = AiServices.create(VllmConfigGenerationService.class, model);
    try {
      // The guardrail strips fences only on its own copy for validation, so the returned reply may
      // still carry them. Trimming first lets stripFences detect a fence at the very start.
      String yaml = stripFences(service.generate(formatRequest(request)).trim());
      return new VllmConfigResultDTO(yaml, modelName);
    } catch (Exception e) {
      throw new PlatformIntelligenceException(
          RESTCodes.PlatformIntelligenceErrorCode.VLLM_CONFIG_GENERATION_FAILED, Level.WARNING,
          "vLLM config generation failed.", e.getMessage());
    }
  }

  /**
   * Calls time out after two minutes; when no base URL is configured, the builder's default
   * endpoint is used.
   */
  private OpenAiChatModel buildModel(String apiKey, String modelName) {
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

  /**
   * For model "llama", provider "meta" and GPU "A100" with count 2 and no memory, this gives
   * "Model: llama (provider: meta)\nGPU: A100, count=2\n". A README, when present, follows after a
   * blank line.
   */
  private String formatRequest(VllmConfigRequestDTO request) {
    StringBuilder sb = new StringBuilder();
    sb.append("Model: ").append(request.getModelName());
    if (!Strings.isNullOrEmpty(request.getModelProvider())) {
      sb.append(" (provider: ").append(request.getModelProvider()).append(")");
    }
    sb.append("\n");
    GpuSpecDTO gpu = request.getGpu();
    sb.append("GPU: ").append(gpu.getName());
    if (gpu.getCount() != null) {
      sb.append(", count=").append(gpu.getCount());
    }
    if (gpu.getMemoryGib() != null) {
      sb.append(", memory_gib=").append(gpu.getMemoryGib());
    }
    sb.append("\n");
    String readme = request.getReadme();
    if (!Strings.isNullOrEmpty(readme)) {
      String trimmed = readme.length() > README_MAX_CHARS ? readme.substring(0, README_MAX_CHARS) + "\n…(truncated)" : readme;
      sb.append("\nREADME:\n").append(trimmed);
    }
    return sb.toString();
  }

  /**
   * "```yaml\ndtype: auto\n```" becomes "dtype: auto". Text with no newline after the opening
   * fence, no later closing fence, or no fence at the start is returned unchanged.
   */
  private static String stripFences(String text) {
    if (text.startsWith("```")) {
      int newline = text.indexOf('\n');
      int closing = text.lastIndexOf("```");
      if (newline >= 0 && closing > newline) {
        return text.substring(newline + 1, closing).trim();
      }
    }
    return text;
  }
}
