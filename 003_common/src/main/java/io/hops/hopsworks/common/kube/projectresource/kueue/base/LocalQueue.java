/*
 * Maps the Kueue LocalQueue resource (kueue.x-k8s.io v1beta1) for fabric8; implementing Namespaced
 * makes the client address it within a namespace.
 */
package io.hops.hopsworks.common.kube.projectresource.kueue.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.fabric8.kubernetes.api.model.Namespaced;
import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Singular;
import io.fabric8.kubernetes.model.annotation.Version;

import lombok.Getter;
import lombok.Setter;

@Version("v1beta1")
@Group("kueue.x-k8s.io")
@Plural("localqueues")
@Singular("localqueue")
public class LocalQueue extends CustomResource<LocalQueue.Spec, LocalQueue.Status> implements Namespaced {
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Spec {
    /**
     * Name of the ClusterQueue this local queue submits to; the field is public and is also
     * exposed through Lombok accessors.
     */
    @Setter
    @Getter
    public String clusterQueue;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Status {}
}
