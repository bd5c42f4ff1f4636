/*
 * Dynamic allocation block of a SparkApplication spec, which Jackson writes straight from its
 * fields.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Dynamic executor allocation of a Spark application; the counts stay unset when it is disabled.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DynamicAllocation {

  /**
   * This is a primitive, so it is always written and is false when never set; NON_NULL drops only
   * the counts left null.
   */
  private boolean enabled;
  /**
   * Each count is boxed so that an unset one stays out of the JSON.
   */
  private Integer initialExecutors;
  private Integer minExecutors;
  private Integer maxExecutors;

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setInitialExecutors(Integer initialExecutors) {
    this.initialExecutors = initialExecutors;
  }

  public void setMinExecutors(Integer minExecutors) {
    this.minExecutors = minExecutors;
  }

  public void setMaxExecutors(Integer maxExecutors) {
    this.maxExecutors = maxExecutors;
  }
}
