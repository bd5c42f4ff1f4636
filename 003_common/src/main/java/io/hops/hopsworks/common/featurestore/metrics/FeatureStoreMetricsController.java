/*
 * Computes feature-usage metrics for a project's feature store by walking explicit provenance
 * links between feature groups, feature views, training datasets and model versions, and by
 * reading persisted usage rows through the usage facades. Each public entry point creates a fresh
 * MetricsCache and passes it down, so within one computation the cached provenance lookups and
 * per-group results are fetched once per id and version. Feature groups are traced upstream to
 * their non-derived roots and downstream to derived groups and feature views, and feature views
 * are split by whether any model is reached from them. Per-feature findings are gathered into
 * UsedFeature maps keyed by name, group id and version, then turned into
 * FeatureGroupFeaturesStats. Most provenance and lookup failures are logged and treated as empty
 * results instead of being thrown.
 */
package io.hops.hopsworks.common.featurestore.metrics;

import com.google.common.annotations.VisibleForTesting;

import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageDerivedFeatureGroupFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageFeatureViewFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageModelFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreConstants;
import io.hops.hopsworks.common.featurestore.FeaturestoreController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.provenance.explicit.ProvExplicitControllerIface;
import io.hops.hopsworks.common.provenance.explicit.ProvExplicitLink;
import io.hops.hopsworks.exceptions.DatasetException;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.GenericException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.FeaturegroupType;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.CachedFeature;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.TimeTravelFormat;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.ondemand.OnDemandFeature;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsage;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsageDerivedFeatureGroup;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsageFeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsageModel;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDatasetFeature;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTException;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * With TransactionAttributeType.NEVER at class level, the container rejects a call made while the
 * caller has an active transaction. The only exception is the public
 * computeFeatureGroupFeaturesUsage, which overrides this setting.
 */
@Stateless @TransactionAttribute(TransactionAttributeType.NEVER)
public class FeatureStoreMetricsController {
  private static final Logger LOGGER = Logger.getLogger(FeatureStoreMetricsController.class.getName());

  @EJB private FeaturegroupController featuregroupController;
  @EJB private FeaturegroupFacade featuregroupFacade;
  @EJB private FeatureGroupFeatureUsageFacade featureGroupFeatureUsageFacade;
  @EJB private FeatureGroupFeatureUsageFeatureViewFacade featureGroupFeatureUsageFeatureViewFacade;
  @EJB private FeatureGroupFeatureUsageModelFacade featureGroupFeatureUsageModelFacade;
  @EJB private FeatureGroupFeatureUsageDerivedFeatureGroupFacade featureGroupFeatureUsageDerivedFeatureGroupFacade;
  @EJB private FeaturestoreController featurestoreController;
  @Inject
  private ProvExplicitControllerIface provCtrl;

  /**
   * These setters let tests supply collaborators that the container injects in production.
   */
  @VisibleForTesting
  public void setProvCtrl(ProvExplicitControllerIface provCtrl) {
    this.provCtrl = provCtrl;
  }

  @VisibleForTesting
  public void setFeaturegroupController(FeaturegroupController featuregroupController) {
    this.featuregroupController = featuregroupController;
  }

  @VisibleForTesting
  public void setFeaturestoreController(FeaturestoreController featurestoreController) {
    this.featurestoreController = featurestoreController;
  }

  @VisibleForTesting
  public void setFeaturegroupFacade(FeaturegroupFacade featuregroupFacade) {
    this.featuregroupFacade = featuregroupFacade;
  }

  /**
   * The container instantiates the bean through this public no-argument constructor.
   */
  public FeatureStoreMetricsController() {}

  /**
   * Only the four usage facades are set here. The provenance controller, feature group controller
   * and facade, and the feature store controller stay null unless the matching setters are called,
   * so tests that reach those paths must set them.
   */
  @VisibleForTesting public FeatureStoreMetricsController(
      FeatureGroupFeatureUsageFacade featureGroupFeatureUsageFacade,
      FeatureGroupFeatureUsageFeatureViewFacade featureGroupFeatureUsageFeatureViewFacade,
      FeatureGroupFeatureUsageModelFacade featureGroupFeatureUsageModelFacade,
      FeatureGroupFeatureUsageDerivedFeatureGroupFacade featureGroupFeatureUsageDerivedFeatureGroupFacade) {
    this.featureGroupFeatureUsageFacade = featureGroupFeatureUsageFacade;
    this.featureGroupFeatureUsageFeatureViewFacade = featureGroupFeatureUsageFeatureViewFacade;
    this.featureGroupFeatureUsageModelFacade = featureGroupFeatureUsageModelFacade;
    this.featureGroupFeatureUsageDerivedFeatureGroupFacade = featureGroupFeatureUsageDerivedFeatureGroupFacade;
  }

  // Memoizes provenance lookups and usage results within a single computation, keyed by "id:version"
  private static class MetricsCache {
    /**
     * Results of getFeatureGroupFeaturesUsage, whether built from persisted rows or computed from
     * provenance.
     */
    private final Map<String, List<FeatureGroupFeaturesStats>> featureGroupUsage = new HashMap<>();
    /**
     * Holds the same map instance that getFeaturesUsedInFeatureGroup returns, so a caller that
     * changes that map also changes what later lookups in the same computation see.
     */
    private final Map<String, Map<String, UsedFeature>> usedFeaturesByFeatureGroup = new HashMap<>();
    /**
     * Deduplicated feature views of a group, including the views reached through its transitively
     * derived groups.
     */
    private final Map<String, List<FeatureView>> featureViewsByFeatureGroup = new HashMap<>();
    /**
     * These four maps hold raw provenance link lists per direction. A failed lookup is stored as
     * an empty list, so it is not retried within the same computation.
     */
    private final Map<String, List<ProvExplicitLink>> featureGroupLinksDownstream = new HashMap<>();
    private final Map<String, List<ProvExplicitLink>> featureGroupLinksUpstream = new HashMap<>();
    private final Map<String, List<ProvExplicitLink>> featureViewLinksUpstream = new HashMap<>();
    private final Map<String, List<ProvExplicitLink>> featureViewLinksDownstream = new HashMap<>();
  }

  /**
   * Identifies the group and feature a feature originates from. Any of the three fields may be
   * null, as getCanonicalSourceFeature shows for null inputs.
   */
  public static class SourceFeatureRef {
    private final Integer featureGroupId;
    private final Integer featureGroupVersion;
    private final String featureName;

    public SourceFeatureRef(Integer featureGroupId, Integer featureGroupVersion, String featureName) {
      this.featureGroupId = featureGroupId;
      this.featureGroupVersion = featureGroupVersion;
      this.featureName = featureName;
    }

    public Integer getFeatureGroupId() {
      return featureGroupId;
    }

    public Integer getFeatureGroupVersion() {
      return featureGroupVersion;
    }

    public String getFeatureName() {
      return featureName;
    }
  }

  /**
   * Returns only the downstream side of the provenance answer. The list is cached under the
   * group's "id:version" key, for example "12:1".
   */
  private List<ProvExplicitLink> getFeatureGroupLinksDownstream(Project project, Featuregroup featuregroup,
      MetricsCache cache) {
    String key = featuregroup.getId() + ":" + featuregroup.getVersion();
    List<ProvExplicitLink> cached = cache.featureGroupLinksDownstream.get(key);
    if (cached != null) {
      return cached;
    }
    // This starts as an empty list so that a failed lookup yields, and caches, no links instead of
    // propagating the exception.
    List<ProvExplicitLink> downstream = new ArrayList<>();
    try {
      downstream = provCtrl.featureGroupLinks(project, featuregroup, 0, -1)
          .getDownstream();
    } catch (FeaturestoreException | GenericException | DatasetException e) {
      LOGGER.log(Level.WARNING, "Error getting feature group links: {0}", e.getMessage());
    }
    // The result is stored even when it is empty or the lookup failed, so later callers in the
    // same computation get the same answer without another provenance call.
    cache.featureGroupLinksDownstream.put(key, downstream);
    return downstream;
  }

  /**
   * Mirrors the downstream lookup but keeps only upstream links. Deleted links are not filtered
   * here, so callers that need live parents filter them out themselves.
   */
  private List<ProvExplicitLink> getFeatureGroupLinksUpstream(Project project, Featuregroup featuregroup,
      MetricsCache cache) {
    String key = featuregroup.getId() + ":" + featuregroup.getVersion();
    List<ProvExplicitLink> cached = cache.featureGroupLinksUpstream.get(key);
    if (cached != null) {
      return cached;
    }
    List<ProvExplicitLink> upstream = new ArrayList<>();
    try {
      upstream = provCtrl.featureGroupLinks(project, featuregroup, -1, 0)
          .getUpstream();
    } catch (FeaturestoreException | GenericException | DatasetException e) {
      LOGGER.log(Level.WARNING, "Error getting feature group links: {0}", e.getMessage());
    }
    cache.featureGroupLinksUpstream.put(key, upstream);
    return upstream;
  }

  /**
   * Upstream links of a feature view, cached under the view's "id:version" key. A provenance
   * failure is logged and cached as an empty list.
   */
  private List<ProvExplicitLink> getFeatureViewLinksUpstream(Project project, FeatureView featureView,
      MetricsCache cache) {
    String key = featureView.getId() + ":" + featureView.getVersion();
    List<ProvExplicitLink> cached = cache.featureViewLinksUpstream.get(key);
    if (cached != null) {
      return cached;
    }
    List<ProvExplicitLink> upstream = new ArrayList<>();
    try {
      upstream = provCtrl.featureViewLinks(project, featureView, -1, 0)
          .getUpstream();
    } catch (FeaturestoreException | GenericException | DatasetException e) {
      LOGGER.log(Level.WARNING, "Error getting feature view links: {0}", e.getMessage());
    }
    cache.featureViewLinksUpstream.put(key, upstream);
    return upstream;
  }

  /**
   * Downstream links of a feature view. getFeatureViewModels reads nested downstream links from
   * this list, so the requested depth decides which models it can find.
   */
  private List<ProvExplicitLink> getFeatureViewLinksDownstream(Project project, FeatureView featureView,
      MetricsCache cache) {
    String key = featureView.getId() + ":" + featureView.getVersion();
    List<ProvExplicitLink> cached = cache.featureViewLinksDownstream.get(key);
    if (cached != null) {
      return cached;
    }
    List<ProvExplicitLink> downstream = new ArrayList<>();
    try {
      // two levels deep so that models reached through training datasets are included
      downstream = provCtrl.featureViewLinks(project, featureView, 0, 2)
          .getDownstream();
    } catch (FeaturestoreException | GenericException | DatasetException e) {
      LOGGER.log(Level.WARNING, "Error getting feature view links: {0}", e.getMessage());
    }
    cache.featureViewLinksDownstream.put(key, downstream);
    return downstream;
  }

  /**
   * Counts features of this view that have model-training usage in the view's non-derived root
   * groups, where every model using the feature is also one of this view's models. For example, if
   * the view reaches models {m1, m2}, a feature used by {m1} counts, but a feature also used by m3
   * through another view does not. Returns 0 for a null view or empty feature list, and also when
   * no model is reached from the view.
   */
  public int getNumberOfFeaturesUsedInModelTrainingForFVExplicit(Project project, FeatureView featureView)
      throws FeaturestoreException, GenericException, DatasetException {
    if (featureView == null || featureView.getFeatures() == null || featureView.getFeatures().isEmpty()) {
      return 0;
    }
    MetricsCache cache = new MetricsCache();
    Set<UsedFeatureModels> featureViewModels = getFeatureViewModels(featureView, project, cache);
    Set<UsedFeature> usedInModelTrainingForFV = getAllFeatureUsageStatsForFVFeatures(project, featureView, cache);
    if (featureViewModels.isEmpty()) {
      return 0;
    }
    // A single cache is shared by both lookups above, so the view's downstream links are fetched
    // once and reused when per-view models are resolved again inside the usage walk.
    return usedInModelTrainingForFV.stream()
        .filter(uf -> uf.getModels().stream().allMatch(featureViewModels::contains))
        .toList()
        .size();
  }

  /**
   * Keeps the view's features whose group's usage stats list no other feature view for that
   * feature name. A different view is one whose id or version differs from this one. A feature
   * with no stats row under its name passes, because noneMatch on an empty stream is true.
   * Features without a group, and features whose group's stats cannot be loaded, are excluded.
   */
  private List<TrainingDatasetFeature> getFeaturesExplicitToFV(Project project, FeatureView featureView,
      MetricsCache cache) {
    // This per-call map stores stats per group key so that each group's stats are loaded once for
    // all its features. The failure set marks groups that already threw, so their remaining
    // features are rejected without another attempt.
    Map<String, List<FeatureGroupFeaturesStats>> featureGroupStatsCache = new HashMap<>();
    Set<String> featureGroupStatsFailures = new HashSet<>();
    return featureView.getFeatures().stream()
        .filter(feature -> {
          if (feature.getFeatureGroup() == null) {
            return false;
          }
          try {
            Featuregroup featureGroup = feature.getFeatureGroup();
            String fgKey = featureGroup.getId() + ":" + featureGroup.getVersion();
            if (featureGroupStatsFailures.contains(fgKey)) {
              return false;
            }
            List<FeatureGroupFeaturesStats> featureGroupStats = featureGroupStatsCache.get(fgKey);
            if (featureGroupStats == null) {
              featureGroupStats = getFeatureGroupFeaturesUsage(project, featureGroup, cache);
              featureGroupStatsCache.put(fgKey, featureGroupStats);
            }
            String featureName = feature.getName();
            // explicit when no other feature view uses the feature
            return featureGroupStats.stream()
                .filter(stat -> stat.getFeatureName().equals(featureName))
                .noneMatch(stat -> stat.getUsedFeaturesFV().stream()
                    .anyMatch(ufv -> !ufv.getFvId().equals(featureView.getId()) ||
                        !ufv.getFvVersion().equals(featureView.getVersion())));
          } catch (Exception e) {
            Featuregroup featureGroup = feature.getFeatureGroup();
            String fgKey = featureGroup.getId() + ":" + featureGroup.getVersion();
            featureGroupStatsFailures.add(fgKey);
            LOGGER.log(Level.WARNING, "Error getting feature group features usage: {0}", e.getMessage());
            return false;
          }
        })
        .toList();
  }

  /**
   * Returns 0 for a null view or empty feature list. Otherwise it returns the number of features
   * that getFeaturesExplicitToFV keeps.
   */
  public long getNumberOfFeaturesExplicitToFV(Project project, FeatureView featureView) {
    if (featureView == null || featureView.getFeatures() == null || featureView.getFeatures().isEmpty()) {
      return 0L;
    }
    return getFeaturesExplicitToFV(project, featureView, new MetricsCache()).size();
  }

  /**
   * Collects model-training usage for the features this view takes from its non-derived root
   * groups. Returns an empty set when the view has no live upstream link. Usage is read per root,
   * then filtered to entries whose name, group id and version match a feature of this view.
   */
  private Set<UsedFeature> getAllFeatureUsageStatsForFVFeatures(Project project, FeatureView featureView,
      MetricsCache cache)
      throws FeaturestoreException, GenericException, DatasetException {
    List<ProvExplicitLink> upstream = getFeatureViewLinksUpstream(project, featureView, cache);
    Set<UsedFeature> usedFeatures = new HashSet<>();

    if (upstream.stream().filter(pvl -> !pvl.isDeleted()).toList().isEmpty()) {
      return usedFeatures;
    }

    // Each view feature must carry a feature group here, and name, group id and version must be
    // distinct across the view's features, because Collectors.toMap throws IllegalStateException
    // on a duplicate key.
    Map<String, TrainingDatasetFeature> featureViewFeatures = featureView.getFeatures().stream()
        .collect(Collectors.toMap(f -> usedFeatureKey(f.getName(), f.getFeatureGroup().getId(),
            f.getFeatureGroup().getVersion()), f -> f));

    // UsedFeature entries from a root are keyed by that root's id and version, so only view
    // features whose own group is that root match the filter. For example, ("age", root 5, v1)
    // matches key "age-5-1" only if the view takes "age" from group 5 version 1.
    getNonDerivedParentsForFV(project, featureView, cache)
      .stream()
      .forEach(
        parentFG -> usedFeatures.addAll(
          new HashSet<>(
            getFeaturesUsedInModelTrainingForFG(project, parentFG, cache).values().stream()
                .filter(uf -> featureViewFeatures.containsKey(usedFeatureKey(uf.getName(), uf.getFgId(),
                    uf.getFgVersion())))
                .toList())
        )
      );

    return usedFeatures;
  }

  /**
   * Computes usage from provenance for every feature group in the store, not from persisted rows,
   * and flattens the results into one list. A shared cache means lineage that overlaps between
   * groups is fetched once. A group that throws FeaturestoreException is logged and left out. A
   * null store gives an empty list.
   */
  public List<FeatureGroupFeaturesStats> computeFeaturestoreFeaturesUsage(Project project,
      Featurestore featurestore) {
    if (featurestore == null) {
      return new ArrayList<>();
    }
    List<Featuregroup> featureGroups = featuregroupFacade.getByFeatureStore(featurestore, null);
    MetricsCache cache = new MetricsCache();
    return featureGroups.stream()
        .map(fg -> {
          try {
            return computeFeatureGroupFeaturesUsage(project, fg, cache);
          } catch (FeaturestoreException e) {
            LOGGER.log(Level.WARNING, "Error getting feature group features usage: {0}", e.getMessage());
            return null;
          }
        })
        .filter(Objects::nonNull)
        .flatMap(Collection::stream)
        .toList();
  }

  /**
   * Delegates the count to the usage facade. Returns 0 when the project's feature store cannot be
   * resolved.
   */
  public long countFeaturesUsedInModels(Project project) {
    Featurestore featurestore = getProjectFeaturestore(project);
    if (featurestore == null) {
      return 0L;
    }
    return featureGroupFeatureUsageFacade.countFeaturesUsedInModels(featurestore);
  }

  /**
   * Same pattern as countFeaturesUsedInModels: 0 when the store lookup fails, otherwise the
   * facade's count.
   */
  public long countFeaturesUsedInFeatureViews(Project project) {
    Featurestore featurestore = getProjectFeaturestore(project);
    if (featurestore == null) {
      return 0L;
    }
    return featureGroupFeatureUsageFacade.countFeaturesUsedInFeatureViews(featurestore);
  }

  /**
   * Counts distinct model versions directly by project, with no feature store lookup, so it does
   * not return 0 when the store is unavailable.
   */
  public long countModelsUsingFeatures(Project project) {
    return featureGroupFeatureUsageModelFacade.countDistinctModelVersionsByProject(project);
  }

  /**
   * Counts every persisted usage row's canonical source feature once, using a filter that accepts
   * all rows.
   */
  public long countTotalFeatures(Project project) {
    return countDistinctSourceFeatures(project, usage -> true);
  }

  /**
   * Reduces persisted usage rows to a set of canonical keys. Each key uses the source group id and
   * source feature name, or the row's own group and name when the source fields are null. For
   * example, a row (group 9, "age", source group 5 "age") and a row (group 5, "age", no source)
   * both become "5:age" and are counted once. Returns 0 for a null project or unresolved store.
   */
  private long countDistinctSourceFeatures(Project project,
      Predicate<FeatureGroupFeatureUsage> usageFilter) {
    if (project == null) {
      return 0L;
    }

    Featurestore featurestore = getProjectFeaturestore(project);
    if (featurestore == null) {
      return 0L;
    }

    Set<String> canonicalFeatures = new HashSet<>();
    featureGroupFeatureUsageFacade.findByFeaturestore(featurestore).stream()
        .filter(Objects::nonNull)
        .filter(usageFilter)
        .forEach(usage -> canonicalFeatures.add(
            canonicalFeatureKey(
                usage.getSourceFeatureGroupId() != null
                    ? usage.getSourceFeatureGroupId()
                    : usage.getFeatureGroup().getId(),
                usage.getSourceFeatureName() != null
                    ? usage.getSourceFeatureName()
                    : usage.getFeatureName())));

    return canonicalFeatures.size();
  }

  /**
   * Turns a FeaturestoreException into null after logging it, which is why every caller checks the
   * result for null.
   */
  private Featurestore getProjectFeaturestore(Project project) {
    try {
      return featurestoreController.getProjectFeaturestore(project);
    } catch (FeaturestoreException e) {
      LOGGER.log(Level.WARNING, "Failed to get feature store for project {0}: {1}",
          new Object[]{project.getName(), e.getMessage()});
      return null;
    }
  }

  /**
   * Any upstream link counts, deleted ones included. If the provenance call throws, the group is
   * treated as derived and the method returns true.
   */
  private boolean isDerived(Featuregroup fg, Project project) {
    try {
      return !provCtrl.featureGroupLinks(project, fg).getUpstream().isEmpty();
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to check if feature group is derived: {0}", e.getMessage());
      return true;
    }
  }

  /**
   * Counts used-feature entries of the group that list at least one feature view. Both views with
   * models and views without models contribute. Entries created only because a derived group
   * shares the feature name have empty view sets and are excluded. Returns 0 when the usage walk
   * throws FeaturestoreException.
   */
  public long getTotalFeaturesUsedInFVsForFG(Project project, Featuregroup featureGroup) {
    try {
      Map<String, UsedFeature> usedFeatures = getFeaturesUsedInFeatureGroup(project, featureGroup, new MetricsCache());
      return usedFeatures.values().stream()
          .filter(uf -> !uf.getFeatureViews().isEmpty())
          .count();
    } catch (FeaturestoreException e) {
      LOGGER.log(Level.WARNING, "Error getting features used in feature group: {0}", e.getMessage());
      return 0L;
    }
  }

  /**
   * Counts features of this group whose feature-view usage can be attributed to it rather than
   * only inherited from a root. A group with no upstream links, including deleted ones, falls back
   * to the plain total.
   */
  public long getTotalFeaturesUsedInFVsForFGExplict(Project project, Featuregroup featureGroup)
      throws FeaturestoreException {
    MetricsCache cache = new MetricsCache();
    List<ProvExplicitLink> upstream = getFeatureGroupLinksUpstream(project, featureGroup, cache);
    if (upstream.isEmpty()) {
      LOGGER.info("Feature group " + featureGroup.getName() + "v" + featureGroup.getVersion() +
          " has no parent feature group, so all features used in FVs are explicit.");
      return getTotalFeaturesUsedInFVsForFG(project, featureGroup);
    }

    List<Featuregroup> parentFGs = getNonDerivedParentsForFG(project, featureGroup, cache);

    // If there is no live root, or the only root is this group itself by id, nothing is inherited,
    // so the plain total applies.
    if (parentFGs.isEmpty() ||
        (parentFGs.size() == 1 &&
            parentFGs.get(0).getId().equals(featureGroup.getId()))) {
      return getTotalFeaturesUsedInFVsForFG(project, featureGroup);
    }

    Map<String, UsedFeature> usedFeatures = getFeaturesUsedInFeatureGroup(project, featureGroup, cache);
    Map<String, UsedFeature> parentsUsedFeatures = new HashMap<>();

    // Usage maps of all roots are merged into one map. Their keys carry each root's own id and
    // version, so entries from different roots do not overwrite each other. A root whose usage
    // walk fails is logged and contributes nothing.
    parentFGs.forEach(fg -> {
      try {
        parentsUsedFeatures.putAll(getFeaturesUsedInFeatureGroup(project, fg, cache));
      } catch (FeaturestoreException e) {
        LOGGER.log(Level.WARNING,
            "Error getting feature usage for feature group " + fg.getName() +
                "v" + fg.getVersion() + ": {0}", e.getMessage());
      }
    });

    // A feature counts only when it has views here, exactly one root holds a feature of the same
    // name, and that root's view set has the same size as this group's view set. For example, "x"
    // used by 3 views here and by 3 views in its single root counts. If the root has 4 views, or
    // if two roots have "x", it does not. Only the sizes of the sets are compared.
    return usedFeatures.values().stream().filter(uf -> {
      if (uf.getFeatureViews() == null || uf.getFeatureViews().isEmpty()) {
        return false;
      }
      List<UsedFeature> parentsStats = new ArrayList<>();

      for (Featuregroup fg : parentFGs) {
        if (parentsUsedFeatures.containsKey(usedFeatureKey(uf.getName(), fg.getId(),
            fg.getVersion()))) {
          parentsStats.add(parentsUsedFeatures.get(usedFeatureKey(uf.getName(), fg.getId(),
              fg.getVersion())));
        }
      }

      if (parentsStats.isEmpty() || parentsStats.size() > 1) {
        return false;
      }

      UsedFeature parentStat = parentsStats.get(0);
      Set<UsedFeatureFV> parentFVs = (parentStat.getFeatureViews() == null) ?
          new HashSet<>() : parentStat.getFeatureViews();

      return parentFVs.size() == uf.getFeatureViews().size();

    }).count();
  }


  /**
   * Counts feature views, not models, among the views reaching this group that have at least one
   * model, whose non-derived roots all lie among this group's roots. For example, with group roots
   * {A_1}, a view fed only by this group counts, while a view also fed by a group rooted in B_1
   * does not. Roots are compared by name and version, joined with "_".
   */
  public int getTotalModelsOnlyUsingFGFeatures(Project project, Featuregroup featureGroup) {
    MetricsCache cache = new MetricsCache();
    Map<Boolean, List<FeatureView>> fgFVs = getFeatureGroupFeatureViewsSplit(project, featureGroup, cache);
    Set<String> fgNonDerivedParents = getNonDerivedParentsForFG(project, featureGroup, cache)
        .stream()
        .map(fg -> fg.getName() + "_" + fg.getVersion())
        .collect(Collectors.toSet());

    // partitioningBy always produces both keys, so get(true) is never null even when no view has a
    // model.
    return fgFVs.get(true).stream()
        .filter(fv -> {
          List<ProvExplicitLink> upstream = getFeatureViewLinksUpstream(project, fv, cache);
          // A view with no upstream links at all is excluded.
          if (upstream.isEmpty()) {
            return false;
          }

          // Upstream links are not filtered for deletion here, so deleted parent groups still add
          // their roots to the view's set.
          Set<String> fvNonDerivedParentFGs = upstream.stream()
              .filter(pvLink -> pvLink.getNode() instanceof Featuregroup)
              .map(node -> (Featuregroup) node.getNode())
              .map(fg -> getNonDerivedParentsForFG(project, fg, cache)
                  .stream()
                  .map(ndfg -> ndfg.getName() + "_" + ndfg.getVersion())
                  .collect(Collectors.toSet()))
              .flatMap(Collection::stream)
              .collect(Collectors.toSet());

          // allMatch on an empty set is true, so a view whose upstream links contain no feature
          // group node is counted.
          return fvNonDerivedParentFGs.stream()
              .allMatch(fgNonDerivedParents::contains);

        }).toList().size();
  }

  /**
   * Public entry point that uses a fresh cache for a single lookup.
   */
  public List<FeatureGroupFeaturesStats> getFeatureGroupFeaturesUsage(Project project, Featuregroup featureGroup)
      throws FeaturestoreException {
    return getFeatureGroupFeaturesUsage(project, featureGroup, new MetricsCache());
  }

  /**
   * Returns an empty list for a null group. The result is cached per "id:version", so repeated
   * calls in one computation give the same list instance.
   */
  private List<FeatureGroupFeaturesStats> getFeatureGroupFeaturesUsage(Project project, Featuregroup featureGroup,
      MetricsCache cache)
      throws FeaturestoreException {
    if (featureGroup == null) {
      return new ArrayList<>();
    }
    String key = featureGroup.getId() + ":" + featureGroup.getVersion();
    List<FeatureGroupFeaturesStats> cached = cache.featureGroupUsage.get(key);
    if (cached != null) {
      return cached;
    }
    // prefer persisted usage, fall back to computing it from provenance
    List<FeatureGroupFeatureUsage> storedUsage = featureGroupFeatureUsageFacade.findByFeatureGroup(featureGroup);
    List<FeatureGroupFeaturesStats> stats;
    // If any persisted row exists, the stored rows are used as they are and provenance is not
    // consulted. Only a group with no rows at all is computed live.
    if (!storedUsage.isEmpty()) {
      stats = buildFeatureGroupFeaturesStats(storedUsage);
    } else {
      stats = computeFeatureGroupFeaturesUsage(project, featureGroup, cache);
    }
    cache.featureGroupUsage.put(key, stats);
    return stats;
  }

  /**
   * Public entry point that uses a fresh cache.
   */
  public Map<String, UsedFeature> getFeaturesUsedInModelTrainingForFG(Project project, Featuregroup featureGroup) {
    return getFeaturesUsedInModelTrainingForFG(project, featureGroup, new MetricsCache());
  }

  /**
   * Only views from which at least one model is reached feed this result.
   */
  private Map<String, UsedFeature> getFeaturesUsedInModelTrainingForFG(Project project, Featuregroup featureGroup,
      MetricsCache cache) {
    Map<Boolean, List<FeatureView>> featureViews = getFeatureGroupFeatureViewsSplit(project, featureGroup, cache);
    return getFeaturesUsedInModelTraining(project, featureGroup, featureViews.get(true), cache);
  }

  /**
   * Builds the group's usage map in three passes: views that have models, with their models; views
   * without models, which add only feature-view membership; and derived groups per feature name.
   * The finished map is cached under "id:version".
   */
  private Map<String, UsedFeature> getFeaturesUsedInFeatureGroup(Project project, Featuregroup featureGroup,
      MetricsCache cache)
      throws FeaturestoreException {
    String key = featureGroup.getId() + ":" + featureGroup.getVersion();
    Map<String, UsedFeature> cached = cache.usedFeaturesByFeatureGroup.get(key);
    if (cached != null) {
      return cached;
    }

    Map<Boolean, List<FeatureView>> featureViews = getFeatureGroupFeatureViewsSplit(project, featureGroup, cache);

    Map<String, UsedFeature> usedFeatures = getFeaturesUsedInModelTraining(project, featureGroup,
      featureViews.get(true), cache
    );

    featureViews.get(false)
      .forEach(fv -> fv.getFeatures().stream()
        .filter(f -> f.getFeatureGroup() != null)
        .forEach(f -> {
            // A view feature belongs to this group when its group has the same id, or when this
            // group is an ancestor of the feature's group and has a feature of the same name.
            // Versions are not compared in the first test.
            if (f.getFeatureGroup().getId().equals(featureGroup.getId()) ||
                fromParentFeatureGroup(project, featureGroup, f, cache)) {

              UsedFeature uf = new UsedFeature(f.getName(), featureGroup.getId(), featureGroup.getVersion());
              UsedFeature existing = null;

              // The first occurrence of a key inserts a new entry, and later occurrences reuse it,
              // so one entry gathers all views using that feature. On reuse, the freshly built uf
              // is discarded.
              if (!usedFeatures.containsKey(usedFeatureKey(f.getName(), featureGroup.getId(),
                  featureGroup.getVersion()))) {
                usedFeatures.put(usedFeatureKey(f.getName(), featureGroup.getId(), featureGroup.getVersion()), uf);
                existing = uf;
              } else {
                existing = usedFeatures.get(usedFeatureKey(f.getName(), featureGroup.getId(),
                    featureGroup.getVersion()));
              }

              existing.getFeatureViews().add(new UsedFeatureFV(fv.getName(), fv.getId(), fv.getVersion()));
            }
          }
        )
      );

    // The derived-group map starts with every persisted feature of this group, even those with no
    // derived group, so after this pass each persisted name has an entry. Names that appear only
    // in derived groups also get entries under this group's key, but
    // computeFeatureGroupFeaturesUsage drops them because it emits only persisted names.
    // Derived-group lookups there run with their own fresh cache, not this one.
    getFeaturesUsedInDerivedFeatureGroups(project, featureGroup).forEach((featureName, derivedFGs) -> {
      if (usedFeatures.containsKey(usedFeatureKey(featureName, featureGroup.getId(), featureGroup.getVersion()))) {
        UsedFeature uf = usedFeatures.get(usedFeatureKey(featureName, featureGroup.getId(),
            featureGroup.getVersion()));
        uf.getDerivedFGs().addAll(derivedFGs.stream()
            .map(dfg -> new UsedFeatureDerivedFG(dfg.getName(), dfg.getId(), dfg.getVersion()))
            .collect(Collectors.toSet()));
      }
      else {
        UsedFeature uf = new UsedFeature(featureName, featureGroup.getId(), featureGroup.getVersion());
        uf.setDerivedFGs(derivedFGs.stream()
            .map(dfg -> new UsedFeatureDerivedFG(dfg.getName(), dfg.getId(), dfg.getVersion()))
            .collect(Collectors.toSet()));
        usedFeatures.put(usedFeatureKey(featureName, featureGroup.getId(), featureGroup.getVersion()), uf);
      }
    });
    cache.usedFeaturesByFeatureGroup.put(key, usedFeatures);
    return usedFeatures;
  }

  /**
   * NOT_SUPPORTED overrides the class-level NEVER. A caller inside a transaction may invoke this
   * method, and the container suspends that transaction for the call.
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public List<FeatureGroupFeaturesStats> computeFeatureGroupFeaturesUsage(Project project, Featuregroup featureGroup)
      throws FeaturestoreException {
    return computeFeatureGroupFeaturesUsage(project, featureGroup, new MetricsCache());
  }

  /**
   * Emits one stats entry per persisted feature name, in persisted order, with HUDI spec columns
   * left out for HUDI groups. A name without a usage entry gets empty sets for views, models and
   * derived groups.
   */
  private List<FeatureGroupFeaturesStats> computeFeatureGroupFeaturesUsage(Project project, Featuregroup featureGroup,
      MetricsCache cache)
      throws FeaturestoreException {

    Map<String, UsedFeature> usedFeatures = getFeaturesUsedInFeatureGroup(project, featureGroup, cache);

    return getPersistedFeatureNames(featureGroup).stream()
      .map(
        featureName -> {
            UsedFeature usedFeature = usedFeatures.get(
                usedFeatureKey(featureName, featureGroup.getId(), featureGroup.getVersion())
            );
            FeatureGroupFeaturesStats stats = new FeatureGroupFeaturesStats();
            stats.setFeatureName(featureName);
            stats.setFeatureGroupId(featureGroup.getId());
            stats.setFeatureGroupVersion(featureGroup.getVersion());
            stats.setFeatureGroupName(featureGroup.getName());
            stats.setUsedFeaturesFV(usedFeature != null ? usedFeature.getFeatureViews() : new HashSet<>());
            stats.setUsedFeaturesModels(usedFeature != null ? usedFeature.getModels() : new HashSet<>());
            stats.setUsedFeaturesDerivedFGs(usedFeature != null ? usedFeature.getDerivedFGs() : new HashSet<>());
            return stats;
        }
      ).toList();
  }

  /**
   * Loads view, model and derived-group rows for all usages in three batch queries, groups them by
   * usage key, then builds one stats entry per usage in input order. For example, a view row
   * attached to usage (group 3, "a") lands under "3:a". The key has no version, so two usages with
   * the same group id and name share their sets.
   */
  public List<FeatureGroupFeaturesStats> buildFeatureGroupFeaturesStats(List<FeatureGroupFeatureUsage> usages) {
    Map<String, Set<UsedFeatureFV>> featureViewsByUsage = new HashMap<>();
    Map<String, Set<UsedFeatureModels>> modelsByUsage = new HashMap<>();
    Map<String, Set<UsedFeatureDerivedFG>> derivedFgsByUsage = new HashMap<>();

    // With no usages, the facades are not queried and the result is an empty list.
    if (!usages.isEmpty()) {
      for (FeatureGroupFeatureUsageFeatureView fv :
          featureGroupFeatureUsageFeatureViewFacade.findByUsages(usages)) {
        String key = usageKey(fv.getFeatureGroupFeatureUsage());
        featureViewsByUsage.computeIfAbsent(key, k -> new HashSet<>())
            .add(new UsedFeatureFV(fv.getFvName(), fv.getFvId(), fv.getFvVersion()));
      }

      for (FeatureGroupFeatureUsageModel model :
          featureGroupFeatureUsageModelFacade.findByUsages(usages)) {
        String key = usageKey(model.getFeatureGroupFeatureUsage());
        modelsByUsage.computeIfAbsent(key, k -> new HashSet<>())
            .add(new UsedFeatureModels(model.getModelName(), model.getModelId(),
                model.getModelVersion(), model.getModelVersionId()));
      }

      for (FeatureGroupFeatureUsageDerivedFeatureGroup derivedFg :
          featureGroupFeatureUsageDerivedFeatureGroupFacade.findByUsages(usages)) {
        String key = usageKey(derivedFg.getFeatureGroupFeatureUsage());
        derivedFgsByUsage.computeIfAbsent(key, k -> new HashSet<>())
            .add(new UsedFeatureDerivedFG(derivedFg.getDerivedFeatureGroupName(),
                derivedFg.getDerivedFeatureGroupId(), derivedFg.getDerivedFeatureGroupVersion()));
      }
    }

    return usages.stream()
        .map(usage -> buildFeatureGroupFeaturesStats(usage, featureViewsByUsage, modelsByUsage, derivedFgsByUsage))
        .toList();
  }

  // Merges usage stats of derived features into the stats of the source feature they come from
  public List<FeatureGroupFeaturesStats> buildCanonicalFeatureGroupFeaturesStats(List<FeatureGroupFeatureUsage> usages) {
    if (usages == null || usages.isEmpty()) {
      return List.of();
    }

    // Groups of the rows themselves are seeded here, so a source group that is also one of the
    // rows' groups needs no facade lookup. Rows without a group or group id are skipped and later
    // produce no output.
    Map<Integer, Featuregroup> sourceFeatureGroups = new HashMap<>();
    // If two rows share the same group id and feature name, the later row overwrites the earlier
    // one in this map.
    Map<String, FeatureGroupFeatureUsage> usageByKey = new HashMap<>();
    usages.stream()
        .filter(Objects::nonNull)
        .forEach(usage -> {
          if (usage.getFeatureGroup() != null && usage.getFeatureGroup().getId() != null) {
            sourceFeatureGroups.put(usage.getFeatureGroup().getId(), usage.getFeatureGroup());
            usageByKey.put(usageKey(usage), usage);
          }
        });

    Map<String, FeatureGroupFeaturesStats> canonicalStats = new LinkedHashMap<>();
    // Per-row stats are built first, then each is matched back to its row through the same
    // "groupId:featureName" shape that usageKey produces.
    for (FeatureGroupFeaturesStats stats : buildFeatureGroupFeaturesStats(usages)) {
      FeatureGroupFeatureUsage usage = usageByKey.get(stats.getFeatureGroupId() + ":" + stats.getFeatureName());
      if (usage == null) {
        continue;
      }

      Integer sourceFeatureGroupId = usage.getSourceFeatureGroupId() != null
          ? usage.getSourceFeatureGroupId()
          : usage.getFeatureGroup().getId();
      String sourceFeatureName = usage.getSourceFeatureName() != null
          ? usage.getSourceFeatureName()
          : usage.getFeatureName();
      String canonicalKey = canonicalFeatureKey(sourceFeatureGroupId, sourceFeatureName);

      // The first row mapping to a canonical key creates the entry with the source group's
      // metadata. computeIfAbsent records no mapping when the facade returns null, so a missing
      // source group is looked up again for each new canonical key that refers to it.
      FeatureGroupFeaturesStats canonical = canonicalStats.computeIfAbsent(canonicalKey, ignored -> {
        FeatureGroupFeaturesStats value = new FeatureGroupFeaturesStats();
        value.setFeatureName(sourceFeatureName);
        Featuregroup sourceFeatureGroup = sourceFeatureGroups.computeIfAbsent(sourceFeatureGroupId,
            featuregroupFacade::find);
        if (sourceFeatureGroup != null) {
          value.setFeatureGroupId(sourceFeatureGroup.getId());
          value.setFeatureGroupName(sourceFeatureGroup.getName());
          value.setFeatureGroupVersion(sourceFeatureGroup.getVersion());
        } else {
          value.setFeatureGroupId(sourceFeatureGroupId);
          value.setFeatureGroupName(stats.getFeatureGroupName());
          value.setFeatureGroupVersion(stats.getFeatureGroupVersion());
        }
        return value;
      });
      // Views, models and derived groups of every row mapping to the same source are merged. For
      // example, rows (9, "age", source 5 "age") and (5, "age") yield one entry for group 5 "age"
      // that holds the views of both rows.
      canonical.getUsedFeaturesFV().addAll(stats.getUsedFeaturesFV());
      canonical.getUsedFeaturesModels().addAll(stats.getUsedFeaturesModels());
      canonical.getUsedFeaturesDerivedFGs().addAll(stats.getUsedFeaturesDerivedFGs());
    }

    // LinkedHashMap preserves the order in which canonical keys first appeared.
    return canonicalStats.values().stream().toList();
  }

  /**
   * The usage must have a feature group, since its id, version and name are read directly. A usage
   * key with no collected rows gets fresh empty sets.
   */
  private FeatureGroupFeaturesStats buildFeatureGroupFeaturesStats(FeatureGroupFeatureUsage usage,
      Map<String, Set<UsedFeatureFV>> featureViewsByUsage,
      Map<String, Set<UsedFeatureModels>> modelsByUsage,
      Map<String, Set<UsedFeatureDerivedFG>> derivedFgsByUsage) {
    FeatureGroupFeaturesStats stats = new FeatureGroupFeaturesStats();
    stats.setFeatureName(usage.getFeatureName());
    stats.setFeatureGroupId(usage.getFeatureGroup().getId());
    stats.setFeatureGroupVersion(usage.getFeatureGroup().getVersion());
    stats.setFeatureGroupName(usage.getFeatureGroup().getName());
    String key = usageKey(usage);
    stats.setUsedFeaturesFV(featureViewsByUsage.getOrDefault(key, new HashSet<>()));
    stats.setUsedFeaturesModels(modelsByUsage.getOrDefault(key, new HashSet<>()));
    stats.setUsedFeaturesDerivedFGs(derivedFgsByUsage.getOrDefault(key, new HashSet<>()));
    return stats;
  }

  /**
   * The key is group id and feature name without version. For example, group 12 and "price" give
   * "12:price". A null usage or group gets an empty key.
   */
  private String usageKey(FeatureGroupFeatureUsage usage) {
    if (usage == null || usage.getFeatureGroup() == null) {
      return "";
    }
    return usage.getFeatureGroup().getId() + ":" + usage.getFeatureName();
  }

  /**
   * Maps each feature name to the transitively derived groups that contain a feature with that
   * name. For example, if G has {a, b} and derived D has {a, c}, the result is {a: [D], b: [], c:
   * [D]}. A derived group whose feature names cannot be read, throwing a RuntimeException, is
   * logged and skipped.
   */
  private Map<String, List<Featuregroup>> getFeaturesUsedInDerivedFeatureGroups(Project project,
      Featuregroup featureGroup)
      throws FeaturestoreException {
    Map<String, List<Featuregroup>> derivedFeatures = getPersistedFeatureNames(featureGroup)
        .stream()
        .collect(Collectors.toMap(featureName -> featureName, featureName -> new ArrayList<>()));

    getDerivedFeatureGroups(project, featureGroup)
        .forEach(derivedFG -> {
          try {
            getPersistedFeatureNames(derivedFG).forEach(
              featureName -> {
                if (derivedFeatures.containsKey(featureName)) {
                  derivedFeatures.get(featureName).add(derivedFG);
                } else {
                  // A mutable list is created so that further derived groups with the same name
                  // can be appended.
                  derivedFeatures.put(featureName, new ArrayList<>(List.of(derivedFG)));
                }
            });
          } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING,
                "Error getting persisted features in feature group " + derivedFG.getName() +
                    "v" + derivedFG.getVersion() + ": {0}", e.getMessage());
          }
        });
    return derivedFeatures;
  }

  /**
   * For each view with models, every feature attributed to this group gets the view added and all
   * models reached from that view merged in. For example, if views V1 (models m1) and V2 (models
   * m2) both use "age", the "age" entry holds views {V1, V2} and models {m1, m2}. Per-view models
   * come through the cached downstream links.
   */
  private Map<String, UsedFeature> getFeaturesUsedInModelTraining(Project project, Featuregroup featureGroup,
      List<FeatureView> modelFeatureViews, MetricsCache cache) {
    Map<String, UsedFeature> usedFeatures = new HashMap<>();

    modelFeatureViews.forEach(fv -> fv.getFeatures().stream()
      .filter(f -> f.getFeatureGroup() != null)
      .forEach(f -> {
            if (f.getFeatureGroup().getId().equals(featureGroup.getId()) ||
                fromParentFeatureGroup(project, featureGroup, f, cache)) {

              UsedFeature uf = new UsedFeature(f.getName(), featureGroup.getId(), featureGroup.getVersion());
              UsedFeature existing = null;

              if (!usedFeatures.containsKey(usedFeatureKey(f.getName(), featureGroup.getId(),
                  featureGroup.getVersion()))) {
                usedFeatures.put(usedFeatureKey(f.getName(), featureGroup.getId(),
                  featureGroup.getVersion()), uf);
                existing = uf;
              } else {
                existing = usedFeatures.get(usedFeatureKey(f.getName(), featureGroup.getId(),
                    featureGroup.getVersion()));
              }

              existing.getFeatureViews().add(new UsedFeatureFV(fv.getName(), fv.getId(), fv.getVersion()));

              Set<UsedFeatureModels> models = getFeatureViewModels(fv, project, cache);
              existing.getModels().addAll(models);
            }
      }));
    return usedFeatures;
  }

  /**
   * Public entry point that uses a fresh cache.
   */
  public Map<Boolean, List<FeatureView>> getFeatureGroupFeatureViewsSplit(Project project, Featuregroup featureGroup) {
    return getFeatureGroupFeatureViewsSplit(project, featureGroup, new MetricsCache());
  }

  // true: feature views that have models, false: feature views without models
  private Map<Boolean, List<FeatureView>> getFeatureGroupFeatureViewsSplit(Project project, Featuregroup featureGroup,
      MetricsCache cache) {
    // Views are taken from the cached per-group list, so the split costs one model lookup per
    // view, and those lookups are themselves cached.
    List<FeatureView> featureViews = getFeatureGroupFeatureViews(project, featureGroup, cache);
    return featureViews.stream().collect(
        Collectors.partitioningBy(fv -> !getFeatureViewModels(fv, project, cache).isEmpty())
    );
  }

  /**
   * Public entry point that uses a fresh cache.
   */
  public List<FeatureView> getFeatureGroupFeatureViews(Project project, Featuregroup featuregroup) {
    return getFeatureGroupFeatureViews(project, featuregroup, new MetricsCache());
  }

  /**
   * Collects feature view nodes linked directly downstream of the group and downstream of every
   * transitively derived group. Deleted links are not filtered here. The merged list is
   * deduplicated with distinct(), which relies on FeatureView equality, and cached under
   * "id:version".
   */
  private List<FeatureView> getFeatureGroupFeatureViews(Project project, Featuregroup featuregroup,
      MetricsCache cache) {
    String key = featuregroup.getId() + ":" + featuregroup.getVersion();
    List<FeatureView> cached = cache.featureViewsByFeatureGroup.get(key);
    if (cached != null) {
      return cached;
    }

    List<ProvExplicitLink> downstream = getFeatureGroupLinksDownstream(project, featuregroup, cache);
    List<FeatureView> featureViews = new ArrayList<>(downstream.stream()
        .filter(pvLink -> pvLink.getNode() instanceof FeatureView)
        .map(node -> (FeatureView) node.getNode())
        .toList());

    getDerivedFeatureGroups(project, featuregroup, cache)
        .forEach(dfg -> {
          // A failure for one derived group is logged and skipped, so views of the other derived
          // groups are still collected.
          try {
            featureViews.addAll(getFeatureGroupLinksDownstream(project, dfg, cache)
                .stream()
                .filter(pvLink -> pvLink.getNode() instanceof FeatureView)
                .map(node -> (FeatureView) node.getNode())
                .toList());
          } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error getting feature views for derived feature group {0}: {1}",
                new Object[]{dfg.getName(), e.getMessage()});
          }
        });

    List<FeatureView> unique = featureViews.stream().distinct().toList();
    cache.featureViewsByFeatureGroup.put(key, unique);
    return unique;
  }

  /**
   * Collects the ids of the view's own feature groups, plus, for each feature group linked
   * upstream of the view, that group and its directly linked upstream and downstream groups.
   * Returns an empty list for a null project or view. The order follows a HashSet and is
   * unspecified.
   */
  public List<Integer> getAffectedFeatureGroupIds(Project project, FeatureView featureView) {
    if (project == null || featureView == null) {
      return List.of();
    }

    MetricsCache cache = new MetricsCache();
    Set<Integer> ids = new HashSet<>();
    if (featureView.getFeatures() != null) {
      featureView.getFeatures().stream()
          .filter(feature -> feature.getFeatureGroup() != null && feature.getFeatureGroup().getId() != null)
          .map(feature -> feature.getFeatureGroup().getId())
          .forEach(ids::add);
    }

    getFeatureViewLinksUpstream(project, featureView, cache).stream()
        .filter(link -> link.getNode() instanceof Featuregroup)
        .map(link -> (Featuregroup) link.getNode())
        .forEach(fg -> collectFeatureGroupTree(project, fg, ids, cache));

    return ids.stream().distinct().collect(Collectors.toList());
  }

  /**
   * Returns the group's id together with the ids of the groups directly linked to it in either
   * direction. A null project or group gives an empty list.
   */
  public List<Integer> getAffectedFeatureGroupIds(Project project, Featuregroup featureGroup) {
    if (project == null || featureGroup == null) {
      return List.of();
    }

    MetricsCache cache = new MetricsCache();
    Set<Integer> ids = new HashSet<>();
    collectFeatureGroupTree(project, featureGroup, ids, cache);
    return ids.stream().distinct().collect(Collectors.toList());
  }

  /**
   * Reads only the nodes of the top-level links returned in each direction, not their nested
   * links, and includes deleted links. A group or linked node without an id adds nothing.
   */
  private void collectFeatureGroupTree(Project project, Featuregroup featureGroup, Set<Integer> ids,
      MetricsCache cache) {
    if (featureGroup == null || featureGroup.getId() == null) {
      return;
    }

    ids.add(featureGroup.getId());
    getFeatureGroupLinksUpstream(project, featureGroup, cache).stream()
        .filter(link -> link.getNode() instanceof Featuregroup)
        .map(link -> (Featuregroup) link.getNode())
        .map(Featuregroup::getId)
        .filter(id -> id != null)
        .forEach(ids::add);

    getFeatureGroupLinksDownstream(project, featureGroup, cache).stream()
        .filter(link -> link.getNode() instanceof Featuregroup)
        .map(link -> (Featuregroup) link.getNode())
        .map(Featuregroup::getId)
        .filter(id -> id != null)
        .forEach(ids::add);
  }

  /**
   * Convenience overload that runs the check with its own fresh cache.
   */
  private boolean fromParentFeatureGroup(Project project, Featuregroup featuregroup,
      TrainingDatasetFeature trainingDatasetFeature) {
    return fromParentFeatureGroup(project, featuregroup, trainingDatasetFeature, new MetricsCache());
  }

  /**
   * True when featuregroup is an ancestor of the feature's own group and also has a feature with
   * the same name. The && short-circuits, so feature names are loaded only when the ancestry check
   * passes. Any exception is logged and treated as false.
   */
  private boolean fromParentFeatureGroup(Project project, Featuregroup featuregroup,
      TrainingDatasetFeature trainingDatasetFeature, MetricsCache cache) {
    try {
      return getAncestorFeatureGroups(project, trainingDatasetFeature.getFeatureGroup(), cache)
          .stream()
          .anyMatch(fg -> fg.getId().equals(featuregroup.getId())) &&
        featuregroupController.getFeatures(featuregroup).stream()
          .anyMatch(f -> f.getName().equals(trainingDatasetFeature.getName())
        );
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Error getting parent feature groups: {0}", e.getMessage());
      return false;
    }
  }

  /**
   * Convenience overload that uses a fresh cache.
   */
  private List<Featuregroup> getParentFeatureGroups(Project project, Featuregroup featureGroup) {
    return getParentFeatureGroups(project, featureGroup, new MetricsCache());
  }

  /**
   * Returns direct parents only, from non-deleted upstream links whose node is a feature group.
   */
  private List<Featuregroup> getParentFeatureGroups(Project project, Featuregroup featureGroup,
      MetricsCache cache) {
    List<ProvExplicitLink> upstream = getFeatureGroupLinksUpstream(project, featureGroup, cache);
    return upstream.stream()
        .filter(pvLink -> !pvLink.isDeleted())
        .filter(pvLink -> pvLink.getNode() instanceof Featuregroup)
        .map(node -> (Featuregroup) node.getNode())
        .toList();
  }

  /**
   * Returns all transitive parents, deduplicated by id. For example, if C is derived from B and B
   * from A, the ancestors of C are {B, A}. The start group is removed in case a cycle leads back
   * to it. Returns an empty list for a null group or id.
   */
  private List<Featuregroup> getAncestorFeatureGroups(Project project, Featuregroup featureGroup, MetricsCache cache) {
    if (featureGroup == null || featureGroup.getId() == null) {
      return List.of();
    }
    Map<Integer, Featuregroup> result = new HashMap<>();
    collectAncestorFeatureGroups(project, featureGroup, cache, result, new HashSet<>());
    result.remove(featureGroup.getId());
    return result.values().stream().toList();
  }

  private void collectAncestorFeatureGroups(Project project, Featuregroup featureGroup, MetricsCache cache,
      Map<Integer, Featuregroup> result, Set<Integer> visited) {
    // The visited set, keyed by id, stops cycles and repeated walks through shared ancestors. A
    // group with a null id ends the walk at that point.
    if (featureGroup == null || featureGroup.getId() == null || !visited.add(featureGroup.getId())) {
      return;
    }

    // A parent without an id is still walked, but it is not recorded in the result.
    getParentFeatureGroups(project, featureGroup, cache).forEach(parent -> {
      if (parent.getId() != null) {
        result.put(parent.getId(), parent);
      }
      collectAncestorFeatureGroups(project, parent, cache, result, visited);
    });
  }

  /**
   * Public entry point that uses a fresh cache.
   */
  public List<Featuregroup> getDerivedFeatureGroups(Project project, Featuregroup featureGroup) {
    return getDerivedFeatureGroups(project, featureGroup, new MetricsCache());
  }

  /**
   * Returns all transitively derived groups, deduplicated by id and in unspecified order. Returns
   * an empty list for a null group or id.
   */
  private List<Featuregroup> getDerivedFeatureGroups(Project project, Featuregroup featureGroup, MetricsCache cache) {
    if (featureGroup == null || featureGroup.getId() == null) {
      return List.of();
    }
    Map<Integer, Featuregroup> result = new HashMap<>();
    collectDerivedFeatureGroups(project, featureGroup, cache, result, new HashSet<>());
    return result.values().stream().toList();
  }

  private void collectDerivedFeatureGroups(Project project, Featuregroup featureGroup, MetricsCache cache,
      Map<Integer, Featuregroup> result, Set<Integer> visited) {
    // Same guard as the ancestor walk: visiting by id ends cycles and shared branches.
    if (featureGroup == null || featureGroup.getId() == null || !visited.add(featureGroup.getId())) {
      return;
    }

    List<ProvExplicitLink> downstream = getFeatureGroupLinksDownstream(project, featureGroup, cache);
    downstream.stream()
        .filter(pvLink -> !pvLink.isDeleted())
        .filter(pvLink -> pvLink.getNode() instanceof Featuregroup)
        .map(node -> (Featuregroup) node.getNode())
        .forEach(dfg -> {
          if (dfg.getId() != null) {
            result.put(dfg.getId(), dfg);
          }
          collectDerivedFeatureGroups(project, dfg, cache, result, visited);
        });
  }

  /**
   * Public entry point that uses a fresh cache.
   */
  public Set<UsedFeatureModels> getFeatureViewModels(FeatureView featureView, Project project) {
    return getFeatureViewModels(featureView, project, new MetricsCache());
  }

  // Models linked to the feature view directly or through one of its training datasets
  private Set<UsedFeatureModels> getFeatureViewModels(FeatureView featureView, Project project, MetricsCache cache) {
    // Each model is reported as model name, model id, model version number and model version id.
    // Results are collected into a set, so a model reached both directly and through a training
    // dataset is reported once if the entries are equal.
    List<ProvExplicitLink> downstream = getFeatureViewLinksDownstream(project, featureView, cache);
    return downstream.stream()
        .filter(pvLink -> !pvLink.isDeleted())
        .filter(pvLink -> {
          // A training dataset link is kept only when it has nested downstream links. Any other
          // node type is dropped.
          if (pvLink.getNode() instanceof ModelVersion) {
            return true;
          } else if (pvLink.getNode() instanceof TrainingDataset) {
            return !pvLink.getDownstream().isEmpty();
          }
          return false;
        })
        .map(node -> {
          if (node.getNode() instanceof ModelVersion) {
            ModelVersion modelVersion = (ModelVersion) node.getNode();
            return List.of(new UsedFeatureModels(modelVersion.getModel().getName(), modelVersion.getModel().getId(),
                modelVersion.getVersion(), modelVersion.getId()));
          } else if (node.getNode() instanceof TrainingDataset) {
            // Only model version children of the training dataset are mapped. Other child node
            // types become null and are filtered out, and child links are not filtered for
            // deletion.
            List<ProvExplicitLink> tdChildren = node.getDownstream();
            return tdChildren.stream()
                .map(tdChild -> {
                  if (tdChild.getNode() instanceof ModelVersion) {
                    ModelVersion modelVersion = (ModelVersion) tdChild.getNode();
                    return new UsedFeatureModels(modelVersion.getModel().getName(), modelVersion.getModel().getId(),
                        modelVersion.getVersion(), modelVersion.getId());
                  }
                  return null;
                })
                .filter(Objects::nonNull)
                .toList();
          }
          return null;
        })
        .filter(Objects::nonNull)
        .flatMap(Collection::stream)
        .collect(Collectors.toSet());
  }

  /**
   * Public entry point that uses a fresh cache.
   */
  public List<Featuregroup> getNonDerivedParentsForFV(Project project, FeatureView featureView) {
    return getNonDerivedParentsForFV(project, featureView, new MetricsCache());
  }

  /**
   * Unions the non-derived roots of every live feature group linked upstream of the view, keyed by
   * id, so a root reached through several groups appears once. A view with no upstream links gives
   * an empty list.
   */
  private List<Featuregroup> getNonDerivedParentsForFV(Project project, FeatureView featureView, MetricsCache cache) {
    Map<Integer, Featuregroup> result = new HashMap<>();
    List<ProvExplicitLink> upstream = getFeatureViewLinksUpstream(project, featureView, cache);
    if (upstream.isEmpty()) {
      return new ArrayList<>();
    }

    upstream = upstream.stream()
        .filter(pvLink -> !pvLink.isDeleted())
        .filter(pvLink -> pvLink.getNode() instanceof Featuregroup)
        .collect(Collectors.toList());

    for (ProvExplicitLink link : upstream) {
      Featuregroup parentFG = (Featuregroup) link.getNode();
      List<Featuregroup> parentNonDerived = getNonDerivedParentsForFG(project, parentFG, cache);
      for (Featuregroup pfg : parentNonDerived) {
        result.put(pfg.getId(), pfg);
      }
    }
    return result.values().stream().toList();
  }

  /**
   * Public entry point that uses a fresh cache.
   */
  public List<Featuregroup> getNonDerivedParentsForFG(Project project, Featuregroup featureGroup) {
    return getNonDerivedParentsForFG(project, featureGroup, new MetricsCache());
  }

  /**
   * Public entry point that uses a fresh cache.
   */
  public SourceFeatureRef getCanonicalSourceFeature(Project project, Featuregroup featureGroup, String featureName) {
    return getCanonicalSourceFeature(project, featureGroup, featureName, new MetricsCache());
  }

  // A feature group without upstream links is its own non-derived root
  private List<Featuregroup> getNonDerivedParentsForFG(Project project, Featuregroup featureGroup, MetricsCache cache) {
    Map<Integer, Featuregroup> result = new HashMap<>();
    List<ProvExplicitLink> upstream = getFeatureGroupLinksUpstream(project, featureGroup, cache);
    if (upstream.isEmpty()) {
      return new ArrayList<>(List.of(featureGroup));
    }

    upstream = upstream.stream()
        .filter(pvLink -> !pvLink.isDeleted())
        .filter(pvLink -> pvLink.getNode() instanceof Featuregroup)
        .collect(Collectors.toList());

    for (ProvExplicitLink link : upstream) {
      Featuregroup parentFG = (Featuregroup) link.getNode();
      List<Featuregroup> parentNonDerived = getNonDerivedParentsForFG(project, parentFG, cache);
      for (Featuregroup pfg : parentNonDerived) {
        result.put(pfg.getId(), pfg);
      }
    }
    return result.values().stream().toList();
  }

  /**
   * For a null group or group id, the reference keeps only the feature name. For a null name, it
   * points at the group itself with no name.
   */
  private SourceFeatureRef getCanonicalSourceFeature(Project project, Featuregroup featureGroup, String featureName,
      MetricsCache cache) {
    if (featureGroup == null || featureGroup.getId() == null) {
      return new SourceFeatureRef(null, null, featureName);
    }
    if (featureName == null) {
      return new SourceFeatureRef(featureGroup.getId(), featureGroup.getVersion(), null);
    }

    // the root with the lowest id that contains the feature is taken as its source
    List<Featuregroup> matchingParents = getNonDerivedParentsForFG(project, featureGroup, cache).stream()
        .filter(Objects::nonNull)
        .filter(parent -> parent.getId() != null)
        .filter(parent -> featureGroupContainsFeature(parent, featureName))
        .sorted((left, right) -> Integer.compare(left.getId(), right.getId()))
        .toList();

    // If no root holds the name, the feature is attributed to the group it was asked about.
    if (!matchingParents.isEmpty()) {
      Featuregroup source = matchingParents.get(0);
      return new SourceFeatureRef(source.getId(), source.getVersion(), featureName);
    }

    return new SourceFeatureRef(featureGroup.getId(), featureGroup.getVersion(), featureName);
  }

  /**
   * Only cached, stream and on-demand groups are checked, by exact name match against persisted
   * feature names. A null group, a null name, a missing type or any other type gives false.
   */
  private boolean featureGroupContainsFeature(Featuregroup featureGroup, String featureName) {
    if (featureGroup == null || featureName == null || featureGroup.getFeaturegroupType() == null) {
      return false;
    }

    FeaturegroupType featuregroupType = featureGroup.getFeaturegroupType();
    switch (featuregroupType) {
      case CACHED_FEATURE_GROUP:
      case STREAM_FEATURE_GROUP:
      case ON_DEMAND_FEATURE_GROUP:
        return getPersistedFeatureNames(featureGroup).stream()
            .anyMatch(featureName::equals);
      default:
        return false;
    }
  }

  /**
   * Reads feature names from the type-specific sub-entity in stored order. Cached and stream
   * groups drop HUDI spec columns when their time-travel format is HUDI, while on-demand names are
   * returned unfiltered. A missing sub-entity, a missing feature list, a null type or any other
   * type gives an empty list.
   */
  @VisibleForTesting List<String> getPersistedFeatureNames(Featuregroup featureGroup) {
    if (featureGroup == null || featureGroup.getFeaturegroupType() == null) {
      return List.of();
    }

    switch (featureGroup.getFeaturegroupType()) {
      case CACHED_FEATURE_GROUP:
        if (featureGroup.getCachedFeaturegroup() != null
            && featureGroup.getCachedFeaturegroup().getCachedFeatures() != null) {
          List<String> cachedFeatureNames = featureGroup.getCachedFeaturegroup().getCachedFeatures().stream()
              .map(CachedFeature::getName)
              .toList();
          if (featureGroup.getCachedFeaturegroup().getTimeTravelFormat() == TimeTravelFormat.HUDI) {
            return dropHudiSpecFeatureNames(cachedFeatureNames);
          }
          return cachedFeatureNames;
        }
        return List.of();
      case STREAM_FEATURE_GROUP:
        if (featureGroup.getStreamFeatureGroup() != null
            && featureGroup.getStreamFeatureGroup().getCachedFeatures() != null) {
          List<String> streamFeatureNames = featureGroup.getStreamFeatureGroup().getCachedFeatures().stream()
              .map(CachedFeature::getName)
              .toList();
          if (featureGroup.getStreamFeatureGroup().getTimeTravelFormat() == TimeTravelFormat.HUDI) {
            return dropHudiSpecFeatureNames(streamFeatureNames);
          }
          return streamFeatureNames;
        }
        return List.of();
      case ON_DEMAND_FEATURE_GROUP:
        if (featureGroup.getOnDemandFeaturegroup() != null
            && featureGroup.getOnDemandFeaturegroup().getFeatures() != null) {
          return featureGroup.getOnDemandFeaturegroup().getFeatures().stream()
              .map(OnDemandFeature::getName)
              .toList();
        }
        return List.of();
      default:
        return List.of();
    }
  }

  /**
   * Keeps the order of the remaining names and removes every name listed in
   * FeaturestoreConstants.HUDI_SPEC_FEATURE_NAMES.
   */
  private List<String> dropHudiSpecFeatureNames(List<String> featureNames) {
    return featureNames.stream()
        .filter(featureName -> !FeaturestoreConstants.HUDI_SPEC_FEATURE_NAMES.contains(featureName))
        .collect(Collectors.toList());
  }

  /**
   * True when a non-deleted feature group appears anywhere above one of the model's live direct
   * upstream links. The direct upstream node itself is not tested. A provenance failure is logged
   * and leaves the list empty, so the answer becomes false. This lookup does not use a
   * MetricsCache.
   */
  public boolean modelUsingFeatures(Project project, ModelVersion modelVersion) {
    List<ProvExplicitLink> upstream = new ArrayList<>();
    try {
      upstream = provCtrl.modelLinks(project, modelVersion, -1, 0)
          .getUpstream();
    } catch (FeaturestoreException | GenericException | DatasetException e) {
      LOGGER.log(Level.WARNING, "Error getting feature view links: {0}", e.getMessage());
    }
    // The method returns on the first matching feature group, so the remaining upstream links are
    // not expanded.
    for (ProvExplicitLink link : upstream.stream().filter(node -> !node.isDeleted()).collect(Collectors.toList())) {
      List<ProvExplicitLink> allUpstream = getAllUpstreamLinks(link);
      for (ProvExplicitLink upLink : allUpstream) {
        if (upLink.getNode() instanceof Featuregroup && !upLink.isDeleted()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Flattens the nested upstream links below the node depth-first, excluding the node itself. A
   * deleted node contributes nothing, and its children are not explored.
   */
  private List<ProvExplicitLink> getAllUpstreamLinks(ProvExplicitLink node) {
    List<ProvExplicitLink> allUpstream = new ArrayList<>();
    List<ProvExplicitLink> upstream = new ArrayList<>();
    if (!node.isDeleted()) {
      upstream = node.getUpstream();
    }
    allUpstream.addAll(upstream);
    for (ProvExplicitLink link : upstream) {
      allUpstream.addAll(getAllUpstreamLinks(link));
    }
    return allUpstream;
  }

  /**
   * Builds the key for UsedFeature maps. For example, ("age", 5, 1) gives "age-5-1".
   */
  private String usedFeatureKey(String featureName, Integer fgId, Integer fgVersion) {
    return String.format("%s-%d-%d", featureName, fgId, fgVersion);
  }

  /**
   * Builds the key for source features. For example, (5, "age") gives "5:age", with no version.
   */
  private String canonicalFeatureKey(Integer fgId, String featureName) {
    return String.format("%d:%s", fgId, featureName);
  }
}
