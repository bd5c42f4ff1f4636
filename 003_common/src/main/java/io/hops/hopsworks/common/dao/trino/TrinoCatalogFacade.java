package io.hops.hopsworks.common.dao.trino;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalog;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalogOperation;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalogStatus;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The rows of {@code trino_catalog}. Every change of an existing row is conditional: it applies only
 * while the row still holds the definition and operation the caller read (the row is locked for the
 * check), and returns null otherwise, so a change made meanwhile is never overwritten.
 */
@Stateless
public class TrinoCatalogFacade extends AbstractFacade<TrinoCatalog> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public TrinoCatalogFacade() {
    super(TrinoCatalog.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /** The project's catalogs in any state, by name. */
  public List<TrinoCatalog> findByProject(Project project) {
    return em.createNamedQuery("TrinoCatalog.findByProject", TrinoCatalog.class)
      .setParameter("project", project)
      .getResultList();
  }

  /** The project's catalog of that name, or null. */
  public TrinoCatalog findByProjectAndName(Project project, String name) {
    // Several catalogs of that name in the project throw NonUniqueResultException instead of
    // giving null.
    try {
      return em.createNamedQuery("TrinoCatalog.findByProjectAndName", TrinoCatalog.class)
        .setParameter("project", project)
        .setParameter("name", name)
        .getSingleResult();
    } catch (NoResultException e) {
      return null;
    }
  }

  /** The catalog of that name in any project, or null. */
  public TrinoCatalog findByName(String name) {
    try {
      return em.createNamedQuery("TrinoCatalog.findByName", TrinoCatalog.class)
        .setParameter("name", name)
        .getSingleResult();
    } catch (NoResultException e) {
      return null;
    }
  }

  /** The catalogs in that state, by name. */
  public List<TrinoCatalog> findByStatus(TrinoCatalogStatus status) {
    return em.createNamedQuery("TrinoCatalog.findByStatus", TrinoCatalog.class)
      .setParameter("status", status)
      .getResultList();
  }

  /** The number of catalogs in the cluster, in any state. */
  public long countAll() {
    return count();
  }

  /**
   * Stores a new catalog with links to the owner's secrets its definition references, in one
   * transaction.
   */
  public void createWithSecretLinks(TrinoCatalog catalog, Users owner, Set<String> secretNames) {
    // The owner is stored as creator. The set is copied, so later changes to the caller's set do
    // not reach the entity, and null becomes empty.
    catalog.setCreator(owner);
    catalog.setSecretNames(secretNames == null ? new HashSet<>() : new HashSet<>(secretNames));
    em.persist(catalog);
  }

  /**
   * Replaces the definition of a catalog and its secret links, and marks it for sync.
   *
   * @return the updated catalog, or null when the row no longer holds the expected definition and
   *     operation
   */
  public TrinoCatalog applyDefinition(Integer id, String expectedProperties, TrinoCatalogOperation expectedOperation,
    String connectorType, String catalogProperties, TrinoCatalogOperation operation, Users owner,
    Set<String> secretNames) {
    TrinoCatalog catalog = lockIfUnchanged(id, expectedProperties, expectedOperation);
    if (catalog == null) {
      // Null tells the caller the row was changed or removed since it was read. Nothing is written
      // then.
      return null;
    }
    catalog.setConnectorType(connectorType);
    catalog.setCatalogProperties(catalogProperties);
    catalog.setOperation(operation);
    // A new definition always goes back to PENDING_SYNC and drops any earlier failure reason.
    catalog.setStatus(TrinoCatalogStatus.PENDING_SYNC);
    catalog.setFailureReason(null);
    catalog.setCreator(owner);
    // The managed set is emptied and refilled in place. A null set leaves the catalog with no
    // secret links.
    catalog.getSecretNames().clear();
    if (secretNames != null) {
      catalog.getSecretNames().addAll(secretNames);
    }
    // No merge is needed because the catalog is managed. The changes are written when the
    // transaction commits, and the row lock is held until then.
    return catalog;
  }

  /**
   * Marks a catalog for removal on the next sync.
   *
   * @return the updated catalog, or null when the row changed meanwhile
   */
  public TrinoCatalog markForRemoval(Integer id, String expectedProperties, TrinoCatalogOperation expectedOperation) {
    TrinoCatalog catalog = lockIfUnchanged(id, expectedProperties, expectedOperation);
    if (catalog == null) {
      return null;
    }
    catalog.setOperation(TrinoCatalogOperation.REMOVE);
    catalog.setStatus(TrinoCatalogStatus.PENDING_SYNC);
    return catalog;
  }

  /**
   * Records that the catalog's file is written; it loads on the next restart.
   *
   * @return the updated catalog, or null when the row changed meanwhile
   */
  public TrinoCatalog markPendingRestart(Integer id, String expectedProperties,
    TrinoCatalogOperation expectedOperation) {
    TrinoCatalog catalog = lockIfUnchanged(id, expectedProperties, expectedOperation);
    if (catalog == null) {
      return null;
    }
    // The operation is left as it is, so the later markSynced or markFailed call must pass the
    // same expected operation.
    catalog.setStatus(TrinoCatalogStatus.PENDING_RESTART);
    return catalog;
  }

  /**
   * Records that Trino was restarted with the catalog's file: no change is left to apply.
   *
   * @return the updated catalog, or null when the row changed meanwhile
   */
  public TrinoCatalog markSynced(Integer id, String expectedProperties, TrinoCatalogOperation expectedOperation) {
    TrinoCatalog catalog = lockIfUnchanged(id, expectedProperties, expectedOperation);
    if (catalog == null) {
      return null;
    }
    catalog.setStatus(TrinoCatalogStatus.SYNCED);
    // With the operation cleared, the next change to this row must pass null as the expected
    // operation.
    catalog.setOperation(null);
    catalog.setFailureReason(null);
    return catalog;
  }

  /**
   * Records that Trino could not load the catalog, and why.
   *
   * @return the updated catalog, or null when the row changed meanwhile
   */
  public TrinoCatalog markFailed(Integer id, String expectedProperties, TrinoCatalogOperation expectedOperation,
    String reason) {
    TrinoCatalog catalog = lockIfUnchanged(id, expectedProperties, expectedOperation);
    if (catalog == null) {
      return null;
    }
    catalog.setStatus(TrinoCatalogStatus.FAILED);
    catalog.setFailureReason(reason);
    return catalog;
  }

  /**
   * Deletes a catalog marked for removal, with its secret links, once its removal is applied.
   *
   * @return whether the row was deleted; false when it is gone or no longer marked for removal with
   *     that definition
   */
  public boolean dropRemoved(Integer id, String expectedProperties) {
    // Only a row still marked REMOVE with the same properties is deleted. A row redefined after
    // its removal was asked for is kept.
    TrinoCatalog catalog = lockIfUnchanged(id, expectedProperties, TrinoCatalogOperation.REMOVE);
    if (catalog == null) {
      return false;
    }
    em.remove(catalog);
    return true;
  }

  /**
   * The catalog locked for update, if it still holds the expected definition and operation.
   */
  private TrinoCatalog lockIfUnchanged(Integer id, String expectedProperties,
    TrinoCatalogOperation expectedOperation) {
    if (id == null) {
      return null;
    }
    // The write lock lasts until the transaction ends, so two callers holding the same expectation
    // cannot both pass the check.
    TrinoCatalog catalog = em.find(TrinoCatalog.class, id, LockModeType.PESSIMISTIC_WRITE);
    // Objects.equals lets null properties match null. Operations are enum constants, so !=
    // compares them, and a null expected operation matches only a row with none.
    if (catalog == null
      || !Objects.equals(catalog.getCatalogProperties(), expectedProperties)
      || catalog.getOperation() != expectedOperation) {
      return null;
    }
    return catalog;
  }
}
