package io.hops.hopsworks.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/*
 * SparkOperatorJobType is the mode that the job is run in, either Java or Python.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public enum SparkOperatorJobType {
  /**
   * getSparkJobType and toString both return the mixed-case label ("Python", "Java"), not the
   * constant name.
   */
  PYTHON("Python"),
  JAVA("Java");
  
  private final String sparkOperatorJobType;
  
  SparkOperatorJobType(String sparkOperatorJobType) { this.sparkOperatorJobType = sparkOperatorJobType; }
  
  public String getSparkJobType() { return sparkOperatorJobType; }
  
  @Override
  public String toString() { return sparkOperatorJobType; }
}
