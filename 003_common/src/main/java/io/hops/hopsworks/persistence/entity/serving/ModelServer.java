package io.hops.hopsworks.persistence.entity.serving;

/**
 * The server that answers a deployment's requests: a Python predictor, TensorFlow Serving, or vLLM
 * (for LLMs).
 */
public enum ModelServer {
  /**
   * Stored by name in serving.model_server, so renaming a constant breaks existing rows.
   */
  PYTHON,
  TENSORFLOW_SERVING,
  VLLM
}
