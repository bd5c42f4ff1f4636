/*
 * Reads Kueue queue objects through the Kubernetes client service and turns them into per-project
 * views: which local/cluster queue pairs a project may use, with their topology node labels, and
 * how much CPU, memory, GPU and pod capacity each queue has, uses and could borrow. Utilization
 * starts from the project's local queues and resolves each one's cluster queue. It groups all
 * cohorts into trees under their parentless roots and gathers the cluster queues whose cohort sits
 * in the same tree. Borrowable capacity is summed from cohort quotas and the spare quota of the
 * other queues in that tree, while a fair-sharing weight is multiplied up the cohort's parent
 * chain. All amounts go through one Quantity-to-BigDecimal conversion, and the two project-level
 * queries wrap any failure in a KubeException.
 */
package io.hops.hopsworks.kube.kube.kueue;

import com.google.common.annotations.VisibleForTesting;

import io.fabric8.kubernetes.api.model.Quantity;
import io.hops.hopsworks.common.kube.projectresource.kueue.KueueProjectQueuesBase;
import io.hops.hopsworks.common.kube.projectresource.kueue.KueueQueueUtilization;
import io.hops.hopsworks.common.kube.projectresource.kueue.KueueQueueWeight;
import io.hops.hopsworks.common.kube.projectresource.kueue.KueueResourceUtilization;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.ClusterQueue;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.Cohort;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.LocalQueue;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.ResourceFlavor;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.Topology;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.persistence.entity.kube.dto.KubeQueueBase;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.javatuples.Pair;

/**
 * Stateless bean with transactions set to NEVER; it keeps no per-call state beyond the injected
 * client and settings, and results are rebuilt from client lookups on each call.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KueueResourceController {
  
  /**
   * Only used to log cohort weights that cannot be parsed as a double.
   */
  private static final Logger LOGGER = Logger.getLogger(KueueResourceController.class.getName());
  
  /**
   * Source of every local queue, cluster queue, flavor, topology and cohort lookup in this class.
   */
  @EJB
  private KubeClientService client;
  /**
   * Supplies the default local and cluster queue names that getProjectQueues compares against.
   */
  @EJB
  private Settings settings;
  
  /**
   * Lets tests replace the injected client so lookups can be stubbed.
   */
  @VisibleForTesting
  public void setKubeClient(KubeClientService client) {
    this.client = client;
  }
  
  /**
   * Pairs each local queue of the project with the cluster queue its spec names, attaching the
   * node labels of the topologies that queue's flavors use. A pair becomes the base only when both
   * names equal the configured defaults, ignoring case. If none matches, the base stays unset; if
   * several match, the last one in the client's order wins.
   */
  public KueueProjectQueuesBase getProjectQueues(Project project) throws KubeException {
    try {
      KueueProjectQueuesBase result = new KueueProjectQueuesBase();
      List<KubeQueueBase> allowed = new LinkedList<>();
      result.setAllowed(allowed);
      // Each local queue costs one cluster queue lookup, plus one flavor lookup per flavor and one
      // topology lookup per flavor that names a topology.
      for (LocalQueue lq : this.client.getLocalQueues(project)) {
        ClusterQueue cq = this.client.getClusterQueue(lq.getSpec().getClusterQueue());
        KubeQueueBase base = new KubeQueueBase(cq.getMetadata().getName(), lq.getMetadata().getName());
        base.setTopologies(getQueueAllowedTopologies(cq));
        allowed.add(base);
        if (base.getLocalQueue().equalsIgnoreCase(
            settings.getString(Settings.HopsworksSettingKeys.KUEUE_PROJECT_DEFAULT_LOCAL_QUEUE))
          && base.getClusterQueue().equalsIgnoreCase(
            settings.getString(Settings.HopsworksSettingKeys.KUEUE_PROJECT_DEFAULT_CLUSTER_QUEUE))) {
          result.setBase(base);
        }
      }
      return result;
    } catch (Exception e) {
      // Any failure in the loop is rethrown as a KubeException at INFO level with empty messages,
      // keeping the original cause.
      throw new KubeException(RESTCodes.KubeErrorCode.INTERNAL_ERROR_MISSING, Level.INFO, "", "", e);
    }
  }
  
  /**
   * Public lookup by cluster queue name; unlike getProjectQueues, errors from the lookup are not
   * wrapped here.
   */
  public List<String> getQueueAllowedTopologies(String clusterQueue) {
    ClusterQueue cq = this.client.getClusterQueue(clusterQueue);
    return getQueueAllowedTopologies(cq);
  }
  
  /**
   * Walks resource group, flavor, ResourceFlavor, Topology and its levels, collecting each level's
   * node label. Flavors that are not found, have no spec or name no topology add nothing, and an
   * unresolved topology is skipped. Labels keep level order per topology, and the list is not
   * de-duplicated, so two flavors sharing a topology add its labels twice.
   */
  private List<String> getQueueAllowedTopologies(ClusterQueue cq) {
    List<String> topologies = new LinkedList<>();
    for (ClusterQueue.ResourceGroupSpec resourceGroup : cq.getSpec().getResourceGroups()) {
      for (ClusterQueue.FlavorSpec flavorSpec : resourceGroup.getFlavors()) {
        ResourceFlavor flavor = this.client.getFlavor(flavorSpec.getName());
        if (flavor != null && flavor.getSpec() != null) {
          String topologyName = flavor.getSpec().getTopologyName();
          if (topologyName != null && !topologyName.isEmpty()) {
            Topology topology = this.client.getTopology(topologyName);
            if (topology != null) {
              for (Topology.LevelSpec topologyLevel : topology.getSpec().getLevels()) {
                topologies.add(topologyLevel.getNodeLabel());
              }
            }
          }
        }
      }
    }
    return topologies;
  }
  
  /**
   * Returns one utilization entry per local queue of the project, in the client's order. The
   * cluster queue name map and the cohort trees are built once per call and reused for every local
   * queue.
   */
  public List<KueueQueueUtilization> getProjectQueuesUtilization(Project project) throws KubeException {
    try {
      List<LocalQueue> localQueues = client.getLocalQueues(project);
      
      // Returning early avoids listing every cluster queue and cohort in the cluster when the
      // project has no local queues.
      if (localQueues.isEmpty()) {
        return new LinkedList<>();
      }
      
      // Collectors.toMap throws on a duplicate key, so two cluster queues with the same name fail
      // the whole call through the catch below.
      Map<String, ClusterQueue> clusterCQs = client.getClusterQueues()
          .stream()
          .collect(Collectors.toMap(
              cq -> cq.getMetadata().getName(),
              cq -> cq));
      
      // value0 maps each root cohort name to all cohorts in its tree; value1 maps each cohort in
      // any tree to its root's name.
      Pair<Map<String, Map<String, Cohort>>, Map<String, String>> hierarchiesAux = getCohortHierarchies(
          client.getCohorts());
      Map<String, Map<String, Cohort>> hierarchies = hierarchiesAux.getValue0();
      Map<String, String> cohortToRoot = hierarchiesAux.getValue1();
      
      List<KueueQueueUtilization> results = new LinkedList<>();
      for (LocalQueue lq : localQueues) {
        // The cluster queue is fetched again by name rather than taken from the map built above.
        ClusterQueue cq = client.getClusterQueue(lq.getSpec().getClusterQueue());
        // A queue whose cluster queue is missing or has no cohort is measured without any
        // hierarchy, so no cohort quota or lending from other queues is counted for it.
        if (cq == null || cq.getSpec() == null || cq.getSpec().getCohort() == null) {
          results.add(getQueueUtilization(lq, cq, Collections.emptyList(), Collections.emptyMap()));
        } else {
          String cohortName = cq.getSpec().getCohort();
          // A cohort not reachable from any root, for example one whose parent is not listed, has
          // no root; getOrDefault then yields an empty map and getHierarchyCQs an empty list.
          String hierarchyRoot = cohortToRoot.get(cohortName);
          Map<String, Cohort> hierarchyCohorts = hierarchies.getOrDefault(hierarchyRoot, Collections.emptyMap());
          List<ClusterQueue> hierarchyCQs = getHierarchyCQs(cq, clusterCQs, cohortToRoot);
          
          results.add(getQueueUtilization(lq, cq, hierarchyCQs, hierarchyCohorts));
        }
      }
      return results;
    } catch (Exception e) {
      String errMsg = "Project Queue Utilization build error";
      throw new KubeException(RESTCodes.KubeErrorCode.INTERNAL_ERROR_MISSING, Level.INFO, errMsg, errMsg, e);
    }
  }
  
  
  /**
   * Lists every cluster queue whose cohort belongs to the same tree as origin's cohort, origin
   * included; the lending sum later excludes origin by name. With root cohort a and its child b,
   * queues in a and in b are both returned for an origin in b. The list is empty when origin has
   * no cohort or its cohort has no root.
   */
  private List<ClusterQueue> getHierarchyCQs(
      ClusterQueue origin,
      Map<String, ClusterQueue> clusterCQs,
      Map<String, String> cohortToRoot) {
    
    List<ClusterQueue> hierarchyCQs = new ArrayList<>();
    
    if (origin.getSpec().getCohort() == null) {
      return hierarchyCQs;
    }
    
    String root = cohortToRoot.get(origin.getSpec().getCohort());
    if (root == null) {
      return hierarchyCQs;
    }
    
    for (ClusterQueue cq : clusterCQs.values()) {
      // A queue without a cohort looks up a null key, gets null and never matches.
      if (root.equals(cohortToRoot.get(cq.getSpec().getCohort()))) {
        hierarchyCQs.add(cq);
      }
    }
    
    return hierarchyCQs;
  }
  
  /**
   * Groups cohorts into trees keyed by their parentless roots, each tree including its root. A
   * cohort whose parent chain never reaches a root appears in neither returned map.
   */
  private Pair<Map<String, Map<String, Cohort>>, Map<String, String>> getCohortHierarchies(List<Cohort> cohorts) {
    // Create efficient lookup map for all cohorts
    Map<String, Cohort> cohortsAux = cohorts.stream()
        .collect(Collectors.toMap(
            c -> c.getMetadata().getName(),
            c -> c));
    
    // Initialize result containers
    Map<String, Map<String, Cohort>> hierarchies = new HashMap<>();
    Map<String, String> cohortToRoot = new HashMap<>();
    
    // Identify all root cohorts (those with no parent)
    Set<String> rootNames = cohorts.stream()
        .filter(cohort -> cohort.getSpec().getParent() == null)
        .map(c -> c.getMetadata().getName())
        .collect(Collectors.toSet());
    
    // For each root, collect all descendants
    for (String rootName : rootNames) {
      // A fresh map per root keeps the trees apart; since each cohort names one parent, it lands
      // in at most one tree.
      Map<String, Cohort> allDescendants = new HashMap<>();
      collectAllDescendants(rootName, cohortsAux, allDescendants);
      hierarchies.put(rootName, allDescendants);
      
      // Map all cohorts in this hierarchy to their root
      for (Cohort cohort : allDescendants.values()) {
        cohortToRoot.put(cohort.getMetadata().getName(), rootName);
      }
    }
    
    return Pair.with(hierarchies, cohortToRoot);
  }
  
  /**
   * Depth-first walk that adds the named cohort and then every cohort naming it as parent. Each
   * call scans all cohorts, so the cost grows with the square of the cohort count. A name missing
   * from the map ends that branch.
   */
  private void collectAllDescendants(
      String cohortName,
      Map<String, Cohort> cohorts,
      Map<String, Cohort> descendants) {
    
    Cohort cohort = cohorts.get(cohortName);
    if (cohort != null) {
      // Adding the cohort before its children is what puts the root in its own tree.
      descendants.put(cohortName, cohort);
      
      // Find all direct children and process them recursively
      cohorts.values().stream()
          .filter(c -> cohortName.equals(c.getSpec().getParent()))
          .forEach(child -> collectAllDescendants(
              child.getMetadata().getName(),
              cohorts,
              descendants));
    }
  }
  
  /**
   * Builds one entry whose base pairs the cluster queue name from the local queue's spec with the
   * local queue's name, then fills cohort, resources and weight from the resolved cluster queue.
   */
  private KueueQueueUtilization getQueueUtilization(
      LocalQueue lq,
      ClusterQueue cq,
      List<ClusterQueue> hierarchyQueues,
      Map<String, Cohort> hierarchyCohorts) {
    KueueQueueUtilization queueUtilization = new KueueQueueUtilization();
    queueUtilization.setBase(
        new KubeQueueBase(lq.getSpec().getClusterQueue(), lq.getMetadata().getName()));
    // A local queue pointing at an unresolved cluster queue still gets an entry, with cohort
    // "unknown", a default weight and no resource fields set.
    if (cq == null) {
      queueUtilization.setCohort("unknown");
      queueUtilization.setWeight(new KueueQueueWeight());
    } else {
      queueUtilization.setCohort(cq.getSpec().getCohort());
      updateResourceInfo(queueUtilization, cq, hierarchyQueues, hierarchyCohorts);
      queueUtilization.setWeight(calculateQueueWeightInfo(cq, hierarchyCohorts));
    }
    
    return queueUtilization;
  }
  
  /**
   * Fills the CPU, memory, GPU and pods fields from the queue's spec and status. Nothing is set
   * when the spec, its resource groups or the status is null, so such a queue reports no
   * resources. The returned object is the one passed in.
   */
  private KueueQueueUtilization updateResourceInfo(
      KueueQueueUtilization queueUtilization,
      ClusterQueue clusterQueue,
      List<ClusterQueue> hierarchyQueues,
      Map<String, Cohort> hierarchyCohorts) {
    
    ClusterQueue.Spec spec = clusterQueue.getSpec();
    ClusterQueue.Status status = clusterQueue.getStatus();
    if (spec == null || spec.getResourceGroups() == null || status == null) {
      return queueUtilization;
    }
    
    // Process each resource group
    for (ClusterQueue.ResourceGroupSpec resourceGroup : spec.getResourceGroups()) {
      // Process each flavor in the resource group
      for (ClusterQueue.FlavorSpec flavor : resourceGroup.getFlavors()) {
        // Find corresponding flavor status
        Optional<ClusterQueue.FlavorResourceStatus> flavorStatus = Optional
            .ofNullable(status.getFlavorsUsage())
            .flatMap(usages -> usages.stream()
                .filter(f -> f.getName().equals(flavor.getName()))
                .findFirst());
        
        // Process each resource
        for (ClusterQueue.ResourceGroup resource : flavor.getResources()) {
          // The KueueResources value, not the raw name, feeds the quota, lending and borrowing
          // lookups, which compare names ignoring case; the used amount below instead matches the
          // raw resource name exactly within the flavor's status.
          KueueResources resourceType = KueueResources.fromValue(resource.getName().toLowerCase());
          
          // Create resource info with nominal quota
          KueueResourceUtilization resourceInfo = createResourceInfoWithCohort(
              resource, clusterQueue, flavor.getName(), resourceType.getValue(), hierarchyQueues, hierarchyCohorts);
          
          // Update used from status
          flavorStatus.flatMap(fs -> fs.getResources().stream()
              .filter(rs -> rs.getName().equals(resource.getName()))
              .findFirst()
          )
              .ifPresent(rs -> resourceInfo.setUsed(quantityToBigDecimal(rs.getTotal())));
          
          // Set to appropriate field in queue utilization
          switch (resourceType) {
            // When a resource appears under more than one flavor, each later flavor overwrites the
            // field, so only the last one processed is reported.
            case CPU -> queueUtilization.setCpu(resourceInfo);
            case MEMORY -> queueUtilization.setMemory(resourceInfo);
            case GPU -> queueUtilization.setGpu(resourceInfo);
            case PODS -> queueUtilization.setPods(resourceInfo);
          }
        }
      }
    }
    
    return queueUtilization;
  }
  
  /**
   * Multiplies the fair-sharing weights from the queue's cohort up through each parent. The walk
   * stops at a cohort with no parent or at one outside hierarchyCohorts. A cohort weight of "0.5"
   * under a parent with "4" gives 2.0; a queue with no cohort in the tree keeps 1.0. Missing
   * weights leave the product unchanged.
   */
  private KueueQueueWeight calculateQueueWeightInfo(
      ClusterQueue clusterQueue,
      Map<String, Cohort> hierarchyCohorts) {
    KueueQueueWeight weightInfo = new KueueQueueWeight();
    double cumulativeWeight = 1.0;
    
    String cohortName = clusterQueue.getSpec().getCohort();
    while (cohortName != null && !cohortName.isEmpty() && hierarchyCohorts.containsKey(cohortName)) {
      Cohort cohort = hierarchyCohorts.get(cohortName);
      
      if (cohort.getSpec() != null &&
          cohort.getSpec().getFairSharing() != null &&
          cohort.getSpec().getFairSharing().getWeight() != null) {
        
        try {
          double cohortWeight = Double.parseDouble(cohort.getSpec().getFairSharing().getWeight());
          cumulativeWeight *= cohortWeight;
        } catch (NumberFormatException e) {
          // An unparsable weight is only logged, so it acts as a factor of 1 and the walk goes on.
          LOGGER.log(Level.INFO, "Invalid weight format for cohort {0}: {1}",
              new Object[]{cohort.getMetadata().getName(), cohort.getSpec().getFairSharing().getWeight()});
        }
      }
      
      // Every cohort in hierarchyCohorts was reached down from a parentless root, so climbing
      // parents ends at that root.
      if (cohort.getSpec() == null || cohort.getSpec().getParent() == null) {
        break;
      }
      
      cohortName = cohort.getSpec().getParent();
    }
    
    // Set the calculated weight
    weightInfo.setWeight(cumulativeWeight);
    
    // Set other weight-related information from cluster queue status
    ClusterQueue.Status status = clusterQueue.getStatus();
    // Weighted share and pending workloads are copied only when the status reports them; otherwise
    // they keep KueueQueueWeight's defaults.
    if (status != null) {
      if (status.getFairSharing() != null && status.getFairSharing().getWeightedShare() != null) {
        weightInfo.setWeightedShare(status.getFairSharing().getWeightedShare());
      }
      
      if (status.getPendingWorkloads() != null) {
        weightInfo.setPendingWorkloads(status.getPendingWorkloads());
      }
    }
    
    return weightInfo;
  }
  
  /**
   * Computes the nominal and borrowable amounts for one resource of one flavor. Borrowable is the
   * matching quota of every cohort in the tree plus what the other queues can lend, minus what
   * this queue already borrows, capped by its borrowing limit. Cohorts 4, lending 3 and usage 10
   * over a nominal of 8 (2 borrowed) give 4 + 3 − 2 = 5; a borrowing limit of 4 lowers it to 4.
   * The result can be negative when the queue borrows more than the pool.
   */
  private KueueResourceUtilization createResourceInfoWithCohort(
      ClusterQueue.ResourceGroup resourceGroup,
      ClusterQueue clusterQueue,
      String flavorName,
      String resourceName,
      List<ClusterQueue> hierarchyQueues,
      Map<String, Cohort> hierarchyCohorts) {
    KueueResourceUtilization resourceInfo = new KueueResourceUtilization();
    
    // Set nominal quota from resource group
    resourceInfo.setNominal(quantityToBigDecimal(resourceGroup.getNominalQuota()));
    
    // Calculate borrowable resources based on parent cohort and hierarchy queues
    BigDecimal cohortNominal = calculateCohortsNominal(
        clusterQueue.getSpec().getCohort(), flavorName, resourceName, hierarchyCohorts);
    
    BigDecimal borrowableFromQueues = calculateBorrowableFromQueues(
        clusterQueue, flavorName, resourceName, hierarchyQueues);
    
    BigDecimal borrowingInQueue = calculateBorrowedInQueue(clusterQueue, flavorName, resourceName);
    
    // Sum with the nominal of cohorts that are part of the hierarchy and
    // subtract what this queue is already borrowing
    BigDecimal totalBorrowable = cohortNominal.add(borrowableFromQueues).subtract(borrowingInQueue);
    
    if (resourceGroup.getBorrowingLimit() != null) {
      BigDecimal borrowingLimit = quantityToBigDecimal(resourceGroup.getBorrowingLimit());
      
      // Apply the minimum: cannot borrow more than the borrowing limit
      totalBorrowable = totalBorrowable.min(borrowingLimit);
    }
    
    // Used is zeroed here and overwritten by updateResourceInfo when the status lists the
    // resource.
    resourceInfo.setCanBorrow(totalBorrowable);
    // Default to zero, will be updated from status
    resourceInfo.setUsed(BigDecimal.ZERO);
    
    return resourceInfo;
  }
  
  /**
   * Returns zero unless the queue's cohort is in the tree. Otherwise it sums the matching quota of
   * every cohort in the tree, not only the queue's ancestors, so siblings and their children count
   * too.
   */
  private BigDecimal calculateCohortsNominal(
      String cohortName,
      String flavorName,
      String resourceName,
      Map<String, Cohort> hierarchyCohorts) {
    if (cohortName == null || cohortName.isEmpty() || !hierarchyCohorts.containsKey(cohortName)) {
      return BigDecimal.ZERO;
    }
    
    BigDecimal totalNominal = BigDecimal.ZERO;
    
    for (Cohort cohort : hierarchyCohorts.values()) {
      BigDecimal cohortResource = getCohortResourceNominal(cohort, flavorName, resourceName);
      totalNominal = totalNominal.add(cohortResource);
    }
    
    return totalNominal;
  }
  
  /**
   * Takes the first resource under a flavor with exactly this name whose resource name matches
   * ignoring case; later duplicates are ignored, and no match gives zero.
   */
  private BigDecimal getCohortResourceNominal(Cohort cohort, String flavorName, String resourceName) {
    if (cohort.getSpec() == null || cohort.getSpec().getResourceGroups() == null) {
      return BigDecimal.ZERO;
    }
    
    for (Cohort.ResourceGroupSpec resourceGroup : cohort.getSpec().getResourceGroups()) {
      for (Cohort.FlavorSpec flavor : resourceGroup.getFlavors()) {
        if (!flavor.getName().equals(flavorName)) {
          continue;
        }
        
        for (Cohort.ResourceGroup resource : flavor.getResources()) {
          if (resource.getName().equalsIgnoreCase(resourceName)) {
            return quantityToBigDecimal(resource.getNominalQuota());
          }
        }
      }
    }
    
    return BigDecimal.ZERO;
  }
  
  /**
   * Sums what every other queue in the tree that has a cohort can lend for this flavor and
   * resource, excluding this queue by name. Negative amounts from queues over their quota reduce
   * the sum.
   */
  private BigDecimal calculateBorrowableFromQueues(
      ClusterQueue clusterQueue,
      String flavorName,
      String resourceName,
      List<ClusterQueue> hierarchyQueues) {
    
    if (clusterQueue.getSpec() == null || clusterQueue.getSpec().getCohort() == null) {
      return BigDecimal.ZERO;
    }
    
    // Sum up lendable resources from all other cluster queues in the same hierarchy
    return hierarchyQueues.stream()
        .filter(cq -> !cq.getMetadata().getName().equals(clusterQueue.getMetadata().getName()))
        .filter(cq -> cq.getSpec() != null && cq.getSpec().getCohort() != null)
        .map(cq -> calculateLendableFromQueue(cq, flavorName, resourceName))
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }
  
  /**
   * Returns how far current usage exceeds the nominal quota: usage 10 against nominal 8 gives 2.
   * It is zero when the queue has no cohort, does not list the resource, or stays within quota.
   */
  private BigDecimal calculateBorrowedInQueue(
      ClusterQueue clusterQueue,
      String flavorName,
      String resourceName) {
    if (clusterQueue.getSpec() == null
        || clusterQueue.getSpec().getCohort() == null) {
      return BigDecimal.ZERO;
    }
    
    Optional<ClusterQueue.ResourceGroup> resource =
        findMatchingResource(clusterQueue, flavorName, resourceName);

    if (resource.isEmpty()) {
      return BigDecimal.ZERO;
    }

    BigDecimal nominalQuota = quantityToBigDecimal(resource.get().getNominalQuota());
    BigDecimal currentUsage = getCurrentUsage(clusterQueue, flavorName, resourceName);
    if (currentUsage.compareTo(nominalQuota) > 0) {
      // Usage above the nominal quota is borrowed
      return currentUsage.subtract(nominalQuota);
    }
    
    return BigDecimal.ZERO;
  }
  
  /**
   * Spare quota is nominal minus usage, capped by the lending limit when one is set. Nominal 6
   * with usage 2 gives 4, or 3 under a lending limit of 3. A queue using more than its quota
   * yields a negative value, so nominal 6 with usage 8 gives −2. A queue that does not list the
   * resource lends zero.
   */
  private BigDecimal calculateLendableFromQueue(ClusterQueue queue, String flavorName, String resourceName) {
    // Find the matching flavor and resource
    Optional<ClusterQueue.ResourceGroup> matchingResource =
        findMatchingResource(queue, flavorName, resourceName);
    
    if (matchingResource.isEmpty()) {
      return BigDecimal.ZERO;
    }
    
    ClusterQueue.ResourceGroup resource = matchingResource.get();
    
    // Calculate unused resources: nominal quota minus current usage
    BigDecimal nominalQuota = quantityToBigDecimal(resource.getNominalQuota());
    BigDecimal currentUsage = getCurrentUsage(queue, flavorName, resourceName);
    
    // Only nominal resources minus usage are considered for lending.
    // It is possible to borrow resources from the cohort without lending from other CQs
    BigDecimal unusedCapacity = nominalQuota.subtract(currentUsage);
    if (resource.getLendingLimit() != null) {
      BigDecimal lendingLimit = quantityToBigDecimal(resource.getLendingLimit());
      
      // Available to lend is the minimum of unused capacity and lending limit
      return unusedCapacity.min(lendingLimit);
    }
    
    return unusedCapacity;
  }
  
  /**
   * Reads status usage for the flavor whose name matches exactly and the resource whose name
   * matches ignoring case, taking the first match. A missing status, usage list or entry counts as
   * zero.
   */
  private BigDecimal getCurrentUsage(ClusterQueue queue, String flavorName, String resourceName) {
    return Optional.ofNullable(queue.getStatus())
        .map(ClusterQueue.Status::getFlavorsUsage)
        .flatMap(usages -> usages.stream()
            .filter(f -> f.getName().equals(flavorName))
            .flatMap(f -> f.getResources().stream())
            .filter(r -> r.getName().equalsIgnoreCase(resourceName))
            .map(r -> quantityToBigDecimal(r.getTotal()))
            .findFirst())
        // If there are no used resources for a flavor+resource then consider it as 0
        .orElse(BigDecimal.ZERO);
  }
  
  // Helper to find matching resource group for a given flavor and resource
  private Optional<ClusterQueue.ResourceGroup> findMatchingResource(
      ClusterQueue queue, String flavorName, String resourceName) {
    
    // Searches resource groups in order and returns the first flavor and resource match, so a
    // resource repeated across groups resolves to the earliest one.
    return Optional.ofNullable(queue.getSpec())
        .map(ClusterQueue.Spec::getResourceGroups)
        .flatMap(groups -> groups.stream()
            .flatMap(group -> group.getFlavors().stream())
            .filter(flavor -> flavor.getName().equals(flavorName))
            .flatMap(flavor -> flavor.getResources().stream())
            .filter(resource -> resource.getName().equalsIgnoreCase(resourceName))
            .findFirst()
        );
  }
  
  /**
   * Converts a Quantity to a plain number: millicores become cores and suffixed amounts are
   * multiplied out. A null quantity or amount gives zero. An amount BigDecimal cannot parse throws
   * NumberFormatException, which the project-level methods wrap in a KubeException.
   */
  private BigDecimal quantityToBigDecimal(Quantity quantity) {
    if (quantity == null) {
      return BigDecimal.ZERO;
    }
    
    String amount = quantity.getAmount();
    if (amount == null) {
      return BigDecimal.ZERO;
    }
    
    String format = quantity.getFormat();
    
    // Handle special case: millicore
    if ("m".equals(format)) {
      // Only the exact format "m" means thousandths: "250" becomes 0.250, kept to three decimals
      // with half-up rounding.
      return new BigDecimal(amount).divide(new BigDecimal("1000"), 3, RoundingMode.HALF_UP);
    }
    
    // Handle memory units
    if (format != null) {
      if (format.endsWith("Gi")) {
        // Binary suffixes become plain bytes, so "2" with a format ending in "Gi" gives 2 * 1024^3
        // = 2147483648. A format is matched by its suffix, so only the trailing characters decide
        // the unit.
        return new BigDecimal(amount).multiply(new BigDecimal("1024").pow(3));
      } else if (format.endsWith("Mi")) {
        return new BigDecimal(amount).multiply(new BigDecimal("1024").pow(2));
      } else if (format.endsWith("Ki")) {
        return new BigDecimal(amount).multiply(new BigDecimal("1024"));
      } else if (format.endsWith("Ti")) {
        return new BigDecimal(amount).multiply(new BigDecimal("1024").pow(4));
      } else if (format.endsWith("Pi")) {
        return new BigDecimal(amount).multiply(new BigDecimal("1024").pow(5));
      } else if (format.endsWith("Ei")) {
        return new BigDecimal(amount).multiply(new BigDecimal("1024").pow(6));
      } else if (format.endsWith("k")) {
        // Decimal suffixes use powers of 1000, so "3" with format "k" gives 3000 and "2" with "M"
        // gives 2000000.
        return new BigDecimal(amount).multiply(new BigDecimal("1000"));
      } else if (format.endsWith("M")) {
        return new BigDecimal(amount).multiply(new BigDecimal("1000").pow(2));
      } else if (format.endsWith("G")) {
        return new BigDecimal(amount).multiply(new BigDecimal("1000").pow(3));
      } else if (format.endsWith("T")) {
        return new BigDecimal(amount).multiply(new BigDecimal("1000").pow(4));
      } else if (format.endsWith("P")) {
        return new BigDecimal(amount).multiply(new BigDecimal("1000").pow(5));
      } else if (format.endsWith("E")) {
        return new BigDecimal(amount).multiply(new BigDecimal("1000").pow(6));
      }
    }
    
    // Default case: return as is
    return new BigDecimal(amount);
  }
}
