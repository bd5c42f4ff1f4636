/*
 * Looks up a feature monitoring configuration by id through the injected facade and turns an
 * absent one into a FeaturestoreException. Because the class is marked
 * TransactionAttributeType.NEVER, the container rejects calls made inside an active transaction.
 */
package io.hops.hopsworks.common.featurestore.featuremonitoring.config;

import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.config.FeatureMonitoringConfiguration;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;

/**
 * Reads feature monitoring configurations.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeatureMonitoringConfigurationController {

  /**
   * The container injects this facade; it does the database read behind the single lookup below.
   */
  @EJB
  private FeatureMonitoringConfigurationFacade featureMonitoringConfigurationFacade;

  /**
   * @throws FeaturestoreException FEATURE_MONITORING_CONFIG_NOT_FOUND when there is no configuration with that id
   */
  public FeatureMonitoringConfiguration getFeatureMonitoringConfigurationByConfigId(Integer configId)
    throws FeaturestoreException {
    // The lambda builds the exception only when the Optional is empty. The exception is logged at
    // FINE, and its message carries the requested id, for example "Feature monitoring
    // configuration with id 7 not found".
    return featureMonitoringConfigurationFacade.findById(configId).orElseThrow(() ->
      new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURE_MONITORING_CONFIG_NOT_FOUND, Level.FINE,
        "Feature monitoring configuration with id " + configId + " not found"));
  }
}
