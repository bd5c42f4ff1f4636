/*
 * Reads, writes and deletes job tags, one row per job and tag schema. The reindexing methods first
 * lock what they change. They then edit the rows and record each opened, changed or closed value
 * in the tag history. Last, they persist an UPDATE_TAGS search command for the job in the same
 * transaction, so the index request commits or rolls back together with the tag change.
 */
package io.hops.hopsworks.common.dao.jobs.tags;

import io.hops.hopsworks.common.dao.featurestore.metadata.FeatureStoreMetadataFacade;
import io.hops.hopsworks.common.featurestore.metadata.history.TagHistoryArtifact;
import io.hops.hopsworks.common.featurestore.metadata.history.TagHistoryController;
import io.hops.hopsworks.persistence.entity.commands.CommandStatus;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommand;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommandOp;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.tags.JobTag;

import jakarta.annotation.Resource;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.LockModeType;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@Stateless
public class JobTagFacade extends FeatureStoreMetadataFacade<JobTag> {
  private static final String SCHEMA = "schema";

  // Used to mark the transaction for rollback
  @Resource
  private SessionContext sessionContext;

  public JobTagFacade() {
    super(JobTag.class);
  }

  public Optional<JobTag> findBySchema(Jobs job, TagSchemas schema) {
    return findBySchema(job, schema, LockModeType.NONE);
  }

  /**
   * NoResultException becomes an empty Optional; with PESSIMISTIC_WRITE the selected row stays
   * locked until the surrounding transaction ends.
   */
  private Optional<JobTag> findBySchema(Jobs job, TagSchemas schema, LockModeType lockMode) {
    TypedQuery<JobTag> query = em.createQuery("SELECT m FROM JobTag m " +
      "WHERE m.job = :job " +
      "AND m.schema = :schema", JobTag.class);
    query.setParameter("job", job);
    query.setParameter(SCHEMA, schema);
    query.setLockMode(lockMode);
    try {
      return Optional.of(query.getSingleResult());
    } catch (NoResultException e) {
      return Optional.empty();
    }
  }

  /**
   * Bulk JPQL delete that returns the number of rows removed, 0 if the job had no tag for the
   * schema; it bypasses the persistence context, so already loaded JobTag entities are not
   * updated.
   */
  public int deleteBySchema(Jobs job, TagSchemas schema) {
    return em.createQuery("DELETE FROM JobTag m " +
          "WHERE m.job = :job " +
          "AND m.schema = :schema")
        .setParameter("job", job)
        .setParameter(SCHEMA, schema)
        .executeUpdate();
  }

  @Override
  public String getTableName() {
    return "JobTag";
  }

  /**
   * Runs in its own transaction. Schemas are handled in the map's iteration order: each row is
   * locked, inserted if absent or overwritten if present, and put into the caller's existing map
   * under the schema name. Returns true if any tag was newly created, e.g. two schemas of which
   * one already had a tag returns true.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public boolean upsertAllWithReindex(Jobs job, Map<String, JobTag> existing,
                                      Map<TagSchemas, String> bySchemaInIdOrder) {
    boolean created = false;
    TagHistoryArtifact artifact = TagHistoryArtifact.of(job);
    try {
      for (Map.Entry<TagSchemas, String> e : bySchemaInIdOrder.entrySet()) {
        TagSchemas schema = e.getKey();
        JobTag tag = findBySchema(job, schema, LockModeType.PESSIMISTIC_WRITE).orElse(null);
        TagSchemas archiveState = archiveStateOf(schema);
        Date at = new Date();
        if (tag == null) {
          tag = new JobTag(schema, e.getValue());
          tag.setJob(job);
          insertOrUpdate(tag);
          existing.put(schema.getName(), tag);
          created = true;
          recordHistory(TagHistoryController.opened(artifact, archiveState, e.getValue(), at));
        } else {
          // Kept before the overwrite so the history event holds both old and new value.
          String previous = tag.getValue();
          tag.setValue(e.getValue());
          insertOrUpdate(tag);
          existing.put(schema.getName(), tag);
          recordHistory(TagHistoryController.events(artifact, archiveState, previous, e.getValue(), at));
        }
      }
    } catch (RuntimeException e) {
      // Mark the transaction for rollback before propagating the failure
      sessionContext.setRollbackOnly();
      throw e;
    }
    // Reached only after every entry succeeded, so the command shares the new transaction with the
    // tags.
    queueUpdateTags(job);
    return created;
  }

  /**
   * Returns the number of rows deleted; the search command is queued even when that is 0.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int deleteBySchemaWithReindex(Jobs job, TagSchemas schema) {
    // Read the tag before the bulk delete so its value can be recorded as closed.
    Optional<JobTag> tag = findBySchema(job, schema, LockModeType.PESSIMISTIC_WRITE);
    Date at = new Date();
    int n = deleteBySchema(job, schema);
    TagSchemas archiveState = archiveStateOf(schema);
    // A closed event is written only when a tag existed, using the value read under the lock.
    tag.ifPresent(t -> recordHistory(TagHistoryController.closed(
      TagHistoryArtifact.of(job), archiveState, t.getValue(), at)));
    queueUpdateTags(job);
    return n;
  }

  /**
   * Locks the job, reads all its tags, bulk-deletes them and records each
   * deleted tag as closed in the history.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public int deleteAllWithReindex(Jobs job) {
    TagHistoryArtifact artifact = TagHistoryArtifact.of(job);
    // Locks the job row, then snapshots all tags so their values survive the bulk delete.
    lockArtifact(job);
    Map<String, JobTag> before = findAll(job);
    Date at = new Date();
    int n = deleteAll(job);
    for (JobTag tag : before.values()) {
      recordHistory(TagHistoryController.closed(artifact, archiveStateOf(tag.getSchema()),
        tag.getValue(), at));
    }
    queueUpdateTags(job);
    return n;
  }

  /**
   * Resolves the current persistent state of the schema, falling back to the
   * given schema when it cannot be found.
   */
  private TagSchemas archiveStateOf(TagSchemas schema) {
    // A null schema yields null; a schema whose id is not found yields the given object.
    TagSchemas current = schema == null ? null
      : em.find(TagSchemas.class, schema.getId());
    return current == null ? schema : current;
  }

  private void lockArtifact(Object artifact) {
    // A detached job is merged first because refresh needs a managed entity; refresh then reloads
    // the row under a pessimistic write lock.
    em.refresh(em.contains(artifact) ? artifact : em.merge(artifact),
      LockModeType.PESSIMISTIC_WRITE);
  }

  private void queueUpdateTags(Jobs job) {
    SearchFSCommand command = new SearchFSCommand();
    // Job 42 gives the id job42.
    command.setHopsworksId("job" + job.getId());
    command.setProject(job.getProject());
    command.setStatus(CommandStatus.NEW);
    command.setJob(job);
    command.setOp(SearchFSCommandOp.UPDATE_TAGS);
    em.persist(command);
  }

  public Map<Integer, List<JobTag>> findAllByJobs(List<Jobs> jobs) {
    // Returns an immutable empty map without running an IN query on an empty list.
    if (jobs.isEmpty()) {
      return Map.of();
    }
    return em.createQuery("SELECT m FROM JobTag m " +
                          "WHERE m.job IN :jobs", JobTag.class)
           .setParameter("jobs", jobs)
           .getResultList().stream()
           .collect(Collectors.groupingBy(t -> t.getJob().getId()));
  }

}
