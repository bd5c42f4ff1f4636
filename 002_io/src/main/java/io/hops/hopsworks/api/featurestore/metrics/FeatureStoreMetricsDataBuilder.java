/*
 * Builds the REST payloads for a project's feature store metrics: a listing of every available
 * metric, stored time-series values for ordinary metrics, a paged list of where features are used,
 * and a histogram of how many models or feature views use each feature. The public build(String)
 * entry point dispatches on the metric name to one of three builders. Each builder always sets an
 * href but loads data only when the request expands METRICS. Both feature-usage builders first
 * call migrateFeatureUsageData, which may log a recompute event and sets a flag in the DTO. The
 * histogram is read from a per-project cache when one exists, otherwise recomputed from stored
 * usage rows.
 */
package io.hops.hopsworks.api.featurestore.metrics;

import com.google.common.base.Strings;

import io.hops.hopsworks.api.featurestore.featuregroup.FeaturegroupBuilder;
import io.hops.hopsworks.api.featurestore.featureview.FeatureViewBuilder;
import io.hops.hopsworks.api.modelregistry.models.ModelsBuilder;
import io.hops.hopsworks.api.modelregistry.models.dto.ModelDTO;
import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureStoreMetricsDataFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupDTO;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewDTO;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewFacade;
import io.hops.hopsworks.common.featurestore.metrics.FeatureGroupFeaturesStats;
import io.hops.hopsworks.common.featurestore.metrics.FeatureStoreMetricsController;
import io.hops.hopsworks.common.featurestore.metrics.FeatureStoreMetricsEventController;
import io.hops.hopsworks.common.featurestore.metrics.FeatureUsageHistogramCache;
import io.hops.hopsworks.common.featurestore.metrics.FeatureUsageHistogramCacheController;
import io.hops.hopsworks.common.models.version.ModelVersionFacade;
import io.hops.hopsworks.exceptions.FeatureStoreMetricsException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsage;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetric;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricsData;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * With TransactionAttributeType.NEVER the container refuses calls made while the caller has an
 * active transaction, so these builders must be invoked from non-transactional code.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeatureStoreMetricsDataBuilder {
  private static Logger LOGGER = Logger.getLogger(FeatureStoreMetricsDataBuilder.class.getName());

  @EJB
  private FeatureStoreMetricsDataFacade featureStoreMetricsDataFacade;
  @EJB
  private FeatureGroupFeatureUsageFacade featureGroupFeatureUsageFacade;
  @EJB
  private FeaturestoreFacade featurestoreFacade;
  @EJB
  private FeaturegroupFacade featuregroupFacade;
  @EJB
  private FeaturegroupController featuregroupController;
  @EJB
  private FeatureStoreMetricsController featureStoreMetricsController;
  @EJB
  private FeatureStoreMetricsEventController fsmEventController;
  @EJB
  private FeatureViewFacade featureViewFacade;
  @EJB
  private ModelVersionFacade modelVersionFacade;
  @EJB
  private FeaturegroupBuilder featuregroupBuilder;
  @EJB
  private FeatureViewBuilder featureViewBuilder;
  @EJB
  private ModelsBuilder modelsBuilder;
  @EJB
  private FeatureUsageHistogramCacheController featureUsageHistogramCacheController;

  /**
   * Page size used by getFeatureUsages when the request gives no limit.
   */
  private static final Integer DEFAULT_LIMIT = 50;

  /**
   * Appends the PROJECT resource name, the project id, the METRICS resource name and the metric's
   * own name to the base URI, so each metric gets an href under its project's metrics path.
   */
  private URI uri(UriInfo uriInfo, Project project, FeatureStoreMetric metric) {
    return uriInfo.getBaseUriBuilder()
        .path(ResourceRequest.Name.PROJECT.toString())
        .path(Integer.toString(project.getId()))
        .path(ResourceRequest.Name.METRICS.toString())
        .path(metric.getName())
        .build();
  }

  /**
   * A null request counts as not expanded; the builders rely on this so that they only read the
   * request's filter, sort, limit and offset inside their expand branch, where the request is
   * known to be non-null.
   */
  public boolean expand(ResourceRequest resourceRequest) {
    return resourceRequest != null && resourceRequest.contains(ResourceRequest.Name.METRICS);
  }

  /**
   * Lists every FeatureStoreMetric constant with its name, description, return type and href; the
   * count is the number of enum constants, and no paging or filtering is applied.
   */
  public FeaturestoreMetricsMetadataDTO buildMetadata(UriInfo uriInfo, Project project) {
    FeaturestoreMetricsMetadataDTO metadata = new FeaturestoreMetricsMetadataDTO();
    metadata.setHref(uriInfo.getBaseUriBuilder()
        .path(ResourceRequest.Name.PROJECT.toString())
        .path(Integer.toString(project.getId()))
        .path(ResourceRequest.Name.METRICS.toString())
        .build());
    metadata.setItems(Arrays.stream(FeatureStoreMetric.values()).map(metric -> {
      FeaturestoreMetricsMetadataDTO dto =
          new FeaturestoreMetricsMetadataDTO(metric.getName(),metric.getDescription(), metric.getReturnType());
      dto.setHref(uri(uriInfo,project, metric));
      return dto;
    }).collect(Collectors.toList()));
    metadata.setCount((long) FeatureStoreMetric.values().length);
    return metadata;
  }

  /**
   * Names are matched case-insensitively against the two feature-usage metrics, and any other name
   * is resolved through FeatureStoreMetric.fromName; metricName must not be null, since
   * equalsIgnoreCase is called on it. The project always comes from the feature store.
   */
  public FeatureStoreMetricsDataDTO build(UriInfo uriInfo, ResourceRequest resourceRequest, Users user,
      Featurestore featurestore, String metricName)
      throws FeatureStoreMetricsException {
    if (metricName.equalsIgnoreCase(FeatureStoreMetric.FEATURE_USAGE.getName())) {
      return buildFeatureUsage(uriInfo, resourceRequest, featurestore, featurestore.getProject(), user);
    }
    if(metricName.equalsIgnoreCase(FeatureStoreMetric.FEATURE_USAGE_HISTOGRAM.getName())) {
      return buildFeatureUsageHistogram(uriInfo, resourceRequest, featurestore, featurestore.getProject());
    }
    return build(uriInfo, resourceRequest, featurestore.getProject(), FeatureStoreMetric.fromName(metricName));
  }

  /**
   * Returns only the href unless expanded; when expanded, it maps each stored row to an (instant,
   * value) item, using the request's sort and filter. The count comes from the facade's
   * CollectionInfo, not from the size of the mapped list.
   */
  public FeatureStoreMetricsDataDTO build(UriInfo uriInfo, ResourceRequest resourceRequest, Project project,
      FeatureStoreMetric metric) {
    FeatureStoreMetricsDataDTO featureStoreMetricsDataDTO = new FeatureStoreMetricsDataDTO();
    featureStoreMetricsDataDTO.setHref(uri(uriInfo,project, metric));
    featureStoreMetricsDataDTO.setExpand(expand(resourceRequest));

    if (featureStoreMetricsDataDTO.isExpand()) {
      // Get metric data for this project
      AbstractFacade.CollectionInfo<FeatureStoreMetricsData> collectionInfo =
          featureStoreMetricsDataFacade.fetchMetricValues(project, metric, resourceRequest.getSort(),
              resourceRequest.getFilter());

      List<FeatureStoreMetricsDataDTO> dtos = collectionInfo.getItems().stream()
          .map(m -> new FeatureStoreMetricsDataDTO(m.getTimestamp(), m.getValue())).collect(Collectors.toList());
      featureStoreMetricsDataDTO.addItems(dtos);
      featureStoreMetricsDataDTO.setCount(collectionInfo.getCount());
    }
    return featureStoreMetricsDataDTO;
  }

  /**
   * Histogram buckets group features by how many models, or feature views, use them; the total
   * count is never set on this DTO, only the items.
   */
  public FeatureStoreMetricsDataDTO buildFeatureUsageHistogram(UriInfo uriInfo, ResourceRequest resourceRequest,
                                                              Featurestore featurestore, Project project) {
    FeatureStoreMetricsDataDTO featureUsageDTO =  new FeatureUsageHistogramDTO();
    featureUsageDTO.setHref(uri(uriInfo, project, FeatureStoreMetric.FEATURE_USAGE_HISTOGRAM));
    featureUsageDTO.setExpand(expand(resourceRequest));

    if (featureUsageDTO.isExpand()) {
      // Tells the client whether a usage recompute was just requested, in which case the histogram
      // may still be empty or stale.
      boolean migrating = migrateFeatureUsageData(project);
      ((FeatureUsageHistogramDTO)featureUsageDTO).setFeatureUsageRecomputeInProgress(migrating);
      // The feature group name filter and the histogram type are both taken from the request
      // filter. With no filter, or no histogram entry in it, the type defaults to MODELS.
      String featureGroupName = resourceRequest.getFilter()!=null?
          featureStoreMetricsDataFacade.getFeatureGroupFilter(resourceRequest.getFilter()):null;
      FeatureUsageHistogramType type = resourceRequest.getFilter()!=null?
          featureStoreMetricsDataFacade.getHistogramFilter(resourceRequest.getFilter())==null?
              FeatureUsageHistogramType.MODELS:
              FeatureUsageHistogramType.fromString(
              featureStoreMetricsDataFacade.getHistogramFilter(resourceRequest.getFilter())):
          FeatureUsageHistogramType.MODELS; 

      List<FeatureStoreMetricsDataDTO> histogramItems = new ArrayList<>();
      // The cache helper returns false only when the project has no cache, so an existing but
      // empty cache yields an empty histogram instead of a recompute. A type other than MODELS or
      // FEATURE_VIEW leaves the list empty.
      if (!buildFeatureUsageHistogramFromCache(project, type, featureGroupName, histogramItems)) {
        if (type == FeatureUsageHistogramType.MODELS) {
          buildFeatureUsageHistogramForModels(featurestore, histogramItems, featureGroupName);
        } else if (type == FeatureUsageHistogramType.FEATURE_VIEW) {
          buildFeatureUsageHistogramForFeatureViews(featurestore, histogramItems, featureGroupName);
        }
      }
      featureUsageDTO.addItems(histogramItems);
    }
    return featureUsageDTO;
  }

  /**
   * The cached map's key is the number of users, either models or feature views, of the features
   * listed under it. Features are kept when no group filter is set or when their group name
   * contains the filter as a case-sensitive substring. For example, a bucket 3 holding a feature
   * from "sales" and one from "users", filtered by "sal", becomes bucket 3 with only the first
   * feature. Buckets left empty by the filter are dropped.
   */
  private boolean buildFeatureUsageHistogramFromCache(Project project,
                                                      FeatureUsageHistogramType type,
                                                      String featureGroupName,
                                                      List<FeatureStoreMetricsDataDTO> histogramItems) {
    Optional<FeatureUsageHistogramCache> cache = featureUsageHistogramCacheController.read(project);

    if (!cache.isPresent()) {
      return false;
    }
    Map<Integer, List<FeatureUsageHistogramCache.FeatureUsageHistogramFeature>> groupedUsage =
        type == FeatureUsageHistogramType.FEATURE_VIEW ? cache.get().getFeatureViews() :
            cache.get().getModels();

    // Returning true here means the cache was consulted, so the caller will not fall back to
    // recomputing.
    if (groupedUsage == null || groupedUsage.isEmpty()) {
      return true;
    }

    groupedUsage.forEach((count, features) -> {
      List<FeatureDTO> filteredFeatures = features.stream()
          .filter(feature -> Strings.isNullOrEmpty(featureGroupName) ||
              (feature.getFeatureGroupName() != null && feature.getFeatureGroupName().contains(featureGroupName)))
          .map(feature -> new FeatureDTO(
              feature.getFeatureName(),
              feature.getFeatureGroupName(),
              feature.getFeatureGroupVersion(),
              feature.getFeatureGroupId()
          ))
          .collect(Collectors.toList());

      if (filteredFeatures.isEmpty()) {
        // This return only leaves the lambda, so the bucket is skipped and the remaining buckets
        // are still processed.
        return;
      }

      FeatureUsageHistogramDTO histogramItem = new FeatureUsageHistogramDTO();
      if (type == FeatureUsageHistogramType.FEATURE_VIEW) {
        histogramItem.setTotalFeatureViewsUsingFeatures(count);
      } else {
        histogramItem.setTotalModelsUsingFeatures(count);
      }
      histogramItem.setFeatures(filteredFeatures);
      histogramItems.add(histogramItem);
    });
    return true;
  }

  /**
   * Recomputes from the stored usage rows, with no feature-name filter, and buckets the features
   * by the size of their model-usage list. For example, features used by 0, 2 and 2 models give
   * bucket 0 with one feature and bucket 2 with two. Unused features therefore land in bucket 0,
   * and the bucket order follows the map that groupingBy returns.
   */
  private void buildFeatureUsageHistogramForModels(Featurestore featurestore,
                                                   List<FeatureStoreMetricsDataDTO> histogramItems,
                                                   String featureGroupName) {
      Map<Integer, List<FeatureGroupFeaturesStats>> groupedByTotalModels =
          getStoredCanonicalFeatureUsageStats(featurestore, featureGroupName, null).stream()
              .collect(Collectors.groupingBy(stat -> stat.getUsedFeaturesModels().size()));

      for (Map.Entry<Integer, List<FeatureGroupFeaturesStats>> entry : groupedByTotalModels.entrySet()) {
        FeatureUsageHistogramDTO histogramItem = new FeatureUsageHistogramDTO();
        histogramItem.setTotalModelsUsingFeatures(entry.getKey());
        histogramItem.setFeatures(entry.getValue().stream()
            .map(stat -> new FeatureDTO(
                stat.getFeatureName(),
                stat.getFeatureGroupName(),
                stat.getFeatureGroupVersion(),
                stat.getFeatureGroupId()
            )).collect(Collectors.toList()));
        histogramItems.add(histogramItem);
      }
  }

  /**
   * Same bucketing as the models variant, but keyed by the number of feature views using each
   * feature.
   */
  private void buildFeatureUsageHistogramForFeatureViews(Featurestore featurestore,
                                                         List<FeatureStoreMetricsDataDTO> histogramItems,
                                                         String featureGroupName) {
      Map<Integer, List<FeatureGroupFeaturesStats>> groupedByTotalFeatureViews =
          getStoredCanonicalFeatureUsageStats(featurestore, featureGroupName, null).stream()
              .collect(Collectors.groupingBy(stat -> stat.getUsedFeaturesFV().size()));

      for (Map.Entry<Integer, List<FeatureGroupFeaturesStats>> entry : groupedByTotalFeatureViews.entrySet()) {
        FeatureUsageHistogramDTO histogramItem = new FeatureUsageHistogramDTO();
        histogramItem.setTotalFeatureViewsUsingFeatures(entry.getKey());
        histogramItem.setFeatures(entry.getValue().stream()
            .map(stat -> new FeatureDTO(
                stat.getFeatureName(),
                stat.getFeatureGroupName(),
                stat.getFeatureGroupVersion(),
                stat.getFeatureGroupId()
            )).collect(Collectors.toList()));
        histogramItems.add(histogramItem);
      }
  }

  /**
   * When expanded, the items are one page of per-feature usage entries, and the count is the total
   * the usage query reports, not the page size.
   */
  public FeatureStoreMetricsDataDTO buildFeatureUsage(UriInfo uriInfo, ResourceRequest resourceRequest,
      Featurestore featurestore, Project project, Users user) {
    FeatureStoreMetricsDataDTO featureUsageDTO =  new FeatureUsageDTO();
    featureUsageDTO.setHref(uri(uriInfo, project, FeatureStoreMetric.FEATURE_USAGE));
    featureUsageDTO.setExpand(expand(resourceRequest));

    if (featureUsageDTO.isExpand()) {
      boolean migrating = migrateFeatureUsageData(project);
      ((FeatureUsageDTO)featureUsageDTO).setFeatureUsageRecomputeInProgress(migrating);
      AbstractFacade.CollectionInfo<FeatureStoreMetricsDataDTO> dtos =
          getFeatureUsages(uriInfo, resourceRequest, featurestore, project, user);
      featureUsageDTO.addItems(dtos.getItems());
      featureUsageDTO.setCount(dtos.getCount());
    }
    return featureUsageDTO;
  }

  /**
   * The three maps live for one request only, so a feature group, feature view or model shared by
   * several features on the page is built just once. Paging applies to the raw usage rows before
   * they are turned into stats, so the number of returned items need not equal the limit. Limit
   * defaults to 50 and offset to 0.
   */
  private AbstractFacade.CollectionInfo<FeatureStoreMetricsDataDTO> getFeatureUsages(UriInfo uriInfo,
      ResourceRequest resourceRequest, Featurestore featurestore, Project project, Users user) {
    Map<Integer, FeaturegroupDTO> featureGroupCache = new HashMap<>();
    Map<Integer, FeatureViewDTO> featureViewCache = new HashMap<>();
    Map<Integer, ModelDTO> modelsCache = new HashMap<>();
    int limit = resourceRequest.getLimit() != null? resourceRequest.getLimit() : DEFAULT_LIMIT;
    int offset = resourceRequest.getOffset() != null? resourceRequest.getOffset() : 0;

    // Fetch one page of FeatureGroupFeatureUsage
    AbstractFacade.CollectionInfo<FeatureGroupFeatureUsage> usageInfo =
        featureGroupFeatureUsageFacade.findFeatureUsage(featurestore,
            resourceRequest.getFilter(), resourceRequest.getSort(), limit, offset);
    List<FeatureGroupFeaturesStats> statsList =
        featureStoreMetricsController.buildFeatureGroupFeaturesStats(usageInfo.getItems());

    List<FeatureStoreMetricsDataDTO> items = statsList.stream()
        .map(stats -> build(uriInfo, featureGroupCache, featureViewCache, modelsCache, project, user,
            featurestore, stats)).collect(Collectors.toList());

    return new AbstractFacade.CollectionInfo<>(usageInfo.getCount(), items);
  }

  /**
   * Turns one feature's stats into a FeatureUsageDTO by resolving its feature group, the feature
   * views, models and derived feature groups that use it, through the shared per-request caches.
   * Any failure to build a referenced DTO is logged at INFO and replaced with an empty DTO, so one
   * broken reference does not fail the whole page.
   */
  private FeatureStoreMetricsDataDTO build(UriInfo uriInfo, Map<Integer, FeaturegroupDTO> featureGroupCache,
      Map<Integer, FeatureViewDTO> featureViewCache,
      Map<Integer, ModelDTO> modelsDTO,
      Project project, Users user, Featurestore featurestore,
      FeatureGroupFeaturesStats stats) {
    FeatureUsageDTO featureUsageDTO = new FeatureUsageDTO();
    featureUsageDTO.setFeatureName(stats.getFeatureName());

    // A stats entry without a feature group id gets no feature group DTO at all.
    if(stats.getFeatureGroupId() != null) {
      FeaturegroupDTO dto = featureGroupCache.get(stats.getFeatureGroupId());
      if (dto == null) {
        Featuregroup featuregroup = featuregroupFacade.find(stats.getFeatureGroupId());
        try {
          dto = featuregroupBuilder.build(featuregroup, project, user,
              new ResourceRequest(ResourceRequest.Name.METRICS), uriInfo);
        } catch(Exception e) {
          LOGGER.log(Level.INFO, "Failed to build feature group DTO for feature group: " + stats.getFeatureGroupName()
              + ", version: " + stats.getFeatureGroupVersion() + ", project " + project.getName(), e);
          dto = new FeaturegroupDTO();
        }
        // Placeholders from failed builds are cached too, so a failing group is not rebuilt for
        // every other feature of the page.
        featureGroupCache.put(stats.getFeatureGroupId(), dto);
      }
      featureUsageDTO.setFeaturegroupDTO(dto);
    }

    stats.getUsedFeaturesFV().stream().forEach(ufv -> {
      FeatureViewDTO featureViewDTO = featureViewCache.get(ufv.getFvId());
      if(featureViewDTO == null) {
        Optional<FeatureView> featureView =
            featureViewFacade.findByIdAndFeatureStore(ufv.getFvId(), featurestore);
        // A feature view not found in this feature store still gets an empty DTO, so each usage
        // entry appears in the list.
        if (!featureView.isPresent()) {
          featureViewDTO = new FeatureViewDTO();
        } else {
          try {
            featureViewDTO = featureViewBuilder.build(featureView.get(), null, project, user, null);
          } catch (Exception e1) {
            LOGGER.log(Level.INFO, "Failed to build feature view DTO for feature view: "
                + ufv.getFvId() + ", version: " + ufv.getFvVersion() + ", project " + project.getName(), e1);
            featureViewDTO = new FeatureViewDTO();
          }
        }
        featureViewCache.put(ufv.getFvId(), featureViewDTO);
      }
      featureUsageDTO.getFeatureViews().add(featureViewDTO);
    });

    stats.getUsedFeaturesModels().stream().forEach(ufm -> {
      // Models are cached by model version id, so each version of the same model gets its own DTO.
      ModelVersion modelVersion = modelVersionFacade.findByProjectAndMlId(ufm.getModelId(), ufm.getModelVersion());
      // When no model version is found, the key is null. The DTO is then built from a null version
      // and never cached, so the build repeats for every such usage.
      Integer modelCacheKey = modelVersion != null ? modelVersion.getId() : null;
      ModelDTO modelDTO = modelCacheKey != null ? modelsDTO.get(modelCacheKey) : null;
      if (modelDTO == null) {
        try {
          modelDTO = modelsBuilder.build(uriInfo, null, user,
              project, modelVersion);
        } catch (Exception e1) {
          LOGGER.log(Level.INFO, "Failed to build model DTO for model: "
              + ufm.getModelId() + ", version: " + ufm.getModelVersion() + ", project " + project.getName(), e1);
          modelDTO = new ModelDTO();
        }
        if (modelCacheKey != null) {
          modelsDTO.put(modelCacheKey, modelDTO);
        }
      }
      featureUsageDTO.getModels().add(modelDTO);
    });

    // Derived groups share featureGroupCache with the features' own groups, since both are keyed
    // by feature group id.
    stats.getUsedFeaturesDerivedFGs().stream().forEach(ufm -> {
      FeaturegroupDTO derivedFeatureGroupDTO = featureGroupCache.get(ufm.getFeatureGroupId());
      if (derivedFeatureGroupDTO == null) {
        Featuregroup derivedFeatureGroup = featuregroupFacade.find(ufm.getFeatureGroupId());
        try {
          derivedFeatureGroupDTO = featuregroupBuilder.build(derivedFeatureGroup, project, user,
              new ResourceRequest(ResourceRequest.Name.METRICS), uriInfo);
        } catch (Exception e1) {
          LOGGER.log(Level.INFO, "Failed to build derived feature group DTO for feature group: "
              + ufm.getFeatureGroupName() + ", version: " + ufm.getFeatureGroupVersion()
              + ", project " + project.getName(), e1);
          derivedFeatureGroupDTO = new FeaturegroupDTO();
        }
        featureGroupCache.put(ufm.getFeatureGroupId(), derivedFeatureGroupDTO);
      }
      featureUsageDTO.getDerivedFeatureGroups().add(derivedFeatureGroupDTO);
    });
    return featureUsageDTO;
  }

  /**
   * Returns an empty list for a null store. Otherwise it loads every group of the store and keeps
   * those whose name contains featureGroupName as a case-sensitive substring. For example, "sal"
   * matches both "sales" and "resale". It then gathers their usage rows, filtered the same way by
   * feature name, and builds the canonical stats from them. Both callers pass a null featureName,
   * so no rows are dropped by feature name.
   */
  private List<FeatureGroupFeaturesStats> getStoredCanonicalFeatureUsageStats(
      Featurestore featurestore, String featureGroupName, String featureName) {
    if (featurestore == null) {
      return new ArrayList<>();
    }

    List<Featuregroup> featureGroups = featuregroupFacade.getByFeatureStore(featurestore, null);
    List<FeatureGroupFeatureUsage> usages = featureGroups.stream()
        .filter(fg -> Strings.isNullOrEmpty(featureGroupName) || fg.getName().contains(featureGroupName))
        .flatMap(fg -> featureGroupFeatureUsageFacade.findByFeatureGroup(fg).stream()
            .filter(usage -> Strings.isNullOrEmpty(featureName) || usage.getFeatureName().contains(featureName)))
        .collect(Collectors.toList());

    return featureStoreMetricsController.buildCanonicalFeatureGroupFeaturesStats(usages);
  }

  /**
   * Returns true only when the project has a feature store, at least one of its groups has
   * features, and no usage row is recorded; in that case it also logs a recompute event. It runs
   * on every expanded usage request, so each such request logs another event while usage stays
   * empty.
   */
  private boolean migrateFeatureUsageData(Project project) {
    if (project == null) {
      return false;
    }
    Featurestore featurestore = featurestoreFacade.findByProject(project);
    if (featurestore == null) {
      return false;
    }
    List<Featuregroup> featureGroups = featuregroupFacade.getByFeatureStore(featurestore, null);
    if (featureGroups.isEmpty()) {
      return false;
    }
    boolean hasFeatures = false;
    // The scan stops at the first group that has features. A group whose features cannot be read
    // is logged at FINE and counted as having none.
    for (Featuregroup featureGroup : featureGroups) {
      try {
        if (!featuregroupController.getFeatures(featureGroup).isEmpty()) {
          hasFeatures = true;
          break;
        }
      } catch (Exception e) {
        LOGGER.log(Level.FINE, "Failed to check features for feature group {0}v{1}: {2}",
            new Object[]{featureGroup.getName(), featureGroup.getVersion(), e.getMessage()});
      }
    }
    if (!hasFeatures) {
      return false;
    }
    // Features exist but no usage is recorded, so request a recompute
    AbstractFacade.CollectionInfo<FeatureGroupFeatureUsage> usageInfo =
        featureGroupFeatureUsageFacade.findFeatureUsage(featurestore, null, null, 1, 0);
    // Only the reported total matters here; the limit of 1 and offset of 0 keep the fetched page
    // minimal.
    if (usageInfo.getCount() == 0) {
      LOGGER.log(Level.INFO, "Feature usage is empty for project {0}. Logging refresh event.", project.getName());
      fsmEventController.createFeatureUsageRecomputeEvent(project);
      return true;
    }
    return false;
  }

}
