package io.hops.hopsworks.common.dao.featurestore.metrics;

import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricEventStatus;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricEventType;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricsEvent;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.List;
import java.util.Optional;

@Stateless
public class FeatureStoreMetricsEventsLogFacade extends AbstractFacade<FeatureStoreMetricsEvent> {
  
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  
  public FeatureStoreMetricsEventsLogFacade() {
    super(FeatureStoreMetricsEvent.class);
  }
  
  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
  
  /**
   * Create a new event log entry.
   *
   * @param event Event to create
   * @return Created event
   */
  public FeatureStoreMetricsEvent create(FeatureStoreMetricsEvent event) {
    if (event == null) {
      throw new IllegalArgumentException("Event cannot be null");
    }
    
    // The flush happens before the persist, so pending changes reach the database first. The new
    // event is written at the next flush or commit.
    em.flush();
    em.persist(event);
    return event;
  }
  
  /**
   * Find all events with a given status.
   *
   * @param status Status of events to find
   * @param limit  Maximum number of results to return
   * @return List of events with the given status
   */
  public List<FeatureStoreMetricsEvent> findByStatus(FeatureStoreMetricEventStatus status, Integer limit) {
    if (status == null) {
      throw new IllegalArgumentException("Status cannot be null");
    }
    
    Query query = em.createNamedQuery("FeatureStoreMetricsEvent.findByStatus", FeatureStoreMetricsEvent.class)
      .setParameter("status", status);
    
    // A null, zero or negative limit means no limit.
    if (limit != null && limit > 0) {
      query.setMaxResults(limit);
    }
    
    return query.getResultList();
  }
  
  /**
   * Find all events with a given status that have an ID greater than afterId.
   * Returns events in ascending order by event id.
   *
   * @param status  Status of events to find
   * @param afterId Minimum ID (exclusive) to start from
   * @param limit   Maximum number of results to return
   * @return List of events with the given status and ID > afterId
   */
  public List<FeatureStoreMetricsEvent> findByStatusAfterId(FeatureStoreMetricEventStatus status, 
                                                             Integer afterId, 
                                                             Integer limit) {
    if (status == null) {
      throw new IllegalArgumentException("Status cannot be null");
    }
    
    // A null afterId starts at ids above 0. Callers page by passing the last id of the previous
    // batch. For example, with limit 100 ending at id 250, the next call uses afterId 250.
    int minId = afterId != null ? afterId : 0;
    
    Query query = em.createQuery(
      "SELECT f FROM FeatureStoreMetricsEvent f WHERE f.status = :status AND f.id > :afterId ORDER BY f.id ASC",
      FeatureStoreMetricsEvent.class)
      .setParameter("status", status)
      .setParameter("afterId", minId);
    
    if (limit != null && limit > 0) {
      query.setMaxResults(limit);
    }
    
    return query.getResultList();
  }
  
  /**
   * Find an event by project and ID.
   *
   * @param project Project to find event for
   * @param id      ID of event to find
   * @return Event with the given project and ID or null if not found
   */
  public FeatureStoreMetricsEvent findByProjectAndId(Project project, Integer id) {
    try {
      // Only a missing row maps to null. More than one match throws NonUniqueResultException.
      return em.createNamedQuery("FeatureStoreMetricsEvent.findByProjectAndId", FeatureStoreMetricsEvent.class)
        .setParameter("id", id)
        .setParameter("project", project)
        .getSingleResult();
    } catch (NoResultException e) {
      return null;
    }
  }
  
  
  /**
   * Find the project's event of the given type and status.
   *
   * @param project   Project to check
   * @param status    Status of event to find
   * @param eventType Type of event to find
   * @return Optional event with the given project, type and status
   */
  public Optional<FeatureStoreMetricsEvent> findByTypeAndStatus(Project project,
                                                                FeatureStoreMetricEventStatus status,
                                                                FeatureStoreMetricEventType eventType) {
    try {
      // More than one event of this type and status for the project throws
      // NonUniqueResultException. Only the no-row case becomes empty.
      FeatureStoreMetricsEvent event =
        em.createNamedQuery("FeatureStoreMetricsEvent.findByTypeAndStatus", FeatureStoreMetricsEvent.class)
        .setParameter("project", project)
        .setParameter("status", status)
        .setParameter("eventType", eventType)
        .getSingleResult();
      return Optional.of(event);
    } catch (NoResultException e) {
      return Optional.empty();
    }
  }
  
  /**
   * Update an existing event.
   *
   * @param event Event to update
   */
  public void updateEvent(FeatureStoreMetricsEvent event) {
    // merge on an entity without an id would insert a new row, so a missing id is rejected to keep
    // this method update-only.
    if (event == null || event.getId() == null) {
      throw new IllegalArgumentException("Event or event ID cannot be null");
    }
    
    em.merge(event);
    em.flush();
  }
  
  /**
   * Delete all DONE events from the database.
   */
  public void deleteDoneEvents() {
    // This is a bulk delete, so DONE events already managed in this context stay in memory
    // unchanged.
    em.createNamedQuery("FeatureStoreMetricsEvent.deleteByStatus")
      .setParameter("status", FeatureStoreMetricEventStatus.DONE)
      .executeUpdate();
  }
}
