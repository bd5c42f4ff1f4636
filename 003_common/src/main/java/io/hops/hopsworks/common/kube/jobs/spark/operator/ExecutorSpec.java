/*
 * Executor part of a SparkApplication spec: the shared pod settings inherited from SparkPodSpec,
 * plus init containers that run before each executor's main container. Jackson writes the
 * inherited fields and this list, leaves out nulls, and ignores unknown fields on read.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import io.fabric8.kubernetes.api.model.Container;

import java.util.List;

/**
 * Executor pod settings. Fields shared with the driver come from SparkPodSpec.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ExecutorSpec extends SparkPodSpec {

  private List<Container> initContainers;

  public void setInitContainers(List<Container> initContainers) {
    this.initContainers = initContainers;
  }
}
