/*
 * Drives the four injected platform intelligence controllers inside the deployed container against
 * a local chat-completions server on ChatCompletionsStandIn.PORT. Each test first sets the
 * server's canned answer with reply and then calls a controller. It then reads back, through
 * lastRequest or lastMessage, the chat request the controller sent, to check the prompt it built.
 * Cases cover an accepted answer, an answer the controller's own checks reject, and input rejected
 * before any model call; assertFails ties each exception to its expected error code. The API key
 * setting is restored after every test, since the last test blanks it.
 */
package io.hops.hopsworks.api;

import io.hops.hopsworks.common.platformintelligence.datasource.inferingestionschedule.IngestionScheduleInferenceController;
import io.hops.hopsworks.common.platformintelligence.datasource.inferingestionschedule.IngestionScheduleRequestDTO;
import io.hops.hopsworks.common.platformintelligence.datasource.inferingestionschedule.InferredIngestionScheduleDTO;
import io.hops.hopsworks.common.platformintelligence.datasource.infermetadata.DataSourceInferenceController;
import io.hops.hopsworks.common.platformintelligence.datasource.infermetadata.DataSourcePreviewDTO;
import io.hops.hopsworks.common.platformintelligence.datasource.infermetadata.InferredMetadataDTO;
import io.hops.hopsworks.common.platformintelligence.modelregistry.deployment.ClusterContextDTO;
import io.hops.hopsworks.common.platformintelligence.modelregistry.deployment.DeploymentGenerationController;
import io.hops.hopsworks.common.platformintelligence.modelregistry.deployment.DeploymentGenerationRequestDTO;
import io.hops.hopsworks.common.platformintelligence.modelregistry.deployment.EnvironmentRefDTO;
import io.hops.hopsworks.common.platformintelligence.modelregistry.deployment.GeneratedDeploymentDTO;
import io.hops.hopsworks.common.platformintelligence.modelregistry.deployment.ModelFileDTO;
import io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig.GpuSpecDTO;
import io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig.VllmConfigGenerationController;
import io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig.VllmConfigRequestDTO;
import io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig.VllmConfigResultDTO;
import io.hops.hopsworks.exceptions.PlatformIntelligenceException;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.stubs.llm.ChatCompletionsStandIn;
import jakarta.inject.Inject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The platform intelligence controllers (no caller here), in the container, against the model API
 * stand-in: the reply is set through its control call and the request it got is read back.
 */
public class PlatformIntelligenceIT extends DeployedTest {

  /**
   * Base URL of the server's control endpoints; control appends a call name such as "reply" or
   * "last-request" to it.
   */
  private static final String CONTROL = "http://localhost:" + ChatCompletionsStandIn.PORT + "/control/";
  /**
   * Name of the setting that holds the model API key; with a blank value every controller fails
   * with LLM_NOT_CONFIGURED, as the last test shows.
   */
  private static final String KEY = "platform_intelligence_llm_api_key";

  @Inject
  private DataSourceInferenceController metadata;
  @Inject
  private IngestionScheduleInferenceController schedule;
  @Inject
  private DeploymentGenerationController deployment;
  @Inject
  private VllmConfigGenerationController vllm;

  /**
   * Runs after each test, so the blank key set in withoutAKeyOrAReplyTheControllersFail cannot
   * reach the next test.
   */
  @AfterEach
  public void keySet() throws Exception {
    Seed.setVariable(KEY, "stand-in-key");
  }

  @Test
  public void metadataOfAPreviewIsInferredAndChecked() throws Exception {
    // The second column has no type, a value holding a newline plus indentation, and a null value;
    // the sent content below shows the type left out, the whitespace folded to "2024-01-01 10:00"
    // and the null rendered as an empty entry.
    DataSourcePreviewDTO preview = preview(column("CustomerID", "bigint", "17", "42"),
      column("signup_ts", null, "2024-01-01\n  10:00", null));
    // The answer names the column "customerid" while the preview has "CustomerID"; the result
    // keeps the preview's spelling, so the controller matches the names regardless of case.
    reply(metadataReply("customerid", "signup_ts", "customer_id"));
    InferredMetadataDTO inferred = metadata.inferMetadata(preview);
    assertEquals("CustomerID", inferred.getFeatures().get(0).getOriginalName(), "the source column's own case");
    assertEquals("customer_id", inferred.getFeatures().get(0).getNewName());
    assertEquals(List.of("customer_id"), inferred.getSuggestedPrimaryKey());
    assertEquals("signup_time", inferred.getSuggestedEventTime());
    assertEquals("Customers who signed up", inferred.getSuggestedDescription());
    JSONArray messages = lastRequest().getJSONArray("messages");
    assertEquals(resource("platformintelligence/datasource/infermetadata/instructions.md"),
      messages.getJSONObject(0).getString("content"));
    // Each column becomes one line, "name (type): " followed by its values joined with ", ", so
    // "17" and "42" give "17, 42".
    assertTrue(messages.getJSONObject(1).getString("content")
      .startsWith("CustomerID (bigint): 17, 42\nsignup_ts: 2024-01-01 10:00, \n"), messages.toString());

    // "customer_key" is no feature's newName, so the check rejects the answer; the server repeats
    // the same answer on every retry, and lastMessage then returns the instruction the controller
    // appended after the rejection.
    reply(metadataReply("customerid", "signup_ts", "customer_key"));
    assertFails(RESTCodes.PlatformIntelligenceErrorCode.METADATA_INFERENCE_FAILED,
      () -> metadata.inferMetadata(preview));
    assertEquals("Every 'suggestedPrimaryKey' entry must match a feature's 'newName'.", lastMessage());

    // "created_at" is not a preview column and "signup_ts" is absent from the answer; with the
    // same answer on each retry the 3 attempts run out, and the developer message lists both the
    // unknown and the missing names.
    reply(metadataReply("customerid", "created_at", "customer_id"));
    PlatformIntelligenceException mismatch = assertFails(
      RESTCodes.PlatformIntelligenceErrorCode.METADATA_INFERENCE_FAILED, () -> metadata.inferMetadata(preview));
    assertEquals("Metadata inference failed after 3 attempts.", mismatch.getUsrMsg());
    assertTrue(mismatch.getDevMsg().contains("unknown: [created_at], missing: [signup_ts]"), mismatch.getDevMsg());
  }

  @Test
  public void anIngestionScheduleIsInferredAndChecked() throws Exception {
    IngestionScheduleRequestDTO request = new IngestionScheduleRequestDTO();
    // Leading and trailing spaces are given on purpose; the sent content shows the prompt trimmed.
    request.setPrompt(" load new rows every night, alert me on failures ");
    request.setEventTime("ts");
    // The feature with no name is left out of the sent list, and the one with no type is listed
    // without parentheses, as "  - amount".
    request.setFeatures(List.of(feature("ts", "timestamp"), feature(null, "string"), feature("amount", null)));
    JSONObject nightly = new JSONObject().put("loadingStrategy", "INCREMENTAL_TIMESTAMP").put("cursorField", "ts")
      .put("cronExpression", "0 0 * * *").put("alerts", new JSONArray()
        .put(new JSONObject().put("status", "on job fail").put("severity", "CRITICAL")));
    reply(nightly.toString());
    InferredIngestionScheduleDTO inferred = schedule.inferSchedule(request);
    assertEquals("INCREMENTAL_TIMESTAMP", inferred.getLoadingStrategy());
    assertEquals("0 0 * * *", inferred.getCronExpression());
    assertEquals("on job fail", inferred.getAlerts().get(0).getStatus());
    String sent = lastRequest().getJSONArray("messages").getJSONObject(1).getString("content");
    assertTrue(sent.startsWith("prompt: load new rows every night, alert me on failures\neventTime: ts\nfeatures:\n"
      + "  - ts (timestamp)\n  - amount\n"), sent);

    // put changes nightly in place: FULL_LOAD with a null cursor but still the nightly cron, which
    // breaks the rule that FULL_LOAD needs a null cronExpression.
    reply(nightly.put("loadingStrategy", "FULL_LOAD").put("cursorField", JSONObject.NULL).toString());
    assertFails(RESTCodes.PlatformIntelligenceErrorCode.METADATA_INFERENCE_FAILED,
      () -> schedule.inferSchedule(request));
    assertEquals("When loadingStrategy is FULL_LOAD, 'cronExpression' must be null.", lastMessage());

    // An empty prompt is refused before any model call, with its own user message.
    request.setPrompt("");
    assertEquals("Empty ingestion-schedule prompt.", assertFails(
      RESTCodes.PlatformIntelligenceErrorCode.METADATA_INFERENCE_FAILED, () -> schedule.inferSchedule(request))
      .getUsrMsg());
  }

  @Test
  public void aDeploymentIsGeneratedFromTheModelAndClusterAndChecked() throws Exception {
    DeploymentGenerationRequestDTO request = new DeploymentGenerationRequestDTO();
    request.setPrompt("one GPU is enough");
    request.setModelName("llama-3-8b");
    request.setModelVersion(1);
    request.setModelFramework("LLM");
    // This path later replaces the configFile "/tmp/other.yaml" that the model's proposal carries.
    request.setVllmConfigPath("/Projects/demo/Models/llama-3-8b/1/vllmconfig.yaml");
    ClusterContextDTO cluster = new ClusterContextDTO();
    cluster.setKserveAvailable(true);
    cluster.setGpus(List.of(gpu("A100", 2, 80)));
    request.setCluster(cluster);
    EnvironmentRefDTO environment = new EnvironmentRefDTO();
    environment.setName("python");
    request.setEnvironments(List.of(environment));
    // Files are given smallest first; the sent content lists model.safetensors (16000000000 bytes)
    // before config.json (700 bytes), so the controller orders them by size, largest first.
    request.setFiles(List.of(file("config.json", 700L), file("model.safetensors", 16_000_000_000L)));
    request.setReadme("# Llama 3 8B");
    JSONObject proposal = new JSONObject().put("name", "llama-3-8b").put("modelServer", "VLLM")
      .put("modelFramework", "LLM").put("predictorResources", new JSONObject()
        .put("requests", new JSONObject().put("cores", 2).put("memory", 16384).put("gpus", 1))
        .put("limits", new JSONObject().put("cores", 4).put("memory", 32768).put("gpus", 1)))
      .put("predictorScalingConfig", new JSONObject().put("scaleMetric", "RPS")).put("configFile", "/tmp/other.yaml");
    reply(proposal.toString());
    GeneratedDeploymentDTO generated = deployment.generate(request);
    assertEquals("llama-3-8b", generated.getName());
    assertEquals(32768, generated.getPredictorResources().getLimits().getMemory());
    assertEquals("RPS", generated.getPredictorScalingConfig().getScaleMetric());
    // The proposal asked for "/tmp/other.yaml", yet the result holds the request's own path.
    assertEquals(request.getVllmConfigPath(), generated.getConfigFile(), "the requested config replaces the model's");
    String sent = lastRequest().getJSONArray("messages").getJSONObject(1).getString("content");
    // kubernetesAvailable was never set on the cluster, so it is rendered as "null"; the GPU line
    // carries name, count and memory.
    assertTrue(sent.startsWith("userInstruction: one GPU is enough\n\nmodelName: llama-3-8b\nmodelVersion: 1\n"
      + "modelFramework: LLM\nvllmConfigPath: /Projects/demo/Models/llama-3-8b/1/vllmconfig.yaml\n\ncluster:\n"
      + "  kserveAvailable: true\n  kubernetesAvailable: null\n  gpus:\n    - name: A100, count: 2, memoryGib: 80\n\n"
      + "environments:\n  - name: python\n\nfiles:\n  - name: model.safetensors, sizeBytes: 16000000000\n"
      + "  - name: config.json, sizeBytes: 700\n\nREADME:\n# Llama 3 8B\n"), sent);

    // Limits now ask for 2 GPUs while requests keep 1, so the answer breaks the rule that both be
    // the same integer.
    proposal.getJSONObject("predictorResources").getJSONObject("limits").put("gpus", 2);
    reply(proposal.toString());
    assertFails(RESTCodes.PlatformIntelligenceErrorCode.DEPLOYMENT_GENERATION_FAILED,
      () -> deployment.generate(request));
    assertTrue(lastMessage().startsWith("GPU requests and limits must be the same integer"), lastMessage());

    // With no framework the request is refused before any model call.
    request.setModelFramework(null);
    assertEquals("Missing modelName or modelFramework.", assertFails(
      RESTCodes.PlatformIntelligenceErrorCode.DEPLOYMENT_GENERATION_FAILED, () -> deployment.generate(request))
      .getUsrMsg());
  }

  @Test
  public void aVllmConfigIsGeneratedForTheGpuAndChecked() throws Exception {
    VllmConfigRequestDTO request = new VllmConfigRequestDTO();
    request.setModelName("meta-llama/Meta-Llama-3-8B");
    request.setModelProvider("meta");
    // memoryGib is null, and the sent line "GPU: A100, count=2" has no memory part.
    request.setGpu(gpu("A100", 2, null));
    // The answer is wrapped in a yaml code fence; the result holds only the YAML inside it,
    // without a trailing newline.
    reply("```yaml\ndtype: bfloat16\nmax_model_len: 8192\ntensor_parallel_size: 2\n```");
    VllmConfigResultDTO result = vllm.generate(request);
    assertEquals("dtype: bfloat16\nmax_model_len: 8192\ntensor_parallel_size: 2", result.getYaml());
    // The model name comes from the setting's default and appears both in the result and in the
    // "model" field of the request sent.
    assertEquals("gpt-4o-mini", result.getModel(), "the configured model of the setting's default");
    JSONObject sent = lastRequest();
    assertEquals("gpt-4o-mini", sent.getString("model"));
    assertEquals("Model: meta-llama/Meta-Llama-3-8B (provider: meta)\nGPU: A100, count=2\n",
      sent.getJSONArray("messages").getJSONObject(1).getString("content"));

    // 1.5 lies outside the allowed range (0.0, 1.0], so the YAML is rejected.
    reply("dtype: auto\ngpu_memory_utilization: 1.5");
    assertFails(RESTCodes.PlatformIntelligenceErrorCode.VLLM_CONFIG_GENERATION_FAILED, () -> vllm.generate(request));
    assertEquals("gpu_memory_utilization must be in (0.0, 1.0].", lastMessage());

    // A missing GPU is refused before any model call.
    request.setGpu(null);
    assertEquals("Missing GPU specification.", assertFails(
      RESTCodes.PlatformIntelligenceErrorCode.VLLM_CONFIG_GENERATION_FAILED, () -> vllm.generate(request)).getUsrMsg());
  }

  @Test
  public void withoutAKeyOrAReplyTheControllersFail() throws Exception {
    // DELETE clears the server's canned answer, so the call fails with the general metadata
    // failure message.
    control("reply", HttpRequest.newBuilder().DELETE());
    assertEquals("Metadata inference failed.", assertFails(RESTCodes.PlatformIntelligenceErrorCode
      .METADATA_INFERENCE_FAILED, () -> metadata.inferMetadata(preview(column("id", "int", "1")))).getUsrMsg());

    // With a blank key all four controllers fail with LLM_NOT_CONFIGURED, even when passed null,
    // so the key is checked before the request is read.
    Seed.setVariable(KEY, "");
    assertFails(RESTCodes.PlatformIntelligenceErrorCode.LLM_NOT_CONFIGURED,
      () -> metadata.inferMetadata(preview(column("id", "int", "1"))));
    assertFails(RESTCodes.PlatformIntelligenceErrorCode.LLM_NOT_CONFIGURED, () -> schedule.inferSchedule(null));
    assertFails(RESTCodes.PlatformIntelligenceErrorCode.LLM_NOT_CONFIGURED, () -> deployment.generate(null));
    assertFails(RESTCodes.PlatformIntelligenceErrorCode.LLM_NOT_CONFIGURED, () -> vllm.generate(null));
  }

  /**
   * Returns the exception so callers can check its messages; the failure text carries both user
   * and developer messages for diagnosis.
   */
  private static PlatformIntelligenceException assertFails(RESTCodes.PlatformIntelligenceErrorCode code,
    Executable call) {
    PlatformIntelligenceException e = assertThrows(PlatformIntelligenceException.class, call);
    assertEquals(code, e.getErrorCode(), e.getUsrMsg() + " " + e.getDevMsg());
    return e;
  }

  /**
   * Both features always get the new names customer_id and signup_time; the arguments set only the
   * original names and the single primary key entry.
   */
  private static String metadataReply(String firstColumn, String secondColumn, String primaryKey) {
    return new JSONObject().put("features", new JSONArray()
        .put(new JSONObject().put("originalName", firstColumn).put("newName", "customer_id").put("type", "bigint")
          .put("description", "The customer's id"))
        .put(new JSONObject().put("originalName", secondColumn).put("newName", "signup_time").put("type", "timestamp")
          .put("description", "When the customer signed up")))
      .put("suggestedPrimaryKey", new JSONArray().put(primaryKey)).put("suggestedEventTime", "signup_time")
      .put("suggestedDescription", "Customers who signed up").toString();
  }

  private static DataSourcePreviewDTO preview(DataSourcePreviewDTO.Column... columns) {
    DataSourcePreviewDTO preview = new DataSourcePreviewDTO();
    preview.setColumns(List.of(columns));
    return preview;
  }

  private static DataSourcePreviewDTO.Column column(String name, String type, String... values) {
    DataSourcePreviewDTO.Column column = new DataSourcePreviewDTO.Column();
    column.setName(name);
    column.setType(type);
    // Arrays.asList accepts null entries, which List.of would reject, so a column may hold null
    // values.
    column.setValues(Arrays.asList(values));
    return column;
  }

  private static IngestionScheduleRequestDTO.Column feature(String name, String type) {
    IngestionScheduleRequestDTO.Column column = new IngestionScheduleRequestDTO.Column();
    column.setName(name);
    column.setType(type);
    return column;
  }

  private static GpuSpecDTO gpu(String name, Integer count, Integer memoryGib) {
    GpuSpecDTO gpu = new GpuSpecDTO();
    gpu.setName(name);
    gpu.setCount(count);
    gpu.setMemoryGib(memoryGib);
    return gpu;
  }

  private static ModelFileDTO file(String name, Long size) {
    ModelFileDTO file = new ModelFileDTO();
    file.setName(name);
    file.setSizeBytes(size);
    return file;
  }

  /**
   * Reads a classpath resource as UTF-8; used to compare the system message with the controller's
   * instructions file.
   */
  private String resource(String name) throws Exception {
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * The PUT body becomes the content the server answers every later chat request with.
   */
  private static void reply(String text) throws Exception {
    control("reply", HttpRequest.newBuilder().PUT(HttpRequest.BodyPublishers.ofString(text)));
  }

  /**
   * Parses the body of the last chat request the server received, holding "model" and "messages".
   */
  private static JSONObject lastRequest() throws Exception {
    return new JSONObject(control("last-request", HttpRequest.newBuilder().GET()));
  }

  /** The last message the controller sent: on a rejected reply, the guardrail's instruction. */
  private static String lastMessage() throws Exception {
    JSONArray messages = lastRequest().getJSONArray("messages");
    return messages.getJSONObject(messages.length() - 1).getString("content");
  }

  /**
   * Sends the request to CONTROL plus the call name with a new client and returns the body as a
   * string, whatever the response status.
   */
  private static String control(String call, HttpRequest.Builder request) throws Exception {
    return HttpClient.newHttpClient().send(request.uri(URI.create(CONTROL + call)).build(),
      HttpResponse.BodyHandlers.ofString()).body();
  }
}
