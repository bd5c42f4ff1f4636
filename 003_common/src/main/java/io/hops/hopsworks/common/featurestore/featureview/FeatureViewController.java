package io.hops.hopsworks.common.featurestore.featureview;

import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.ServingKey;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.ArrayList;
import java.util.List;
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
    // The lookup is handed a null feature store as is. The message prints null for its id instead
    // of failing while it is built.
    return featureViewFacade.findByNameVersionAndFeaturestore(name, version, featurestore)
      .orElseThrow(() -> new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURE_VIEW_NOT_FOUND,
        Level.FINE, "Feature view `" + name + "` version " + version + " was not found in feature store "
        + (featurestore == null ? null : featurestore.getId())));
  }

  /**
   * The serving keys derived for a view that stored none. Deriving them needs the primary keys of
   * the view's feature groups and its join conditions, which this model does not hold, so none are
   * derived: callers key the lookups on the query's primary keys and join pairs instead.
   */
  public List<ServingKey> getServingKeys(FeatureView featureView) {
    // Each call returns a new mutable list, so a caller may add to it without affecting other
    // callers.
    return new ArrayList<>();
  }
}
