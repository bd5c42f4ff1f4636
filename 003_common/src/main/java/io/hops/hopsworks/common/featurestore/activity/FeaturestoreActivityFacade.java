/*
 * Persists feature store activity entries through the "kthfsPU" unit. The generic operations come
 * from AbstractFacade, which reaches the entity manager through getEntityManager.
 */
package io.hops.hopsworks.common.featurestore.activity;

import io.hops.hopsworks.persistence.entity.featurestore.activity.FeaturestoreActivity;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.util.Date;

@Stateless
public class FeaturestoreActivityFacade extends AbstractFacade<FeaturestoreActivity> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public FeaturestoreActivityFacade() {
    super(FeaturestoreActivity.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Records that the execution wrote to the feature group, as its user, now.
   */
  public void logExecutionActivity(Featuregroup featuregroup, Execution execution) {
    // The recorded user is the execution's user, not the caller, and a null execution throws a
    // NullPointerException here. The time is the server clock at the moment of the call. The row
    // is written in the caller's transaction, because stateless beans require one by default.
    em.persist(new FeaturestoreActivity(featuregroup, execution, execution.getUser(), new Date()));
  }
}
