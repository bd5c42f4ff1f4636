/*
 * Builds a deployment proposal for a registered model by asking an OpenAI-compatible chat model.
 * generate checks the configured API key and the request, builds a chat model from settings, and
 * sends it a plain-text prompt made by formatRequest from the model metadata, cluster context,
 * environments, file list and README. The model's answer is mapped into GeneratedDeploymentDTO
 * through the langchain4j service interface, with an output guardrail attached. Nothing is kept
 * between calls: each call builds its own model and service. With TransactionAttributeType.NEVER,
 * calling it from inside an active transaction fails under EJB rules.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.deployment;

import com.google.common.base.Strings;

import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.guardrail.OutputGuardrails;

import io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig.GpuSpecDTO;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.PlatformIntelligenceException;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.time.Duration;
import java.util.List;
import java.util.logging.Level;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class DeploymentGenerationController {

  /**
   * Caps README text so a long file cannot swamp the prompt; longer text is cut and marked.
   */
  private static final int README_MAX_CHARS = 12_000;
  private static final int MAX_FILES_LISTED = 30;

  @EJB
  private Settings settings;

  /**
   * The API key is checked before the request, so a bad request with no key configured still
   * reports LLM_NOT_CONFIGURED.
   */
  public GeneratedDeploymentDTO generate(DeploymentGenerationRequestDTO request)
      throws PlatformIntelligenceException {

    String apiKey = settings.getString(
        Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_API_KEY);
    if (Strings.isNullOrEmpty(apiKey)) {
      throw new PlatformIntelligenceException(RESTCodes.PlatformIntelligenceErrorCode.LLM_NOT_CONFIGURED,
          Level.FINE, "PLATFORM_INTELLIGENCE_LLM_API_KEY is not set.");
    }

    if (request == null ||
        Strings.isNullOrEmpty(request.getModelName()) ||
        Strings.isNullOrEmpty(request.getModelFramework())) {
      throw new PlatformIntelligenceException(RESTCodes.PlatformIntelligenceErrorCode.DEPLOYMENT_GENERATION_FAILED,
          Level.FINE, "Missing modelName or modelFramework.");
    }

    String modelName = settings.getString(
        Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_MODEL);
    OpenAiChatModel model = buildModel(apiKey, modelName);

    DeploymentGenerationService service =
        AiServices.create(DeploymentGenerationService.class, model);

    try {
      GeneratedDeploymentDTO result = service.generate(formatRequest(request));
      // The override applies only when the framework is exactly "LLM" (case-sensitive) and a path
      // was given; otherwise the model's configFile stands.
      if ("LLM".equals(request.getModelFramework())
          && !Strings.isNullOrEmpty(request.getVllmConfigPath())) {
        // Use the requested vLLM config path instead of the generated one.
        result.setConfigFile(request.getVllmConfigPath());
      }
      return result;
    } catch (Exception e) {
      throw new PlatformIntelligenceException(RESTCodes.PlatformIntelligenceErrorCode.DEPLOYMENT_GENERATION_FAILED,
          Level.WARNING, "Deployment generation failed.", e.getMessage());
    }
  }

  private OpenAiChatModel buildModel(String apiKey, String modelName) {
    String baseUrl = settings.getString(
        Settings.HopsworksSettingKeys.PLATFORM_INTELLIGENCE_LLM_BASE_URL);

    OpenAiChatModel.OpenAiChatModelBuilder builder = OpenAiChatModel.builder()
        .apiKey(apiKey)
        .modelName(modelName)
        .timeout(Duration.ofMinutes(2));

    // Without a base URL the builder keeps its default endpoint; setting one points the client at
    // another OpenAI-compatible server.
    if (!Strings.isNullOrEmpty(baseUrl)) {
      builder.baseUrl(baseUrl);
    }
    return builder.build();
  }

  /**
   * Writes a YAML-like text block; lists that are null or empty print as "[]". Nullable values
   * such as modelVersion or the cluster flags print as "null".
   */
  private String formatRequest(DeploymentGenerationRequestDTO request) {
    StringBuilder sb = new StringBuilder();

    if (!Strings.isNullOrEmpty(request.getPrompt())) {
      sb.append("userInstruction: ").append(request.getPrompt().trim()).append("\n\n");
    }

    sb.append("modelName: ").append(request.getModelName()).append("\n");
    sb.append("modelVersion: ").append(request.getModelVersion()).append("\n");
    sb.append("modelFramework: ").append(request.getModelFramework()).append("\n");

    if (!Strings.isNullOrEmpty(request.getVllmConfigPath())) {
      sb.append("vllmConfigPath: ").append(request.getVllmConfigPath()).append("\n");
    }

    sb.append("\ncluster:\n");
    // A null cluster gives one placeholder line, not an error.
    if (request.getCluster() != null) {
      sb.append("  kserveAvailable: ").append(request.getCluster().getKserveAvailable()).append("\n");
      sb.append("  kubernetesAvailable: ").append(request.getCluster().getKubernetesAvailable()).append("\n");
      List<GpuSpecDTO> gpus = request.getCluster().getGpus();
      sb.append("  gpus:");
      if (gpus == null || gpus.isEmpty()) {
        sb.append(" []\n");
      } else {
        sb.append("\n");
        for (GpuSpecDTO g : gpus) {
          sb.append("    - name: ").append(g.getName());
          // Count and memory are added only when known, e.g. "- name: A100, count: 2" when
          // memoryGib is null.
          if (g.getCount() != null) {
            sb.append(", count: ").append(g.getCount());
          }
          if (g.getMemoryGib() != null) {
            sb.append(", memoryGib: ").append(g.getMemoryGib());
          }
          sb.append("\n");
        }
      }
    } else {
      sb.append("  (no cluster info available)\n");
    }

    sb.append("\nenvironments:");
    List<EnvironmentRefDTO> envs = request.getEnvironments();
    if (envs == null || envs.isEmpty()) {
      sb.append(" []\n");
    } else {
      sb.append("\n");
      for (EnvironmentRefDTO e : envs) {
        sb.append("  - name: ").append(e.getName());
        if (!Strings.isNullOrEmpty(e.getBaseImageType())) {
          sb.append(", baseImageType: ").append(e.getBaseImageType());
        }
        sb.append("\n");
      }
    }

    sb.append("\nfiles:");
    List<ModelFileDTO> files = request.getFiles();
    if (files == null || files.isEmpty()) {
      sb.append(" []\n");
    } else {
      sb.append("\n");
      // List the largest files first and cap the list length.
      files.stream()
          .sorted((a, b) -> Long.compare(b.getSizeBytes() == null ? 0 : b.getSizeBytes(),
              a.getSizeBytes() == null ? 0 : a.getSizeBytes()))
          .limit(MAX_FILES_LISTED)
          .forEach(f -> sb.append("  - name: ").append(f.getName())
              .append(", sizeBytes: ").append(f.getSizeBytes())
              .append("\n"));
      // With 35 files the 30 largest are listed, then "…(5 smaller files truncated)".
      if (files.size() > MAX_FILES_LISTED) {
        sb.append("  …(").append(files.size() - MAX_FILES_LISTED).append(" smaller files truncated)\n");
      }
    }

    if (!Strings.isNullOrEmpty(request.getReadme())) {
      String r = request.getReadme();
      // A 15,000-character README keeps its first 12,000 characters plus a truncation marker;
      // shorter ones pass whole.
      String trimmed = r.length() > README_MAX_CHARS ? r.substring(0, README_MAX_CHARS) + "\n…(truncated)" : r;
      sb.append("\nREADME:\n").append(trimmed).append("\n");
    }

    return sb.toString();
  }

  /**
   * langchain4j implements this interface: the resource file is the system prompt, the argument is
   * the user message, and the reply is parsed into GeneratedDeploymentDTO, then checked by
   * DeploymentGuardrail.
   */
  interface DeploymentGenerationService {
    @SystemMessage(fromResource = "platformintelligence/modelregistry/deployment/instructions.md")
    @OutputGuardrails(DeploymentGuardrail.class)
    GeneratedDeploymentDTO generate(@UserMessage String message);
  }
}
