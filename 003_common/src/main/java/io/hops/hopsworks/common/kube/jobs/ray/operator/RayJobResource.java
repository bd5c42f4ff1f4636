/*
 * Typed wrapper for a RayJob custom resource handled through the fabric8 client, built the same
 * way as RayClusterResource. Its annotations take group, version, plural and kind from
 * RayOperatorConstants, and its typed fields pair a RayJobSpec with a RayApplicationStatus.
 * Because the job spec can embed a whole RayClusterSpec, one RayJob can describe both the job and
 * the cluster it runs on.
 */
package io.hops.hopsworks.common.kube.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Kind;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Version;

import static io.hops.hopsworks.common.kube.jobs.ray.operator.RayOperatorConstants.RAY_JOB_CRD_GROUP;
import static io.hops.hopsworks.common.kube.jobs.ray.operator.RayOperatorConstants.RAY_JOB_CRD_KIND;
import static io.hops.hopsworks.common.kube.jobs.ray.operator.RayOperatorConstants.RAY_JOB_CRD_PLURAL;
import static io.hops.hopsworks.common.kube.jobs.ray.operator.RayOperatorConstants.RAY_JOB_CRD_VERSION;

@Version(RAY_JOB_CRD_VERSION)
@Group(RAY_JOB_CRD_GROUP)
@Plural(RAY_JOB_CRD_PLURAL)
@Kind(RAY_JOB_CRD_KIND)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RayJobResource extends GenericKubernetesResource {
  /**
   * The annotation values, exposed again as constants readable straight from this class.
   */
  public static final String GROUP = RAY_JOB_CRD_GROUP;
  public static final String VERSION = RAY_JOB_CRD_VERSION;
  public static final String PLURAL = RAY_JOB_CRD_PLURAL;
  public static final String KIND = RAY_JOB_CRD_KIND;

  private RayJobSpec spec;
  /**
   * The status type here is the job-level RayApplicationStatus, not RayClusterStatus.
   */
  private RayApplicationStatus status;

  public RayJobSpec getSpec() {
    return spec;
  }

  public void setSpec(RayJobSpec spec) {
    this.spec = spec;
  }

  public RayApplicationStatus getStatus() {
    return status;
  }

  public void setStatus(RayApplicationStatus status) {
    this.status = status;
  }
}
