/*
 * A generic Kubernetes resource whose spec and status fields bind to this package's typed spec and
 * status classes.
 */
package io.hops.hopsworks.kube.apps;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import lombok.Getter;
import lombok.Setter;

/**
 * A Knative Service (serving.knative.dev/v1) with its spec and status typed.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class KNativeServiceResource extends GenericKubernetesResource {
  private ServiceSpec spec;
  private ServiceStatus status;

  /**
   * Sets apiVersion and kind up front, so a newly built object needs only metadata and spec.
   */
  public KNativeServiceResource() {
    setApiVersion(Constants.API_VERSION);
    setKind(Constants.KIND);
  }
}
