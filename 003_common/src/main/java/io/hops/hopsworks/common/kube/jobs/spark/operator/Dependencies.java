/*
 * Lists of files, jars and Python files for a SparkApplication spec. Jackson writes the private
 * fields directly, since there are no getters, and leaves out any list still null.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Files, jars and Python files the operator hands to the application.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Dependencies {

  private List<String> files;
  private List<String> jars;
  private List<String> pyFiles;

  public void setFiles(List<String> files) {
    this.files = files;
  }

  public void setJars(List<String> jars) {
    this.jars = jars;
  }

  public void setPyFiles(List<String> pyFiles) {
    this.pyFiles = pyFiles;
  }
}
