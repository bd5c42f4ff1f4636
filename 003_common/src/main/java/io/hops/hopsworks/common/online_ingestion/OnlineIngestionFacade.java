/*
 * Fetches online ingestion records by id, and the results reported for them, through the kthfsPU
 * entity manager.
 */
package io.hops.hopsworks.common.online_ingestion;

import io.hops.hopsworks.persistence.entity.online_ingestion.OnlineIngestion;
import io.hops.hopsworks.persistence.entity.online_ingestion.OnlineIngestionResult;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

@Stateless
public class OnlineIngestionFacade extends AbstractFacade<OnlineIngestion> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public OnlineIngestionFacade() {
    super(OnlineIngestion.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  public Optional<OnlineIngestion> findById(Integer id) {
    // EntityManager.find rejects a null key with IllegalArgumentException, so a null id is
    // answered with empty before the lookup.
    if (id == null) {
      return Optional.empty();
    }
    // find gives null for an unknown id, which becomes empty here.
    return Optional.ofNullable(em.find(OnlineIngestion.class, id));
  }

  /**
   * The results reported so far for the ingestion.
   */
  public List<OnlineIngestionResult> findResults(OnlineIngestion onlineIngestion) {
    // Uses the named query declared on OnlineIngestionResult; an ingestion with no results gives
    // an empty list.
    return em.createNamedQuery("OnlineIngestionResult.findByOnlineIngestion", OnlineIngestionResult.class)
      .setParameter("onlineIngestion", onlineIngestion)
      .getResultList();
  }
}
