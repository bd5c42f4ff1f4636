/*
 * Maps the cluster-scoped Kueue ResourceFlavor resource (kueue.x-k8s.io v1beta1) for fabric8. Only
 * the topology name is read from its spec, and its status carries no fields.
 */
package io.hops.hopsworks.common.kube.projectresource.kueue.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Singular;
import io.fabric8.kubernetes.model.annotation.Version;

import lombok.Getter;
import lombok.Setter;

@Group("kueue.x-k8s.io")
@Version("v1beta1")
@Plural("resourceflavors")
@Singular("resourceflavor")
public class ResourceFlavor extends CustomResource<ResourceFlavor.Spec, ResourceFlavor.Status> {
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Spec {
    /**
     * Name of a Topology resource this flavor refers to; it stays null when the flavor has none.
     */
    @Getter
    @Setter
    private String topologyName;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Status {}
}
