/*
 * Maps the Kueue ClusterQueue custom resource (group kueue.x-k8s.io, version v1beta1) for the
 * fabric8 client, which derives the API path from the class annotations. Spec holds the namespace
 * selector, the cohort name and the resource groups. Each group lists flavors whose resources
 * carry nominal quota, borrowing limit and lending limit as Quantity values. Status holds
 * per-flavor usage, the fair-sharing weighted share and the pending workload count. The class does
 * not implement Namespaced, so fabric8 treats the resource as cluster-scoped.
 */
package io.hops.hopsworks.common.kube.projectresource.kueue.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.client.CustomResource;
import io.fabric8.kubernetes.model.annotation.Group;
import io.fabric8.kubernetes.model.annotation.Plural;
import io.fabric8.kubernetes.model.annotation.Singular;
import io.fabric8.kubernetes.model.annotation.Version;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Group("kueue.x-k8s.io")
@Version("v1beta1")
@Plural("clusterqueues")
@Singular("clusterqueue")
public class ClusterQueue extends CustomResource<ClusterQueue.Spec, ClusterQueue.Status> {

  /**
   * Definition of a ClusterQueue
   * spec:
   *   namespaceSelector: {}       // match all.
   *   cohort: "shared-pool"
   *   resourceGroups:
   *     - coveredResources: ["cpu", "memory"]
   *       flavors:
   *         - name: "default-flavor"
   *           resources:
   *             - name: "cpu"
   *               nominalQuota: 8
   *               borrowingLimit: 2
   *             - name: "memory"
   *               nominalQuota: 32Gi
   *               borrowingLimit: 8Gi
   * status:
   *   flavorsUsage:
   *      - name: default-flavor
   *        resources:
   *          - name: memory
   *            nominal: 16Gi
   *            borrowed: 0
   *            total: 1Gi
   *          - name: pods
   *            nominal: 5
   *            borrowed: 0
   *            total: 1
   *          - name: cpu
   *            nominal: 5
   *            borrowed: 0
   *            total: 1
   *   fairSharing:
   *     weightedShare: 35
   */

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Spec {
    /**
     * Kept as a raw map so any label selector shape deserializes without a dedicated type,
     * including the empty selector shown in the example.
     */
    @Getter
    @Setter
    private Map<String, Object> namespaceSelector;
    @Getter
    @Setter
    private String cohort;
    @Getter
    @Setter
    private List<ResourceGroupSpec> resourceGroups;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ResourceGroupSpec {
    @Getter
    @Setter
    private List<String> coveredResources;
    @Getter
    @Setter
    private List<FlavorSpec> flavors;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class FlavorSpec {
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private List<ResourceGroup> resources;
  }

  /**
   * One named resource within a flavor, such as cpu with nominalQuota 8 and borrowingLimit 2; a
   * limit left out of the YAML stays null.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ResourceGroup {
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private Quantity nominalQuota;
    @Getter
    @Setter
    private Quantity borrowingLimit;
    @Getter
    @Setter
    private Quantity lendingLimit;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Status {
    @Getter
    @Setter
    private List<FlavorResourceStatus> flavorsUsage;
    @Getter
    @Setter
    private FairSharingStatus fairSharing;
    @Getter
    @Setter
    private Integer pendingWorkloads;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class FlavorResourceStatus {
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private List<ResourceUsage> resources;
  }

  /**
   * weightedShare arrives as a number such as 35 and is read into a Double, which stays null when
   * the status has no fairSharing section.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class FairSharingStatus {
    @Getter
    @Setter
    private Double weightedShare;
  }

  /**
   * Usage of one resource in a flavor; total is the amount in use, e.g. 1Gi of memory. The nominal
   * entry in the example status has no field here, so it is skipped on read because unknown
   * properties are ignored.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ResourceUsage {
    @Getter
    @Setter
    private Quantity borrowed;
    @Getter
    @Setter
    private String  name;
    @Getter
    @Setter
    private Quantity total;
  }
}
