/*
 * Reads, deletes and upserts schematized tags on model versions and on servings (deployments),
 * recording tag history and queuing a search reindex for each write. The public methods pick a
 * named query for the artifact kind and hand off to private helpers keyed on the query name and
 * artifact. The reindex variants first lock (the tag row, or the artifact row for bulk deletes)
 * and take one timestamp. They then apply the change and write opened, closed or change events
 * through TagHistoryController. Last, they persist a SearchFSCommand with operation UPDATE_TAGS in
 * the same transaction.
 */
package io.hops.hopsworks.common.models.tags;

import io.hops.hopsworks.common.dao.featurestore.metadata.FeatureStoreMetadataFacade;
import io.hops.hopsworks.common.featurestore.metadata.history.TagHistoryArtifact;
import io.hops.hopsworks.common.featurestore.metadata.history.TagHistoryController;
import io.hops.hopsworks.persistence.entity.commands.CommandStatus;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommand;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommandOp;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryTag;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.annotation.Resource;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.LockModeType;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

@Stateless
public class ModelRegistryTagFacade extends FeatureStoreMetadataFacade<ModelRegistryTag> {
  
  /**
   * Used only to mark the current transaction rollback-only when an upsert fails.
   */
  @Resource
  private SessionContext sessionContext;

  /**
   * The find and delete named queries used here must declare parameters with these two names.
   */
  private static final String ARTIFACT = "artifact";
  private static final String SCHEMA = "schema";
  
  public ModelRegistryTagFacade() {
    super(ModelRegistryTag.class);
  }
  
  /**
   * Unlocked lookup of the tag for one schema on a model version; empty when none exists.
   */
  public Optional<ModelRegistryTag> findBySchema(ModelVersion modelVersion, TagSchemas schema) {
    return findBySchema("ModelRegistryTag.findBySchemaAndModelVersion", modelVersion, schema);
  }
  
  public Optional<ModelRegistryTag> findBySchema(Serving serving, TagSchemas schema) {
    return findBySchema("ModelRegistryTag.findBySchemaAndServing", serving, schema);
  }
  
  /**
   * Used by the public lookups, which read without taking any lock.
   */
  private Optional<ModelRegistryTag> findBySchema(String queryName, Object artifact, TagSchemas schema) {
    return findBySchema(queryName, artifact, schema, LockModeType.NONE);
  }
  
  private Optional<ModelRegistryTag> findBySchema(String queryName, Object artifact, TagSchemas schema,
      LockModeType lockMode) {
    TypedQuery<ModelRegistryTag> query = em.createNamedQuery(queryName, entityClass);
    query.setParameter(ARTIFACT, artifact);
    query.setParameter(SCHEMA, schema);
    query.setLockMode(lockMode);
    try {
      // getSingleResult throws NonUniqueResultException when more than one row matches, and that
      // is not caught here, so at most one tag per schema and artifact is expected.
      return Optional.of(query.getSingleResult());
    } catch (NoResultException e) {
      // 0 rows returned, return an empty Optional instead of throwing the exception
      return Optional.empty();
    }
  }
  
  public int deleteBySchema(ModelVersion modelVersion, TagSchemas schema) {
    return deleteBySchema("ModelRegistryTag.deleteBySchemaAndModelVersion", modelVersion, schema);
  }
  
  public int deleteBySchema(Serving serving, TagSchemas schema) {
    return deleteBySchema("ModelRegistryTag.deleteBySchemaAndServing", serving, schema);
  }
  
  private int deleteBySchema(String queryName, Object artifact, TagSchemas schema) {
    Query query = em.createNamedQuery(queryName);
    query.setParameter(ARTIFACT, artifact);
    query.setParameter(SCHEMA, schema);
    // A bulk JPQL delete bypasses the persistence context, so managed instances of deleted rows
    // stay cached. The result is the number of rows removed, which is 0 when the tag did not
    // exist.
    return query.executeUpdate();
  }
  
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int deleteBySchemaWithReindex(ModelVersion modelVersion, TagSchemas schema) {
    // Locked read of the current value before the delete, so its history window can be closed.
    Optional<ModelRegistryTag> tag = findBySchema("ModelRegistryTag.findBySchemaAndModelVersion", modelVersion,
        schema, LockModeType.PESSIMISTIC_WRITE);
    // One timestamp shared by the delete and its history event.
    Date at = new Date();
    int n = deleteBySchema(modelVersion, schema);
    // Example: if no tag is present, n is 0 and no history is written, but the reindex command is
    // still persisted.
    TagSchemas archiveState = archiveStateOf(schema);
    tag.ifPresent(t -> recordHistory(
        TagHistoryController.closed(TagHistoryArtifact.of(modelVersion), archiveState, t.getValue(), at)));
    queueUpdateTags(modelVersion);
    return n;
  }
  
  /**
   * Same sequence as the model version variant, but using the serving queries.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int deleteBySchemaWithReindex(Serving serving, TagSchemas schema) {
    Optional<ModelRegistryTag> tag = findBySchema("ModelRegistryTag.findBySchemaAndServing", serving,
        schema, LockModeType.PESSIMISTIC_WRITE);
    Date at = new Date();
    int n = deleteBySchema(serving, schema);
    TagSchemas archiveState = archiveStateOf(schema);
    tag.ifPresent(t -> recordHistory(
        TagHistoryController.closed(TagHistoryArtifact.of(serving), archiveState, t.getValue(), at)));
    queueUpdateTags(serving);
    return n;
  }
  
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int deleteAllWithReindex(ModelVersion modelVersion) {
    // findAll and deleteAll are inherited from FeatureStoreMetadataFacade.
    TagHistoryArtifact artifact = TagHistoryArtifact.of(modelVersion);
    // Serialise against concurrent tag writers of this artifact and snapshot the current set, so
    // one close event is recorded per tag being removed.
    lockArtifact(modelVersion);
    Map<String, ModelRegistryTag> before = findAll(modelVersion);
    Date at = new Date();
    int n = deleteAll(modelVersion);
    // Each tag captured before the delete gets one close event with its schema re-read. If three
    // tags were found, three events are recorded, all with the same timestamp.
    for (ModelRegistryTag tag : before.values()) {
      recordHistory(TagHistoryController.closed(artifact, archiveStateOf(tag.getSchema()), tag.getValue(), at));
    }
    queueUpdateTags(modelVersion);
    return n;
  }
  
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int deleteAllWithReindex(Serving serving) {
    TagHistoryArtifact artifact = TagHistoryArtifact.of(serving);
    lockArtifact(serving);
    Map<String, ModelRegistryTag> before = findAll(serving);
    Date at = new Date();
    int n = deleteAll(serving);
    for (ModelRegistryTag tag : before.values()) {
      recordHistory(TagHistoryController.closed(artifact, archiveStateOf(tag.getSchema()), tag.getValue(), at));
    }
    queueUpdateTags(serving);
    return n;
  }
  
  /**
   * REQUIRES_NEW suspends any caller transaction, so these writes commit or roll back on their
   * own. The map existing is updated in place with every written tag, keyed by schema name. The
   * result is true when at least one tag was created rather than updated.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public boolean upsertAllWithReindex(ModelVersion modelVersion, Map<String, ModelRegistryTag> existing,
      Map<TagSchemas, String> bySchemaInIdOrder) {
    // Each existing tag row is read under a pessimistic lock, in the map's schema order.
    boolean created = upsertAllInt(TagHistoryArtifact.of(modelVersion), existing, bySchemaInIdOrder,
        tag -> tag.setModelVersion(modelVersion),
        schema -> findBySchema("ModelRegistryTag.findBySchemaAndModelVersion",
                modelVersion, schema, LockModeType.PESSIMISTIC_WRITE).orElse(null));
    queueUpdateTags(modelVersion);
    return created;
  }
  
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public boolean upsertAllWithReindex(Serving serving, Map<String, ModelRegistryTag> existing,
      Map<TagSchemas, String> bySchemaInIdOrder) {
    boolean created = upsertAllInt(TagHistoryArtifact.of(serving), existing, bySchemaInIdOrder,
        tag -> tag.setServing(serving),
        schema -> findBySchema("ModelRegistryTag.findBySchemaAndServing",
                serving, schema, LockModeType.PESSIMISTIC_WRITE).orElse(null));
    queueUpdateTags(serving);
    return created;
  }
  
  /**
   * Upserts one tag per schema entry. setArtifact attaches a new tag to its model version or
   * serving, and lockedLookup returns the current row under a write lock, or null.
   */
  private boolean upsertAllInt(TagHistoryArtifact artifact, Map<String, ModelRegistryTag> existing,
      Map<TagSchemas, String> bySchemaInIdOrder, Consumer<ModelRegistryTag> setArtifact,
      Function<TagSchemas, ModelRegistryTag> lockedLookup) {
    boolean created = false;
    // Any runtime failure marks the transaction for rollback before propagating.
    try {
      // Row locks are taken one at a time in this map's iteration order, so the caller's map order
      // decides the locking order.
      for (Map.Entry<TagSchemas, String> e : bySchemaInIdOrder.entrySet()) {
        TagSchemas schema = e.getKey();
        ModelRegistryTag tag = lockedLookup.apply(schema);
        TagSchemas archiveState = archiveStateOf(schema);
        Date at = new Date();
        // No row yet, so a new tag is created, attached to the artifact and given an opened event.
        if (tag == null) {
          tag = new ModelRegistryTag(schema, e.getValue());
          setArtifact.accept(tag);
          insertOrUpdate(tag);
          existing.put(schema.getName(), tag);
          created = true;
          recordHistory(TagHistoryController.opened(artifact, archiveState, e.getValue(), at));
        } else {
          // The old value is kept so the history event can describe the change from it to the new
          // value.
          String previous = tag.getValue();
          tag.setValue(e.getValue());
          insertOrUpdate(tag);
          existing.put(schema.getName(), tag);
          recordHistory(TagHistoryController.events(artifact, archiveState, previous, e.getValue(), at));
        }
      }
    } catch (RuntimeException e) {
      // Makes sure inserts and updates done earlier in the loop do not commit, then rethrows the
      // original exception unchanged.
      sessionContext.setRollbackOnly();
      throw e;
    }
    return created;
  }

  // Re-reads the schema so history records its current state; falls back to the given schema.
  private TagSchemas archiveStateOf(TagSchemas schema) {
    // em.find returns the managed instance, so history refers to the persistence context's copy of
    // the schema rather than the passed object.
    TagSchemas current = schema == null ? null
        : em.find(TagSchemas.class, schema.getId());
    return current == null ? schema : current;
  }

  // Takes a pessimistic write lock on the artifact row, merging it first if it is not managed.
  private void lockArtifact(Object artifact) {
    // merge returns a managed copy, and refresh reloads that row from the database under the lock;
    // the caller's object is not updated.
    em.refresh(em.contains(artifact) ? artifact : em.merge(artifact), LockModeType.PESSIMISTIC_WRITE);
  }
  
  /**
   * Prefers the model version when both are set; a tag with neither set queues nothing.
   */
  private void queueUpdateTags(ModelRegistryTag tag) {
    if(tag.getModelVersion() != null){
      queueUpdateTags(tag.getModelVersion());
    } else if (tag.getServing() != null){
      queueUpdateTags(tag.getServing());
    }
  }
  
  private void queueUpdateTags(ModelVersion modelVersion) {
    // Example: a model version with id 7 gives the id string mv7, and the project is taken from
    // its parent model.
    queueUpdateTags("mv" + modelVersion.getId(),
        modelVersion.getModel().getProject(), command -> command.setModelVersion(modelVersion));
  }
  
  private void queueUpdateTags(Serving serving) {
    // Example: a serving with id 3 gives the id string dep3.
    queueUpdateTags("dep" + serving.getId(),
        serving.getProject(), command -> command.setServing(serving));
  }

  /**
   * The command is persisted in the caller's transaction, so a rolled-back write also drops its
   * reindex command.
   */
  private void queueUpdateTags(String hopsworksId, Project project, Consumer<SearchFSCommand> setArtifact) {
    SearchFSCommand command = new SearchFSCommand();
    command.setHopsworksId(hopsworksId);
    command.setProject(project);
    command.setStatus(CommandStatus.NEW);
    setArtifact.accept(command);
    command.setOp(SearchFSCommandOp.UPDATE_TAGS);
    em.persist(command);
  }
  
  
  @Override
  public String getTableName() {
    return "ModelRegistryTag";
  }
}
