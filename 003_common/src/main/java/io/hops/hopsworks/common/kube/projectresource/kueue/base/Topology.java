/*
 * Maps the cluster-scoped Kueue Topology resource (kueue.x-k8s.io v1alpha1) for fabric8. Its spec
 * lists levels, each given by a node label. Its status lists levels again and pairs each node
 * label with a list of string values.
 */
package io.hops.hopsworks.common.kube.projectresource.kueue.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Singular;
import io.fabric8.kubernetes.model.annotation.Version;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Group("kueue.x-k8s.io")
@Version("v1alpha1")
@Plural("topologies")
@Singular("topology")
public class Topology extends CustomResource<Topology.Spec, Topology.Status> {

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Spec {
    @Getter
    @Setter
    private List<LevelSpec> levels;
  }

  /**
   * One level of the spec, given only by its node label key.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class LevelSpec {
    @Getter
    @Setter
    private String nodeLabel;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Status {
    @Getter
    @Setter
    private List<LevelStatus> levels;
  }

  /**
   * Status view of a level: the same node label key plus the label values reported for it.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class LevelStatus {
    @Getter
    @Setter
    private String nodeLabel;
    @Getter
    @Setter
    private List<String> values;
  }
}
