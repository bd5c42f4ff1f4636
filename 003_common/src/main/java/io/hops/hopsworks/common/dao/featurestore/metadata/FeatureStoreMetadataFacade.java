/*
 * Base of the tag facades. Each subclass names its tag entity, and the shared queries build JPQL
 * from that name and from the artifact's type, which picks the field job, modelVersion or serving.
 * Reads and bulk deletes work on all tags of one artifact. The WithReindex writes take history
 * events from TagHistoryController and hand the owning artifact to SearchFSCommandLogger, and they
 * accept only JobTag and ModelRegistryTag values.
 */
package io.hops.hopsworks.common.dao.featurestore.metadata;

import io.hops.hopsworks.common.commands.featurestore.search.SearchFSCommandLogger;
import io.hops.hopsworks.common.featurestore.metadata.history.TagHistoryArtifact;
import io.hops.hopsworks.common.featurestore.metadata.history.TagHistoryController;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagAttachment;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.history.TagHistory;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.tags.JobTag;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryTag;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.PersistenceContext;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tags attached to one kind of artifact (jobs, model versions and deployments). Writes of the
 * WithReindex methods also record the tag history of archived tags and queue an UPDATE_TAGS search
 * command for the artifact, in the same transaction.
 */
public abstract class FeatureStoreMetadataFacade<T extends TagAttachment> extends AbstractFacade<T> {

  @PersistenceContext(unitName = "kthfsPU")
  protected EntityManager em;
  @EJB
  private SearchFSCommandLogger searchCommandLogger;

  /**
   * Kept because the typed queries and em.find need the tag class, which each subclass passes to
   * the constructor.
   */
  protected final Class<T> entityClass;

  protected FeatureStoreMetadataFacade(Class<T> entityClass) {
    super(entityClass);
    this.entityClass = entityClass;
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The entity name of the tags, as used in queries.
   */
  public abstract String getTableName();

  /**
   * The tags of the artifact by tag name, in schema id order.
   */
  public Map<String, T> findAll(Object artifact) {
    List<T> tags = em.createQuery("SELECT m FROM " + getTableName() + " m WHERE m." + artifactField(artifact)
        + " = :artifact ORDER BY m.schema.id", entityClass)
      .setParameter("artifact", artifact)
      .getResultList();
    // Keyed by tag name in query order. If two tags shared a name, the later one would replace the
    // earlier.
    Map<String, T> byName = new LinkedHashMap<>();
    for (T tag : tags) {
      byName.put(tag.getName(), tag);
    }
    return byName;
  }

  /**
   * A bulk JPQL delete that returns the number of rows removed. Unlike the WithReindex writes, it
   * records no history and queues no search command.
   */
  public int deleteAll(Object artifact) {
    return em.createQuery("DELETE FROM " + getTableName() + " m WHERE m." + artifactField(artifact) + " = :artifact")
      .setParameter("artifact", artifact)
      .executeUpdate();
  }

  /**
   * Picks the field that links a tag to its artifact; for example, a Jobs instance gives m.job.
   * Any other type throws IllegalArgumentException before a query is built.
   */
  private static String artifactField(Object artifact) {
    if (artifact instanceof Jobs) {
      return "job";
    } else if (artifact instanceof ModelVersion) {
      return "modelVersion";
    } else if (artifact instanceof Serving) {
      return "serving";
    }
    throw new IllegalArgumentException("No tags are kept for " + artifact);
  }

  /**
   * A tag with no id is new and is persisted; a tag with an id is merged into the stored row.
   */
  protected void insertOrUpdate(T tag) {
    if (tag.getId() == null) {
      em.persist(tag);
    } else {
      em.merge(tag);
    }
  }

  protected void recordHistory(List<TagHistory> events) {
    for (TagHistory event : events) {
      em.persist(event);
    }
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void insertNewAttachmentWithReindex(T tag) {
    // The tag is persisted before the opening history event, which is built from the tag's
    // artifact, schema and value.
    em.persist(tag);
    recordHistory(TagHistoryController.opened(artifactOf(tag), currentSchema(tag.getSchema()), tag.getValue(),
      new Date()));
    queueUpdateTags(tag);
  }

  /**
   * Writes the tag's new value over the stored one, read under a write lock so the history gets the
   * value it replaces.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void updateWithReindex(T tag) {
    // The lock is held until the transaction ends, so two updates of the same tag cannot both read
    // the same previous value.
    T stored = em.find(entityClass, tag.getId(), LockModeType.PESSIMISTIC_WRITE);
    String previous = stored.getValue();
    // Changing the managed entity is enough for the new value to be written at commit, with no
    // merge.
    stored.setValue(tag.getValue());
    recordHistory(TagHistoryController.events(artifactOf(stored), currentSchema(stored.getSchema()), previous,
      tag.getValue(), new Date()));
    queueUpdateTags(stored);
  }

  private TagSchemas currentSchema(TagSchemas schema) {
    // Re-reads the schema by id so that history uses the stored schema. If the schema is no longer
    // stored, the one on the tag is used instead.
    TagSchemas current = em.find(TagSchemas.class, schema.getId());
    return current == null ? schema : current;
  }

  /**
   * Any tag that is not a JobTag is cast to ModelRegistryTag, so other tag types fail with
   * ClassCastException.
   */
  private static TagHistoryArtifact artifactOf(TagAttachment tag) {
    if (tag instanceof JobTag) {
      return TagHistoryArtifact.of((JobTag) tag);
    }
    return TagHistoryArtifact.of((ModelRegistryTag) tag);
  }

  /**
   * A ModelRegistryTag with a model version queues the update for that model version; otherwise
   * the update goes to its deployment.
   */
  private void queueUpdateTags(TagAttachment tag) {
    if (tag instanceof JobTag) {
      searchCommandLogger.updateTags(((JobTag) tag).getJob());
    } else if (((ModelRegistryTag) tag).getModelVersion() != null) {
      searchCommandLogger.updateTags(((ModelRegistryTag) tag).getModelVersion());
    } else {
      searchCommandLogger.updateTags(((ModelRegistryTag) tag).getServing());
    }
  }
}
