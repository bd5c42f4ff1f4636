package io.hops.hopsworks.common.featurestore.featureview;

import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.logging.Level;

@Stateless
public class FeatureViewController {

  @EJB
  private FeatureViewFacade featureViewFacade;

  /**
   * @throws FeaturestoreException FEATURE_VIEW_NOT_FOUND when the feature store has no such view
   */
  public FeatureView getByNameVersionAndFeatureStore(String name, Integer version, Featurestore featurestore)
    throws FeaturestoreException {
    return featureViewFacade.findByNameVersionAndFeaturestore(name, version, featurestore)
      .orElseThrow(() -> new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURE_VIEW_NOT_FOUND,
        Level.FINE, "Feature view `" + name + "` version " + version + " was not found in feature store "
        + (featurestore == null ? null : featurestore.getId())));
  }
}
