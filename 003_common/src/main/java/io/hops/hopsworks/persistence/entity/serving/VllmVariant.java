package io.hops.hopsworks.persistence.entity.serving;

/**
 * The builds of the vLLM runtime image a deployment can run on.
 */
public enum VllmVariant {
  /**
   * One constant per runtime image build, named after the GPU software stack it targets.
   */
  CUDA,
  ROCM
}
