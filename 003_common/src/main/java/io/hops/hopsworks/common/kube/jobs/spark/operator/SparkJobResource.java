/*
 * Typed form of a Spark operator SparkApplication custom resource, built on fabric8's
 * GenericKubernetesResource with a spec and a status field added. The fabric8 annotations read the
 * public constants below. That way group sparkoperator.k8s.io, version v1beta2, plural
 * sparkapplications and kind SparkApplication are defined in one place and are public for other
 * code to use.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Kind;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Version;

@Version(SparkJobResource.VERSION)
@Group(SparkJobResource.GROUP)
@Plural(SparkJobResource.PLURAL)
@Kind(SparkJobResource.KIND)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SparkJobResource extends GenericKubernetesResource {

  public static final String GROUP = "sparkoperator.k8s.io";
  public static final String VERSION = "v1beta2";
  public static final String PLURAL = "sparkapplications";
  public static final String KIND = "SparkApplication";

  /**
   * Left null until set; with NON_NULL, an unset spec or status is omitted when written.
   */
  private SparkOperatorJobSpec spec;
  private SparkApplicationStatus status;

  public SparkOperatorJobSpec getSpec() {
    return spec;
  }

  public void setSpec(SparkOperatorJobSpec spec) {
    this.spec = spec;
  }

  public SparkApplicationStatus getStatus() {
    return status;
  }

  public void setStatus(SparkApplicationStatus status) {
    this.status = status;
  }
}
