/*
 * Reads ReplicatedOperation rows through JPA in the kthfsPU persistence unit, on top of the
 * generic facade, which uses getEntityManager for save and other shared operations. Two bounded
 * queries serve consumers: one pages through New operations in id order, the other finds rows
 * created before a cutoff.
 */
package io.hops.hopsworks.kube.replication;

import io.hops.hopsworks.persistence.entity.kube.operations.ReplicatedOperation;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

@Stateless
public class ReplicatedOperationFacade extends AbstractFacade<ReplicatedOperation> {
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  
  public ReplicatedOperationFacade() {
    super(ReplicatedOperation.class);
  }
  
  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
  
  /**
   * Returns at most 30 New operations in ascending id order, so repeated calls see the same head
   * of the queue until those rows leave the New status.
   */
  public List<ReplicatedOperation> getBatchOfNew() {
    TypedQuery<ReplicatedOperation> query =
      em.createQuery("SELECT o FROM ReplicatedOperation o WHERE o.status = :status ORDER BY o.id",
        ReplicatedOperation.class)
      .setParameter("status", ReplicatedOperation.Status.New)
      .setMaxResults(30);
    return query.getResultList();
  }
  
  /**
   * Returns at most 100 operations whose createdAt is strictly before date, in no defined order,
   * so a caller wanting all of them must call again after handling a batch.
   */
  public List<ReplicatedOperation> getOperationsOlderThan(LocalDateTime date) {
    TypedQuery<ReplicatedOperation> query =
      em.createQuery("SELECT o FROM ReplicatedOperation o WHERE o.createdAt < :date",
        ReplicatedOperation.class)
        .setParameter("date", date)
        .setMaxResults(100);
    return query.getResultList();
  }
  
}
