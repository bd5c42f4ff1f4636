/*
 * Typed wrapper for a RayCluster custom resource handled through the fabric8 Kubernetes client.
 * The class annotations give fabric8 the API group, version, plural and kind, taken from
 * RayOperatorConstants. On top of the generic metadata from GenericKubernetesResource, the class
 * adds typed spec and status fields.
 */
package io.hops.hopsworks.common.kube.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Kind;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Version;

import static io.hops.hopsworks.common.kube.jobs.ray.operator.RayOperatorConstants.RAY_CLUSTER_CRD_GROUP;
import static io.hops.hopsworks.common.kube.jobs.ray.operator.RayOperatorConstants.RAY_CLUSTER_CRD_KIND;
import static io.hops.hopsworks.common.kube.jobs.ray.operator.RayOperatorConstants.RAY_CLUSTER_CRD_PLURAL;
import static io.hops.hopsworks.common.kube.jobs.ray.operator.RayOperatorConstants.RAY_CLUSTER_CRD_VERSION;

@Version(RAY_CLUSTER_CRD_VERSION)
@Group(RAY_CLUSTER_CRD_GROUP)
@Plural(RAY_CLUSTER_CRD_PLURAL)
@Kind(RAY_CLUSTER_CRD_KIND)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RayClusterResource extends GenericKubernetesResource {
  /**
   * Public copies of the four annotation values, so code can read them from this class without
   * importing RayOperatorConstants.
   */
  public static final String GROUP = RAY_CLUSTER_CRD_GROUP;
  public static final String VERSION = RAY_CLUSTER_CRD_VERSION;
  public static final String PLURAL = RAY_CLUSTER_CRD_PLURAL;
  public static final String KIND = RAY_CLUSTER_CRD_KIND;

  /**
   * spec is the desired cluster layout as a RayClusterSpec. status holds the reported cluster
   * state as a RayClusterStatus, and null parts of either are omitted on output.
   */
  private RayClusterSpec spec;
  private RayClusterStatus status;

  public RayClusterSpec getSpec() {
    return spec;
  }

  public void setSpec(RayClusterSpec spec) {
    this.spec = spec;
  }

  public RayClusterStatus getStatus() {
    return status;
  }

  public void setStatus(RayClusterStatus status) {
    this.status = status;
  }
}
