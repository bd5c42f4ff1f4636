/*
 * Lists the two job languages a Spark operator job can have; getSparkJobType and toString both
 * return the mixed-case label, so "" + PYTHON yields "Python", not the constant name.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public enum SparkOperatorJobType {

  PYTHON("Python"),
  JAVA("Java");

  private final String sparkOperatorJobType;

  SparkOperatorJobType(String sparkOperatorJobType) {
    this.sparkOperatorJobType = sparkOperatorJobType;
  }

  public String getSparkJobType() {
    return sparkOperatorJobType;
  }

  @Override
  public String toString() {
    return sparkOperatorJobType;
  }


}
