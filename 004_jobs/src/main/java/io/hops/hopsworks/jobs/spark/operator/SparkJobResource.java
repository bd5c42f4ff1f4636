/*
 * Typed SparkApplication custom resource for the Spark operator, bound by the fabric8 annotations
 * to its group, version and plural, with Jackson reading spec and status from the resource JSON,
 * ignoring unknown fields and leaving out null ones.
 */
package io.hops.hopsworks.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Version;

@Version("v1beta2")
@Group("sparkoperator.k8s.io")
@Plural("sparkapplications")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SparkJobResource extends GenericKubernetesResource {
  /**
   * String copies of the annotation values for use at runtime; keep them equal to the annotations
   * above.
   */
  public static final String GROUP = "sparkoperator.k8s.io";
  public static final String VERSION = "v1beta2";
  public static final String PLURAL = "sparkapplications";
  
  /**
   * Desired application settings and the operator-reported state, both null until set or read from
   * the cluster.
   */
  private SparkOperatorJobSpec spec;
  private SparkApplicationStatus status;
  
  public SparkOperatorJobSpec getSpec() { return spec; }
  
  public void setSpec(SparkOperatorJobSpec spec) { this.spec = spec; }
  
  public SparkApplicationStatus getStatus() { return status; }
  
  public void setStatus(SparkApplicationStatus status) { this.status = status; }
}
