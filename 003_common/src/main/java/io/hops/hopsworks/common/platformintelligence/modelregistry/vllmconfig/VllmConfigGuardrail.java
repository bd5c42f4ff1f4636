/*
 * Validates each reply of the vLLM config service before it is accepted. The reply is stripped of
 * fences, parsed as YAML and checked in a fixed order, so the first violation found decides the
 * message. Each violation returns a reprompt carrying the problem and a corrective instruction.
 * Success leaves the reply text as the model wrote it.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.guardrail.OutputGuardrail;
import dev.langchain4j.guardrail.OutputGuardrailResult;

import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Output guardrail that validates the LLM-generated vLLM configuration YAML:
 * <ul>
 *   <li>Output is valid YAML and the root is a mapping.</li>
 *   <li>Only the whitelisted keys are present (dtype, max_model_len,
 *       gpu_memory_utilization, tensor_parallel_size).</li>
 *   <li>Known keys have sane value ranges (positive ints, 0 &lt; util &le; 1,
 *       known dtype).</li>
 * </ul>
 * On failure, re-prompts the model with the specific violation.
 */
public class VllmConfigGuardrail implements OutputGuardrail {

  /**
   * Set.of has no defined iteration order, so the key list in a reprompt message may appear in any
   * order.
   */
  private static final Set<String> ALLOWED_KEYS = Set.of(
      "dtype",
      "max_model_len",
      "gpu_memory_utilization",
      "tensor_parallel_size"
  );

  private static final Set<String> ALLOWED_DTYPES = Set.of(
      "auto", "float16", "bfloat16", "float32"
  );

  @Override
  public OutputGuardrailResult validate(AiMessage responseFromLLM) {
    // Uses the same fence rule as the controller, so the text validated here is the text the
    // controller returns.
    String text = stripFences(responseFromLLM.text().trim());
    if (text.isEmpty()) {
      return reprompt("Response is empty.",
          "Return only the YAML body — no fences, no commentary.");
    }

    Object parsed;
    try {
      // SafeConstructor builds only standard YAML types such as maps, lists, strings and numbers.
      // A document like "~" loads as null and then fails the mapping check below.
      parsed = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
    } catch (Exception e) {
      return reprompt("Response is not valid YAML.",
          "Return only the YAML body. No markdown fences, no surrounding prose.");
    }
    if (!(parsed instanceof Map)) {
      return reprompt("YAML root is not a mapping.",
          "The YAML must be a flat top-level mapping of vLLM config keys.");
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> map = (Map<String, Object>) parsed;

    for (String key : map.keySet()) {
      if (!ALLOWED_KEYS.contains(key)) {
        return reprompt(
            "Unexpected key '" + key + "' in YAML.",
            "Only these keys are allowed: " + String.join(", ", ALLOWED_KEYS) + "."
        );
      }
    }

    Object dtype = map.get("dtype");
    // Non-string values are compared by their text, so a numeric dtype like 16 becomes "16" and is
    // rejected.
    if (dtype != null && !ALLOWED_DTYPES.contains(String.valueOf(dtype))) {
      return reprompt(
          "dtype '" + dtype + "' is not allowed.",
          "dtype must be one of: " + String.join(", ", ALLOWED_DTYPES) + "."
      );
    }

    Object maxLen = map.get("max_model_len");
    // longValue truncates, so a value of 0.5 counts as 0 and is rejected as not positive.
    if (maxLen != null && (!(maxLen instanceof Number) || ((Number) maxLen).longValue() <= 0)) {
      return reprompt("max_model_len must be a positive integer.",
          "max_model_len must be a positive integer.");
    }

    Object util = map.get("gpu_memory_utilization");
    if (util != null) {
      if (!(util instanceof Number)) {
        return reprompt("gpu_memory_utilization must be a number.",
            "gpu_memory_utilization must be a number in (0.0, 1.0].");
      }
      double u = ((Number) util).doubleValue();
      // The range is open at zero and closed at one: 0.9 and 1.0 pass, while 0 and 1.5 are
      // rejected.
      if (u <= 0.0 || u > 1.0) {
        return reprompt("gpu_memory_utilization out of range.",
            "gpu_memory_utilization must be in (0.0, 1.0].");
      }
    }

    Object tp = map.get("tensor_parallel_size");
    // The positivity test truncates the same way as the max_model_len check.
    if (tp != null && (!(tp instanceof Number) || ((Number) tp).longValue() <= 0)) {
      return reprompt("tensor_parallel_size must be a positive integer.",
          "tensor_parallel_size must be a positive integer.");
    }

    // Absent keys are never required; an empty mapping such as "{}" passes every check.
    return success();
  }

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
