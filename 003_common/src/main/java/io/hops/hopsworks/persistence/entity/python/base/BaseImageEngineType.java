package io.hops.hopsworks.persistence.entity.python.base;

/**
 * The engine a base image runs its workloads with: plain Python in one container, Spark, or Ray.
 */
public enum BaseImageEngineType {
  /**
   * PYTHON is the single-container case. Spark and Ray distribute their work.
   */
  PYTHON,
  SPARK,
  RAY
}
