/*
 * Records open and close events for the values of tags attached to feature store artifacts, model
 * versions and servings, and jobs, and prunes old events. Events are built by TagHistoryController
 * and persisted here through one shared entity manager. enableArchive flags a schema as archived
 * and writes baseline open events, using the latest stored event per artifact and key to skip keys
 * that are already open. disableArchive, the closeAll overloads and closeAllAndRemoveSchema write
 * close events for the current attachments. deleteOlderThan removes superseded events in batches
 * that each commit on their own.
 */
package io.hops.hopsworks.common.dao.featurestore.metadata;

import io.hops.hopsworks.common.commands.featurestore.search.SearchFSCommandLogger;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.common.featurestore.metadata.history.TagHistoryArtifact;
import io.hops.hopsworks.common.featurestore.metadata.history.TagHistoryController;
import io.hops.hopsworks.common.featurestore.metadata.history.TagHistoryDiff;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.FeatureStoreTag;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.history.TagHistory;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.history.TagHistoryArtifactType;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.history.TagHistoryEventType;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.tags.JobTag;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryTag;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Stateless
public class TagHistoryFacade extends AbstractFacade<TagHistory> {
  
  /**
   * Used to queue search tag updates for each artifact whose tag is dropped, and only by
   * closeAllAndRemoveSchema.
   */
  @EJB
  private SearchFSCommandLogger searchCommandLogger;
  
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  
  public TagHistoryFacade() {
    super(TagHistory.class);
  }
  
  /**
   * Supplies the injected entity manager to the generic operations of AbstractFacade.
   */
  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
  
  /**
   * Flags the schema as archived if needed, then writes baseline open events for each current
   * attachment of the schema across all three tag kinds and returns how many were persisted.
   * Example: a value with keys a, b and c, where a has no history, b was last closed and c was
   * last opened, writes a at the tag's creation time and b at now, skips c, and adds 2.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int enableArchive(TagSchemas schema) {
    if (!schema.isArchive()) {
      schema.setArchive(true);
      em.merge(schema);
    }
    // the history events reference the managed schema instance
    TagSchemas archived = em.find(TagSchemas.class, schema.getId());
    // One timestamp is shared by every re-open written in this call.
    Date at = new Date();
    // keys with no history are opened at the tag's creation time, keys whose latest event is a close are
    // re-opened at the current time
    int written = 0;
    // The snapshot is taken once, before any event is persisted, so events written by this call do
    // not change later decisions within it.
    Map<String, TagHistoryEventType> observed = latestEventPerKey(archived.getName());
    for (FeatureStoreTag tag : findAttachments(FeatureStoreTag.class, "FeatureStoreTag", schema)) {
      written += baseline(TagHistoryArtifact.of(tag), archived, tag.getValue(), tag.getCreatedOn(), at, observed);
    }
    for (ModelRegistryTag tag : findAttachments(ModelRegistryTag.class, "ModelRegistryTag", schema)) {
      written += baseline(TagHistoryArtifact.of(tag), archived, tag.getValue(), tag.getCreatedOn(), at, observed);
    }
    for (JobTag tag : findAttachments(JobTag.class, "JobTag", schema)) {
      written += baseline(TagHistoryArtifact.of(tag), archived, tag.getValue(), tag.getCreatedOn(), at, observed);
    }
    return written;
  }
  
  // the type of the most recent event per (artifact, key) of the given tag, ordered by event time and then id
  private Map<String, TagHistoryEventType> latestEventPerKey(String tagName) {
    Map<String, TagHistoryEventType> latest = new HashMap<>();
    // Keeps only events for which no later event exists for the same artifact, tag and key; equal
    // times are broken by the higher id, so each key yields one row.
    List<Object[]> rows = em.createQuery("SELECT h.artifactType, h.artifactId, h.tagKey, h.eventType "
        + "FROM TagHistory h WHERE h.tagName = :tagName "
        + "AND NOT EXISTS (SELECT 1 FROM TagHistory later "
        + "  WHERE later.artifactType = h.artifactType AND later.artifactId = h.artifactId "
        + "    AND later.tagName = h.tagName AND later.tagKey = h.tagKey "
        + "    AND (later.eventTime > h.eventTime "
        + "      OR (later.eventTime = h.eventTime AND later.id > h.id) "
        // an event without a time counts as older than any event with one
        + "      OR (h.eventTime IS NULL AND later.eventTime IS NOT NULL) "
        + "      OR (h.eventTime IS NULL AND later.eventTime IS NULL AND later.id > h.id)))",
        Object[].class)
        .setParameter("tagName", tagName)
        .getResultList();
    // Rows are keyed with observedKey so openAbsentKeys can look them up with the same format.
    for (Object[] row : rows) {
      latest.put(observedKey((TagHistoryArtifactType) row[0], (Integer) row[1], (String) row[2]),
          (TagHistoryEventType) row[3]);
    }
    return latest;
  }
  
  /**
   * Builds the lookup key from the type name, id and tag key, e.g. a type named T, id 7 and key
   * owner give T#7#owner. Both the map writer and the reader use this method, so the format stays
   * consistent.
   */
  private static String observedKey(TagHistoryArtifactType type, Integer id, String tagKey) {
    return type.name() + "#" + id + "#" + tagKey;
  }
  
  /**
   * Two passes: keys with no event are opened at the creation time, keys last closed are re-opened
   * at the given time. A key's latest event is either absent or of one type, so it matches at most
   * one pass and the sum counts each written event once.
   */
  private int baseline(TagHistoryArtifact artifact, TagSchemas schema, String value, Date createdOn, Date at,
      Map<String, TagHistoryEventType> latest) {
    return openAbsentKeys(artifact, schema, value, createdOn, latest, null)
        + openAbsentKeys(artifact, schema, value, at, latest, TagHistoryEventType.CLOSED);
  }
  
  /**
   * Open the keys of the value whose most recent observed event is the given one, null meaning no event at all.
   * Checked per key, so each key of the value is handled on its own.
   */
  private int openAbsentKeys(TagHistoryArtifact artifact, TagSchemas schema, String value, Date at,
      Map<String, TagHistoryEventType> latest, TagHistoryEventType last) {
    int written = 0;
    for (TagHistory event : TagHistoryController.opened(artifact, schema, value, at)) {
      // A key missing from the map yields null from get, which is what lets last == null select
      // keys with no history; enum values compare by identity.
      if (latest.get(observedKey(artifact.getType(), artifact.getId(), event.getTagKey())) == last) {
        em.persist(event);
        written++;
      }
    }
    return written;
  }
  
  /**
   * Does nothing and returns 0 when the schema is not archived; otherwise writes close events for
   * every attachment at one timestamp, then clears the flag and merges the schema.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int disableArchive(TagSchemas schema) {
    if (!schema.isArchive()) {
      return 0;
    }
    int closed = closeAllAttachments(schema, new Date());
    schema.setArchive(false);
    em.merge(schema);
    return closed;
  }
  
  /**
   * Same three attachment kinds as enableArchive, so every key it opened has a matching close
   * source here.
   */
  private int closeAllAttachments(TagSchemas schema, Date at) {
    int closed = 0;
    for (FeatureStoreTag tag : findAttachments(FeatureStoreTag.class, "FeatureStoreTag", schema)) {
      closed += close(TagHistoryArtifact.of(tag), schema, tag.getValue(), at);
    }
    for (ModelRegistryTag tag : findAttachments(ModelRegistryTag.class, "ModelRegistryTag", schema)) {
      closed += close(TagHistoryArtifact.of(tag), schema, tag.getValue(), at);
    }
    for (JobTag tag : findAttachments(JobTag.class, "JobTag", schema)) {
      closed += close(TagHistoryArtifact.of(tag), schema, tag.getValue(), at);
    }
    return closed;
  }
  
  /**
   * Closes every tag value attached to anything in the project. The left joins are needed because
   * a feature store tag references only one of feature group, feature view or training dataset;
   * inner joins would drop tags whose other references are null. Each tag's own schema is used.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int closeAll(Project project) {
    int closed = 0;
    Date at = new Date();
    for (FeatureStoreTag tag : findByProject(FeatureStoreTag.class,
        "SELECT m FROM FeatureStoreTag m "
            + "LEFT JOIN m.featureGroup fg LEFT JOIN fg.featurestore fgs "
            + "LEFT JOIN m.featureView fv LEFT JOIN fv.featurestore fvs "
            + "LEFT JOIN m.trainingDataset td LEFT JOIN td.featurestore tds "
            + "WHERE fgs.project = :project OR fvs.project = :project OR tds.project = :project", project)) {
      closed += close(TagHistoryArtifact.of(tag), tag.getSchema(), tag.getValue(), at);
    }
    for (ModelRegistryTag tag : findByProject(ModelRegistryTag.class,
        "SELECT m FROM ModelRegistryTag m "
            + "LEFT JOIN m.modelVersion mv LEFT JOIN mv.model mdl LEFT JOIN m.serving srv "
            + "WHERE mdl.project = :project OR srv.project = :project", project)) {
      closed += close(TagHistoryArtifact.of(tag), tag.getSchema(), tag.getValue(), at);
    }
    for (JobTag tag : findByProject(JobTag.class, "SELECT m FROM JobTag m WHERE m.job.project = :project", project)) {
      closed += close(TagHistoryArtifact.of(tag), tag.getSchema(), tag.getValue(), at);
    }
    return closed;
  }
  
  /**
   * The JPQL passed in must name its parameter project.
   */
  private <T> List<T> findByProject(Class<T> entityClass, String jpql, Project project) {
    return em.createQuery(jpql, entityClass)
        .setParameter("project", project)
        .getResultList();
  }
  
  /**
   * Each closeAll overload for a single artifact filters the tag entity on the path that
   * references that artifact.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int closeAll(Featuregroup featureGroup) {
    return closeFeatureStoreTags("m.featureGroup", featureGroup);
  }
  
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int closeAll(FeatureView featureView) {
    return closeFeatureStoreTags("m.featureView", featureView);
  }
  
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int closeAll(TrainingDataset trainingDataset) {
    return closeFeatureStoreTags("m.trainingDataset", trainingDataset);
  }
  
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int closeAll(Jobs job) {
    int closed = 0;
    // One timestamp for all close events of this job.
    Date at = new Date();
    for (JobTag tag : findByArtifact(JobTag.class, "JobTag", "m.job", job)) {
      closed += close(TagHistoryArtifact.of(tag), tag.getSchema(), tag.getValue(), at);
    }
    return closed;
  }
  
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int closeAll(ModelVersion modelVersion) {
    return closeModelRegistryTags("m.modelVersion", modelVersion);
  }
  
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int closeAll(Serving serving) {
    return closeModelRegistryTags("m.serving", serving);
  }
  
  /**
   * Shared by the feature group, feature view and training dataset overloads; all events of one
   * call share a timestamp.
   */
  private int closeFeatureStoreTags(String field, Object artifact) {
    int closed = 0;
    Date at = new Date();
    for (FeatureStoreTag tag : findByArtifact(FeatureStoreTag.class, "FeatureStoreTag", field, artifact)) {
      closed += close(TagHistoryArtifact.of(tag), tag.getSchema(), tag.getValue(), at);
    }
    return closed;
  }
  
  /**
   * Shared by the model version and serving overloads, with one timestamp per call.
   */
  private int closeModelRegistryTags(String field, Object artifact) {
    int closed = 0;
    Date at = new Date();
    for (ModelRegistryTag tag : findByArtifact(ModelRegistryTag.class, "ModelRegistryTag", field, artifact)) {
      closed += close(TagHistoryArtifact.of(tag), tag.getSchema(), tag.getValue(), at);
    }
    return closed;
  }
  
  /**
   * Entity name and field path are concatenated into the query; every caller passes string
   * literals from this class, and only the artifact is bound as a parameter.
   */
  private <T> List<T> findByArtifact(Class<T> entityClass, String entityName, String field, Object artifact) {
    return em.createQuery("SELECT m FROM " + entityName + " m WHERE " + field + " = :artifact", entityClass)
        .setParameter("artifact", artifact)
        .getResultList();
  }
  
  /**
   * Returns the number of events persisted; an empty list from the controller writes nothing and
   * returns 0.
   */
  private int close(TagHistoryArtifact artifact, TagSchemas schema, String value, Date at) {
    List<TagHistory> events = TagHistoryController.closed(artifact, schema, value, at);
    for (TagHistory event : events) {
      em.persist(event);
    }
    return events.size();
  }
  
  /**
   * For each attachment of the schema, writes its close events and queues a search tag update for
   * the artifact it is on, then deletes the schema and returns the close count.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int closeAllAndRemoveSchema(TagSchemas schema) {
    int closed = 0;
    Date at = new Date();
    for (FeatureStoreTag tag : findAttachments(FeatureStoreTag.class, "FeatureStoreTag", schema)) {
      closed += close(TagHistoryArtifact.of(tag), schema, tag.getValue(), at);
      queueReindex(tag);
    }
    for (ModelRegistryTag tag : findAttachments(ModelRegistryTag.class, "ModelRegistryTag", schema)) {
      closed += close(TagHistoryArtifact.of(tag), schema, tag.getValue(), at);
      queueReindex(tag);
    }
    for (JobTag tag : findAttachments(JobTag.class, "JobTag", schema)) {
      closed += close(TagHistoryArtifact.of(tag), schema, tag.getValue(), at);
      searchCommandLogger.updateTags(tag.getJob());
    }
    // remove needs a managed instance, so a detached schema is merged first.
    em.remove(em.contains(schema) ? schema : em.merge(schema));
    // Forces the delete to run now, so a failing delete surfaces in this call rather than at
    // commit.
    em.flush();
    return closed;
  }
  
  /**
   * Checks the references in order and queues an update for the first one that is set; a tag with
   * none set queues nothing.
   */
  private void queueReindex(FeatureStoreTag tag) {
    if (tag.getFeatureGroup() != null) {
      searchCommandLogger.updateTags(tag.getFeatureGroup());
    } else if (tag.getFeatureView() != null) {
      searchCommandLogger.updateTags(tag.getFeatureView());
    } else if (tag.getTrainingDataset() != null) {
      searchCommandLogger.updateTags(tag.getTrainingDataset());
    }
  }
  
  private void queueReindex(ModelRegistryTag tag) {
    if (tag.getModelVersion() != null) {
      searchCommandLogger.updateTags(tag.getModelVersion());
    } else if (tag.getServing() != null) {
      searchCommandLogger.updateTags(tag.getServing());
    }
  }
  
  // the number of open events the current attachments of the schema amount to, computed without writing
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public long countArchiveEvents(TagSchemas schema) {
    long events = 0;
    for (FeatureStoreTag tag : findAttachments(FeatureStoreTag.class, "FeatureStoreTag", schema)) {
      events += TagHistoryDiff.opened(tag.getValue()).size();
    }
    for (ModelRegistryTag tag : findAttachments(ModelRegistryTag.class, "ModelRegistryTag", schema)) {
      events += TagHistoryDiff.opened(tag.getValue()).size();
    }
    for (JobTag tag : findAttachments(JobTag.class, "JobTag", schema)) {
      events += TagHistoryDiff.opened(tag.getValue()).size();
    }
    return events;
  }
  
  /**
   * Loads all tags of one entity kind whose schema is the given one.
   */
  private <T> List<T> findAttachments(Class<T> entityClass, String entityName, TagSchemas schema) {
    return em.createQuery("SELECT m FROM " + entityName + " m WHERE m.schema = :schema", entityClass)
        .setParameter("schema", schema)
        .getResultList();
  }
  
  /**
   * Delete, per (artifact, tag, key), the events before the cutoff that are superseded by a newer event also before
   * the cutoff, so the latest event before the cutoff of every key survives. At most batchSize rows are deleted.
   *
   * @return the rows deleted, zero when nothing is left to delete
   */
  // REQUIRES_NEW: every batch commits on its own
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public int deleteOlderThan(Date cutoff, int batchSize) {
    // The cutoff is bound as a UTC LocalDateTime, which is how eventTime is compared in the query
    // below.
    LocalDateTime bound = LocalDateTime.ofInstant(cutoff.toInstant(), ZoneOffset.UTC);
    // Selects events before the cutoff that have a later event for the same artifact, tag and key
    // that is also before the cutoff. Example with events at t1 < t2 < cutoff < t3: only t1 is
    // selected, t2 survives as the latest before the cutoff and t3 is after it. Events with no
    // time are never selected. Oldest first, so each batch trims the oldest rows.
    List<Long> ids = em.createQuery("SELECT h.id FROM TagHistory h "
        + "WHERE h.eventTime IS NOT NULL AND h.eventTime < :cutoff "
        + "AND EXISTS (SELECT 1 FROM TagHistory later "
        + "  WHERE later.artifactType = h.artifactType AND later.artifactId = h.artifactId "
        + "    AND later.tagName = h.tagName AND later.tagKey = h.tagKey "
        + "    AND later.eventTime < :cutoff "
        + "    AND (later.eventTime > h.eventTime "
        + "      OR (later.eventTime = h.eventTime AND later.id > h.id))) "
        + "ORDER BY h.eventTime ASC", Long.class)
        .setParameter("cutoff", bound)
        .setMaxResults(batchSize)
        .getResultList();
    // Zero tells the caller that nothing is left, so a loop over batches can stop.
    if (ids.isEmpty()) {
      return 0;
    }
    // Deletes exactly the ids chosen above, so batchSize bounds both the rows removed and the size
    // of the IN list.
    return em.createQuery("DELETE FROM TagHistory h WHERE h.id IN :ids")
        .setParameter("ids", ids)
        .executeUpdate();
  }
  
}
