package io.hops.hopsworks.common.kube.projectresource.kueue.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.fabric8.kubernetes.api.model.Condition;
import io.fabric8.kubernetes.api.model.Namespaced;
import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Singular;
import io.fabric8.kubernetes.model.annotation.Version;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Kueue Workload, the admission unit Kueue makes for a Job, RayJob or pod; owned by it through an
 * owner reference. Only its conditions are read.
 */
@Version("v1beta1")
@Group("kueue.x-k8s.io")
@Plural("workloads")
@Singular("workload")
public class Workload extends CustomResource<Workload.Spec, Workload.Status> implements Namespaced {
  /**
   * No spec fields are mapped; ignoreUnknown lets any Kueue spec deserialize without failing.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Spec {}

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Status {
    /**
     * The list starts empty, so a status whose JSON has no conditions field reads as an empty
     * list.
     */
    @Getter
    @Setter
    private List<Condition> conditions = new ArrayList<>();
  }
}
