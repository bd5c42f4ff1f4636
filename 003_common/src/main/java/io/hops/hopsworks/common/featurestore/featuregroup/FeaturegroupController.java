package io.hops.hopsworks.common.featurestore.featuregroup;

import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.common.featurestore.feature.FeatureGroupFeatureDTO;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.CachedFeature;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.ondemand.OnDemandFeature;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

@Stateless
public class FeaturegroupController {

  @EJB
  private FeaturegroupFacade featuregroupFacade;

  /**
   * Name of the feature group's table in the offline and the online database: name_version, such
   * as "transactions_1".
   */
  public String getTblName(Featuregroup featuregroup) {
    return featuregroup.getName() + "_" + featuregroup.getVersion();
  }

  /**
   * @throws FeaturestoreException FEATUREGROUP_NOT_FOUND when the feature store has no feature group
   *         with this id
   */
  public Featuregroup getFeaturegroupById(Featurestore featurestore, Integer id) throws FeaturestoreException {
    return featuregroupFacade.findByIdAndFeaturestore(id, featurestore)
      .orElseThrow(() -> new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATUREGROUP_NOT_FOUND,
        Level.FINE, "Feature group with id " + id + " was not found in feature store "
        + (featurestore == null ? null : featurestore.getId())));
  }

  public AbstractFacade.CollectionInfo<Featuregroup> findByFeatureStore(Featurestore featurestore,
                                                                       QueryParam queryParam) {
    return featuregroupFacade.findByFeatureStore(featurestore, queryParam);
  }

  /**
   * The features stored for the feature group, by its type: those of its cached, stream or
   * on-demand part; none when that part is missing.
   */
  public List<FeatureGroupFeatureDTO> getFeatures(Featuregroup featuregroup) {
    if (featuregroup.getFeaturegroupType() == null) {
      return List.of();
    }
    switch (featuregroup.getFeaturegroupType()) {
      case CACHED_FEATURE_GROUP:
        return featuregroup.getCachedFeaturegroup() == null ? List.of()
          : cachedFeatures(featuregroup.getCachedFeaturegroup().getCachedFeatures());
      case STREAM_FEATURE_GROUP:
        return featuregroup.getStreamFeatureGroup() == null ? List.of()
          : cachedFeatures(featuregroup.getStreamFeatureGroup().getCachedFeatures());
      case ON_DEMAND_FEATURE_GROUP:
        return featuregroup.getOnDemandFeaturegroup() == null ? List.of()
          : featuregroup.getOnDemandFeaturegroup().getFeatures().stream()
            .map(OnDemandFeature::getName).map(FeatureGroupFeatureDTO::new).toList();
      default:
        return List.of();
    }
  }

  private List<FeatureGroupFeatureDTO> cachedFeatures(Collection<CachedFeature> features) {
    return features.stream().map(CachedFeature::getName).map(FeatureGroupFeatureDTO::new).toList();
  }
}
