package io.hops.hopsworks.common.featurestore.featuregroup;

import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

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
}
