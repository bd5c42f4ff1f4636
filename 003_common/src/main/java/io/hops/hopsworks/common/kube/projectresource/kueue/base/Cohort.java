/*
 * Maps the Kueue Cohort custom resource (group kueue.x-k8s.io, version v1alpha1) for the fabric8
 * client; it does not implement Namespaced, so it is cluster-scoped. Its spec names a parent
 * cohort, resource groups shaped like a ClusterQueue's with per-flavor quotas and limits, and a
 * fair-sharing weight. Its status reports per-flavor usage and the weighted share. Each nested
 * class ignores unknown properties, so extra status sections such as flavorsReservation in the
 * example are dropped when read.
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

import lombok.Getter;
import lombok.Setter;

/**
 * Update event: apiVersion: kueue.x-k8s.io/v1alpha1
 * kind: Cohort
 * metadata:
 *   name: alpha
 * spec:
 *   resourceGroups:
 *     - coveredResources: ["cpu", "memory"]
 *       flavors:
 *         - name: "default-flavor"
 *           resources:
 *             - name: "cpu"
 *               nominalQuota: 100
 *             - name: "memory"
 *               nominalQuota: "1000Gi"
 * status:
 *   flavorsReservation:
 *     - name: "default-flavor"
 *       resources:
 *       - name: "cpu"
 *         total: 5
 *       - name: "memory"
 *         total: 4Gi
 *   flavorsUsage:
 *     - name: "default-flavor"
 *       resources:
 *       - name: "cpu"
 *         total: 5
 *       - name: "memory"
 *         total: 4Gi
 *   fairSharing:
 *     weightedShare: 35.
 */
@Group("kueue.x-k8s.io")
@Version("v1alpha1")
@Plural("cohorts")
@Singular("cohort")
public class Cohort extends CustomResource<Cohort.Spec, Cohort.Status> {

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Spec {
    /**
     * Name of the parent cohort, which lets cohorts form a hierarchy; it stays null when the YAML
     * omits it.
     */
    @Getter
    @Setter
    private String parent;
    @Getter
    @Setter
    private List<ResourceGroupSpec> resourceGroups;
    @Getter
    @Setter
    private FairSharingSpec fairSharing;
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
   * The weight is kept as a String, unlike the Double weightedShare in the status, so the raw YAML
   * value passes through unparsed.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class FairSharingSpec {
    @Getter
    @Setter
    private String weight;
  }

  /**
   * Resource entry within a flavor, e.g. memory with nominalQuota 1000Gi; borrowingLimit and
   * lendingLimit stay null when they are not given.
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

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class FairSharingStatus {
    @Getter
    @Setter
    private Double weightedShare;
  }

  /**
   * Per-resource usage; total holds the amount in use, e.g. cpu 5 or memory 4Gi in the example
   * status.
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
