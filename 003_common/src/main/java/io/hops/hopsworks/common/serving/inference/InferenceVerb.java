package io.hops.hopsworks.common.serving.inference;

/**
 * The verbs of an inference request.
 */
public enum InferenceVerb {
  PREDICT,
  CLASSIFY,
  REGRESS,
  TEST
}
