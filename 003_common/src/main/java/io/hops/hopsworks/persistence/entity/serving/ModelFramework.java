package io.hops.hopsworks.persistence.entity.serving;

/**
 * The framework the deployed model was built with.
 */
public enum ModelFramework {
  /**
   * Stored by name in serving.model_framework (32 characters), so constants must not be renamed.
   */
  TENSORFLOW,
  TORCH,
  SKLEARN,
  PYTHON,
  LLM
}
