/*
 * Checks a model's JSON deployment proposal before it is accepted. validate strips an optional
 * markdown fence, parses the text into a JsonObject, then checks fields in a fixed order: name,
 * server and framework, apiProtocol, predictorResources, scaling metric, configFile. The first
 * failed check returns a reprompt carrying a message plus corrective feedback, so one problem is
 * reported per round; success is returned only when every check passes. The helpers share no
 * state, and the pattern and allowed-value sets are immutable constants.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.deployment;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.guardrail.OutputGuardrail;
import dev.langchain4j.guardrail.OutputGuardrailResult;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validates the LLM's deployment proposal. Catches common LLM mistakes:
 * <ul>
 *   <li>invalid name (uppercase, illegal chars, too long),</li>
 *   <li>GPU shape (mis-aligned across requests/limits),</li>
 *   <li>memory requests > limits,</li>
 *   <li>disallowed modelServer/modelFramework combos,</li>
 *   <li>zero or negative resource fields.</li>
 * </ul>
 *
 * <p>When a violation is found the guardrail returns a {@code reprompt(message, feedback)} so the
 * LLM is asked again with the validator's feedback.
 */
public class DeploymentGuardrail implements OutputGuardrail {

  // DNS-1123 subdomain name.
  private static final Pattern SERVING_NAME_PATTERN =
      Pattern.compile("[a-z0-9]([-a-z0-9]*[a-z0-9])?(\\.[a-z0-9]([-a-z0-9]*[a-z0-9])?)*");

  // Accepted values for the enum-like fields.
  private static final Set<String> ALLOWED_MODEL_SERVERS =
      Set.of("VLLM", "TENSORFLOW_SERVING", "PYTHON");
  private static final Set<String> ALLOWED_FRAMEWORKS =
      Set.of("LLM", "TENSORFLOW", "SKLEARN", "TORCH", "PYTHON");
  private static final Set<String> ALLOWED_API_PROTOCOLS =
      Set.of("REST", "GRPC");
  private static final Set<String> ALLOWED_SCALE_METRICS =
      Set.of("CONCURRENCY", "RPS");

  @Override
  public OutputGuardrailResult validate(AiMessage responseFromLLM) {
    String text = stripFences(responseFromLLM.text().trim());
    if (text.isEmpty()) {
      return reprompt("Response is empty.",
          "Return only the JSON object — no fences, no commentary.");
    }

    JsonObject obj;
    // readObject also fails when the top-level value is an array or a scalar, and the broad catch
    // turns every such failure into the same reprompt.
    try (JsonReader reader = Json.createReader(new StringReader(text))) {
      obj = reader.readObject();
    } catch (Exception e) {
      return reprompt("Response is not valid JSON.",
          "Return only the JSON object. No markdown fences, no surrounding prose.");
    }

    // ── Identity ──
    String name = obj.getString("name", "");
    // getString with a default yields an empty string both when name is absent and when it is not
    // a JSON string, so both land in the isEmpty branch. The pattern puts no bound on length,
    // hence the separate 63-character cap; "my-model.v2" passes, "My_Model" fails.
    if (name.isEmpty() || name.length() > 63 || !SERVING_NAME_PATTERN.matcher(name).matches()) {
      return reprompt("name '" + name + "' is not a valid DNS-1123 name.",
          "name must match ^[a-z0-9]([-a-z0-9]*[a-z0-9])?(\\.[a-z0-9]([-a-z0-9]*[a-z0-9])?)*$, "
              + "lowercase, ≤ 63 chars.");
    }

    // ── Server / framework ──
    String modelServer = obj.getString("modelServer", "");
    // Matching is exact and case-sensitive, so "vllm" is rejected, as is a missing field.
    if (!ALLOWED_MODEL_SERVERS.contains(modelServer)) {
      return reprompt("modelServer '" + modelServer + "' is not allowed.",
          "modelServer must be one of: " + String.join(", ", ALLOWED_MODEL_SERVERS) + ".");
    }
    String modelFramework = obj.getString("modelFramework", "");
    if (!ALLOWED_FRAMEWORKS.contains(modelFramework)) {
      return reprompt("modelFramework '" + modelFramework + "' is not allowed.",
          "modelFramework must be one of: " + String.join(", ", ALLOWED_FRAMEWORKS) + ".");
    }
    // Cross-field validity.
    if ("LLM".equals(modelFramework) && !"VLLM".equals(modelServer)) {
      return reprompt("LLM models must use VLLM as the model server.",
          "When modelFramework is LLM, modelServer must be VLLM.");
    }
    // Only LLM and TENSORFLOW are tied to particular servers; SKLEARN, TORCH and PYTHON pass with
    // any allowed server.
    if ("TENSORFLOW".equals(modelFramework)
        && !"TENSORFLOW_SERVING".equals(modelServer)
        && !"PYTHON".equals(modelServer)) {
      return reprompt("TENSORFLOW must use TENSORFLOW_SERVING (or PYTHON for custom predictors).",
          "Pick TENSORFLOW_SERVING for the standard TF server, PYTHON only when a custom "
              + "predictor.py is in play.");
    }

    // ── apiProtocol ──
    String apiProtocol = obj.getString("apiProtocol", "REST");
    // A missing apiProtocol defaults to REST and passes; only an explicit unknown value is
    // rejected.
    if (!ALLOWED_API_PROTOCOLS.contains(apiProtocol)) {
      return reprompt("apiProtocol '" + apiProtocol + "' is not allowed.",
          "apiProtocol must be REST or GRPC.");
    }

    // ── predictorResources ──
    if (!obj.containsKey("predictorResources")
        || obj.get("predictorResources").getValueType() != JsonValue.ValueType.OBJECT) {
      return reprompt("predictorResources missing or not an object.",
          "Always include predictorResources with `requests` and `limits` sub-objects.");
    }
    JsonObject resources = obj.getJsonObject("predictorResources");
    // requests is checked before limits, and each call returns null when valid, so a non-null
    // result is the first error found.
    OutputGuardrailResult r = validateResource(resources, "requests");
    if (r != null) return r;
    r = validateResource(resources, "limits");
    if (r != null) return r;

    // GPU requests and limits must be the same whole number.
    JsonObject reqs = resources.getJsonObject("requests");
    JsonObject lims = resources.getJsonObject("limits");
    // Both sub-objects exist here because validateResource passed for each. A missing gpus counts
    // as 0, so requests.gpus 1 with no limits.gpus gives 1 != 0 and a reprompt.
    int reqGpus = reqs.getInt("gpus", 0);
    int limGpus = lims.getInt("gpus", 0);
    if (reqGpus != limGpus) {
      return reprompt("requests.gpus (" + reqGpus + ") != limits.gpus (" + limGpus + ").",
          "GPU requests and limits must be the same integer (Kubernetes does not "
              + "allow fractional or burst GPU scheduling).");
    }

    // validateResource already confirmed both memory values are numbers, so getJsonNumber does not
    // throw; requests 4096 with limits 2048 triggers the reprompt.
    if (reqs.getJsonNumber("memory").intValue() > lims.getJsonNumber("memory").intValue()) {
      return reprompt("requests.memory > limits.memory.",
          "requests.memory must be ≤ limits.memory.");
    }

    // ── predictorScalingConfig ──
    if (obj.containsKey("predictorScalingConfig")
        && obj.get("predictorScalingConfig").getValueType() == JsonValue.ValueType.OBJECT) {
      // The scaling block is optional: if absent or not an object nothing in it is checked, and a
      // missing scaleMetric defaults to CONCURRENCY.
      JsonObject s = obj.getJsonObject("predictorScalingConfig");
      String scaleMetric = s.getString("scaleMetric", "CONCURRENCY");
      if (!ALLOWED_SCALE_METRICS.contains(scaleMetric)) {
        return reprompt("scaleMetric '" + scaleMetric + "' is not allowed.",
            "scaleMetric must be CONCURRENCY or RPS.");
      }
    }

    // ── configFile (VLLM only) ── just shape check
    if ("VLLM".equals(modelServer)
        && obj.containsKey("configFile")
        && !obj.isNull("configFile")
        && obj.get("configFile").getValueType() != JsonValue.ValueType.STRING) {
      // configFile is type-checked only for VLLM; there an absent key or JSON null is accepted.
      return reprompt("configFile must be a string or null.",
          "configFile, when present, must be the HopsFS path string of the vllmconfig.yaml.");
    }

    return success();
  }

  /**
   * Returns null when predictorResources.<key> is valid, otherwise a reprompt naming the key, such
   * as "limits.cores must be > 0.".
   */
  private OutputGuardrailResult validateResource(JsonObject resources, String key) {
    if (!resources.containsKey(key)
        || resources.get(key).getValueType() != JsonValue.ValueType.OBJECT) {
      return reprompt("predictorResources." + key + " missing or not an object.",
          "predictorResources." + key + " must be an object with cores, memory, gpus.");
    }
    JsonObject res = resources.getJsonObject(key);
    // The instanceof test rejects both a missing key, where get returns null, and a non-numeric
    // value; gpus is not required.
    if (!(res.get("cores") instanceof JsonNumber) || !(res.get("memory") instanceof JsonNumber)) {
      return reprompt("predictorResources." + key + " cores or memory missing or not a number.",
          "predictorResources." + key + " must be an object with cores, memory, gpus.");
    }
    // Enforce the numeric bounds of each resource field.
    double cores = res.getJsonNumber("cores").doubleValue();
    if (cores <= 0) {
      return reprompt(key + ".cores must be > 0.", "cores must be a positive number.");
    }
    // intValue drops any fraction, so memory 0.5 becomes 0 and is rejected.
    int memory = res.getJsonNumber("memory").intValue();
    if (memory <= 0) {
      return reprompt(key + ".memory must be > 0.", "memory must be a positive integer (MB).");
    }
    // getInt returns the default 0 when gpus is absent or not a number, so only an explicit
    // negative integer fails.
    int gpus = res.getInt("gpus", 0);
    if (gpus < 0) {
      return reprompt(key + ".gpus must be ≥ 0.", "gpus must be a non-negative integer.");
    }
    return null;
  }

  // Removes a surrounding markdown code fence, if present.
  private static String stripFences(String text) {
    // For "```json\n{...}\n```" the tag line and closing fence are removed, leaving "{...}".
    // Without a closing fence, lastIndexOf finds the opening one at 0, the check fails and the
    // text is returned unchanged.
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
