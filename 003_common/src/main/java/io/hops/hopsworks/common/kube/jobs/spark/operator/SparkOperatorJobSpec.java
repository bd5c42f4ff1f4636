/*
 * Holds the spec of a SparkApplication custom resource, and Jackson serializes it straight from
 * its private fields, since it has no getters. The spec is filled through the nested Builder by
 * chaining with* calls and ending with build(). Fields never set stay null, and NON_NULL leaves
 * them out of the JSON. Unknown fields are ignored when a spec is read back.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import io.fabric8.kubernetes.api.model.Volume;

import java.util.List;
import java.util.Map;

/**
 * Spec of a SparkApplication, as the Spark operator reads it. Built through its Builder.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SparkOperatorJobSpec {

  /**
   * mode and type are free strings; nothing here checks them against fixed values.
   */
  private String mode;
  private String type;
  private String sparkVersion;
  private String mainClass;
  private String mainApplicationFile;
  private DriverSpec driver;
  private ExecutorSpec executor;
  private String image;
  private List<String> arguments;
  private String imagePullPolicy;
  private String pythonVersion;
  private List<Volume> volumes;
  private String hadoopConfigMap;
  private String sparkConfigMap;
  /**
   * Filled by withExtendedSparkConf and written under the key sparkConf.
   */
  private Map<String, String> sparkConf;
  private Dependencies deps;
  private MonitoringSpec monitoring;
  private DynamicAllocation dynamicAllocation;
  private BatchSchedulerOptionsSpec batchSchedulerOptions;

  public static class Builder {

    /**
     * The builder writes into this one instance, so build() hands out the same object each time.
     * with* calls made after build() still change the spec already returned.
     */
    private final SparkOperatorJobSpec spec = new SparkOperatorJobSpec();

    public Builder withMode(String mode) {
      spec.mode = mode;
      return this;
    }

    public Builder withType(String type) {
      spec.type = type;
      return this;
    }

    public Builder withSparkVersion(String sparkVersion) {
      spec.sparkVersion = sparkVersion;
      return this;
    }

    public Builder withMainClass(String mainClass) {
      spec.mainClass = mainClass;
      return this;
    }

    public Builder withMainApplicationFile(String mainApplicationFile) {
      spec.mainApplicationFile = mainApplicationFile;
      return this;
    }

    public Builder withDriver(DriverSpec driver) {
      spec.driver = driver;
      return this;
    }

    public Builder withExecutor(ExecutorSpec executor) {
      spec.executor = executor;
      return this;
    }

    public Builder withImage(String image) {
      spec.image = image;
      return this;
    }

    /**
     * Lists and maps are stored as given, not copied, so later changes to the caller's list show
     * up in the spec.
     */
    public Builder withArguments(List<String> arguments) {
      spec.arguments = arguments;
      return this;
    }

    public Builder withImagePullPolicy(String imagePullPolicy) {
      spec.imagePullPolicy = imagePullPolicy;
      return this;
    }

    public Builder withPythonVersion(String pythonVersion) {
      spec.pythonVersion = pythonVersion;
      return this;
    }

    public Builder withVolumes(List<Volume> volumes) {
      spec.volumes = volumes;
      return this;
    }

    public Builder withHadoopConfigMap(String hadoopConfigMap) {
      spec.hadoopConfigMap = hadoopConfigMap;
      return this;
    }

    public Builder withSparkConfigMap(String sparkConfigMap) {
      spec.sparkConfigMap = sparkConfigMap;
      return this;
    }

    public Builder withExtendedSparkConf(Map<String, String> sparkConf) {
      spec.sparkConf = sparkConf;
      return this;
    }

    public Builder withDeps(Dependencies deps) {
      spec.deps = deps;
      return this;
    }

    public Builder withMonitoringSpec(MonitoringSpec monitoring) {
      spec.monitoring = monitoring;
      return this;
    }

    public Builder withDynamicAllocation(DynamicAllocation dynamicAllocation) {
      spec.dynamicAllocation = dynamicAllocation;
      return this;
    }

    public Builder withBatchSchedulerOptions(BatchSchedulerOptionsSpec batchSchedulerOptions) {
      spec.batchSchedulerOptions = batchSchedulerOptions;
      return this;
    }

    /**
     * No field is required or checked here; an unset mainApplicationFile or image is simply left
     * out of the JSON.
     */
    public SparkOperatorJobSpec build() {
      return spec;
    }
  }
}
