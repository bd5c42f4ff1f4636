/*
 * A JPA facade for FeatureMonitoringConfiguration rows in the kthfsPU persistence unit, with a
 * lookup by primary key that returns an Optional instead of null.
 */
package io.hops.hopsworks.common.featurestore.featuremonitoring.config;

import io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.config.FeatureMonitoringConfiguration;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

@Stateless
public class FeatureMonitoringConfigurationFacade extends AbstractFacade<FeatureMonitoringConfiguration> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public FeatureMonitoringConfigurationFacade() {
    // Gives the inherited facade the entity class its generic operations work on.
    super(FeatureMonitoringConfiguration.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    // Hands the container-injected entity manager to the inherited facade.
    return em;
  }

  public Optional<FeatureMonitoringConfiguration> findById(Integer id) {
    // em.find returns null when no row has this id, and ofNullable makes that an empty Optional.
    // Under JPA, a null id makes find throw IllegalArgumentException instead.
    return Optional.ofNullable(em.find(FeatureMonitoringConfiguration.class, id));
  }
}
