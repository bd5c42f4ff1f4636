package io.hops.hopsworks.common.commands.featurestore.search;

import io.hops.hopsworks.common.dao.commands.search.SearchFSCommandFacade;
import io.hops.hopsworks.common.dao.commands.search.SearchFSCommandRunFacade;
import io.hops.hopsworks.common.dao.jobs.description.JobFacade;
import io.hops.hopsworks.common.dao.serving.ServingFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewFacade;
import io.hops.hopsworks.common.featurestore.trainingdatasets.TrainingDatasetFacade;
import io.hops.hopsworks.common.models.version.ModelVersionFacade;
import io.hops.hopsworks.common.opensearch.OpenSearchClientController;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.OpenSearchException;
import io.hops.hopsworks.persistence.entity.commands.CommandStatus;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommandRun;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSReindexRunState;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.client.indices.CreateIndexRequest;

/**
 * Runs under TransactionAttribute NEVER, so each facade call commits on its own. The run state
 * changes and the heartbeats are therefore visible to other instances while queueing goes on.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class SearchFSReindexQueuer {
  private static final Logger LOGGER = Logger.getLogger(SearchFSReindexQueuer.class.getName());

  /**
   * Page size for jobs, model versions and servings. A page shorter than this ends that loop. An
   * empty table costs one query.
   */
  private static final int REINDEX_JOB_PAGE = 500;
  /**
   * Pause between passes of waitUntilReady. It is also the finest step at which the wait bound is
   * checked.
   */
  static final long QUEUE_POLL_MS = 5_000L;
  /**
   * Longest gap between heartbeats while commands are logged. Pacer.maybe() compares against it.
   */
  static final long HEARTBEAT_MS = 30_000L;

  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private OpenSearchClientController searchClient;
  @EJB
  private FeaturestoreFacade featurestoreFacade;
  @EJB
  private FeaturegroupFacade featureGroupFacade;
  @EJB
  private FeatureViewFacade featureViewFacade;
  @EJB
  private TrainingDatasetFacade trainingDatasetFacade;
  @EJB
  private SearchFSCommandLogger searchFSCommandLogger;
  @EJB
  private SearchFSCommandFacade commandFacade;
  @EJB
  private SearchFSCommandRunFacade runFacade;
  @EJB
  private JobFacade jobFacade;
  @EJB
  private ModelVersionFacade modelVersionFacade;
  @EJB
  private ServingFacade servingFacade;
  @EJB
  private Settings settings;

  /*
   * Queueing stopped before it finished because the run has ended, either closed here by abort() or by another
   * instance. No further transition of the run follows.
   */
  private static final class RunEndedException extends Exception {
    RunEndedException(String message) {
      super(message);
    }
  }

  /**
   * Queue a reindex of the featurestore search index for a run that is WAITING. The run moves to QUEUEING once the
   * command queue is empty and the index template exists, then the index is recreated, a reindex command is logged for
   * every document and the run moves to QUEUED. Any failure ends the run as ABORTED.
   */
  public void queue(Long runId) {
    try {
      SearchFSCommandRun run = runFacade.find(runId);
      if (run == null || run.getState() != SearchFSReindexRunState.WAITING) {
        LOGGER.log(Level.INFO, "featurestore reindex run {0} is not waiting to be queued, nothing to do", runId);
        return;
      }
      // Everything checked here happens before the run is claimed and before the index is touched.
      waitUntilReady(runId);
      // Claiming the run with a compare-and-set from WAITING means only one instance moves it on.
      // A false result means the state already changed, so the index must not be touched.
      if (!runFacade.transition(runId, SearchFSReindexRunState.WAITING, SearchFSReindexRunState.QUEUEING, null)) {
        throw new RunEndedException("the run was ended by another instance while waiting");
      }
      LOGGER.log(Level.INFO, "reindexing featurestore search, run {0}", runId);
      // Confirm the role and renew the run once more before the index is emptied.
      heartbeat(runId, "before the index was emptied; request the reindex again.");
      recreateIndex();
      enqueue(run);
      // If this transition fails, every reindex command is already logged. The run is only
      // reported as ended, not aborted.
      if (!runFacade.transition(runId, SearchFSReindexRunState.QUEUEING, SearchFSReindexRunState.QUEUED, null)) {
        throw new RunEndedException("the run was ended by another instance while queueing");
      }
      LOGGER.log(Level.INFO, "featurestore search reindex run {0} queued", runId);
    } catch (RunEndedException e) {
      LOGGER.log(Level.INFO, "featurestore reindex run {0} stopped: {1}", new Object[]{runId, e.getMessage()});
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      runFacade.finish(runId, SearchFSReindexRunState.ABORTED, "the run was interrupted before it was queued");
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "featurestore reindex run " + runId + " failed", e);
      // The index may already have been dropped and only partly refilled.
      runFacade.finish(runId, SearchFSReindexRunState.ABORTED,
        "queueing failed, the index may be partly rebuilt: " + e.getMessage());
    }
  }

  /**
   * Wait until the search command queue is empty and the featurestore index template exists, renewing the run every
   * pass. Failed commands abort the run at once; otherwise the run is aborted when the configured wait runs out.
   */
  private void waitUntilReady(Long runId) throws InterruptedException, RunEndedException {
    // The bound is in milliseconds and is measured from the first pass. With a 60000 ms bound and
    // 5000 ms polls, about 12 passes run before the run aborts.
    long bound = settings.getLong(Settings.HopsworksSettingKeys.COMMAND_SEARCH_FS_REINDEX_QUEUE_WAIT);
    long start = System.currentTimeMillis();
    while (true) {
      // Failed commands are checked before the timeout and abort at once. They would otherwise
      // keep the queue non-empty until the bound ran out.
      long failed = commandFacade.countByStatus(CommandStatus.FAILED);
      if (failed > 0) {
        abort(runId, failed + " search command(s) have failed and block the queue. Cancel them on the OpenSearch Index "
          + "Commands page, or wait for them to succeed, then request the reindex again.");
      }
      long queued = commandFacade.count();
      // The template is only asked for once the queue is empty.
      String templateNotReady = queued > 0 ? null : templateNotReady(bound);
      if (queued == 0 && templateNotReady == null) {
        return;
      }
      // The timeout is checked only after the ready test. A queue that empties on the last pass
      // still succeeds.
      if (System.currentTimeMillis() - start >= bound) {
        if (queued > 0) {
          abort(runId, "the search command queue still held " + queued + " command(s) after " + bound + " ms. "
            + "Request the reindex again when the cluster is idle, or raise "
            + Settings.HopsworksSettingKeys.COMMAND_SEARCH_FS_REINDEX_QUEUE_WAIT.getKey() + ".");
        }
        // Only the template can still be missing here.
        abort(runId, templateNotReady);
      }
      // The heartbeat comes before the sleep. A run that lost the role or was ended elsewhere
      // stops within one poll interval.
      heartbeat(runId, "while waiting for the search command queue and the index template, before the index was "
        + "touched: request the reindex again.");
      Thread.sleep(QUEUE_POLL_MS);
    }
  }

  /** End the run as ABORTED with the given message and stop queueing. */
  private void abort(Long runId, String message) throws RunEndedException {
    runFacade.finish(runId, SearchFSReindexRunState.ABORTED, message);
    // The exception unwinds through queue() to the RunEndedException handler, so no further
    // transition is attempted after finish.
    throw new RunEndedException(message);
  }

  /**
   * Abort the run if this instance is no longer the primary.
   */
  private void requirePrimary(Long runId, String consequence) throws RunEndedException {
    if (!payaraClusterManager.amIThePrimary()) {
      abort(runId, "the instance carrying out this run lost the primary role " + consequence);
    }
  }

  /**
   * Check the primary role, then renew the run. A run that can no longer be renewed was ended by another instance.
   */
  private void heartbeat(Long runId, String consequence) throws RunEndedException {
    requirePrimary(runId, consequence);
    if (!runFacade.touch(runId)) {
      // This does not call finish: whoever ended the run already set its final state.
      throw new RunEndedException("the run was ended by another instance");
    }
  }

  /**
   * Check that OpenSearch answers and the featurestore index template is installed. Returns null when it is, otherwise
   * the reason to report if the wait runs out.
   */
  private String templateNotReady(long bound) {
    try {
      // A template response with no entries counts as missing and falls through to the missing
      // message.
      if (!searchClient.templateGet("featurestore").getIndexTemplates().isEmpty()) {
        return null;
      }
    } catch (OpenSearchException e) {
      // INDEX_NOT_FOUND is read as "template absent" and gets the missing-template message. Any
      // other error gets a reachability message that carries the underlying cause.
      if (!RESTCodes.OpenSearchErrorCode.OPENSEARCH_INDEX_NOT_FOUND.equals(e.getErrorCode())) {
        // OpenSearch could not be read at all, as opposed to the template being absent.
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        return "the featurestore index template could not be read from OpenSearch for " + bound + " ms ("
          + cause.getMessage() + "). Check that OpenSearch is reachable, then request the reindex again.";
      }
    }
    return "the featurestore index template was still missing from OpenSearch after " + bound + " ms. OpenSearch "
      + "Dashboards installs it when it starts: check that it is running, then request the reindex again.";
  }

  /**
   * The index is deleted, then created only if it does not exist yet. Its mapping therefore comes
   * from the installed template, which waitUntilReady required.
   */
  private void recreateIndex() throws OpenSearchException {
    try {
      // A missing index is not an error; it is created below.
      searchClient.mngIndexDelete("featurestore");
    } catch (OpenSearchException e) {
      // The error code is compared from the exception side here. A null error code would throw
      // instead of rethrowing.
      if (!e.getErrorCode().equals(RESTCodes.OpenSearchErrorCode.OPENSEARCH_INDEX_NOT_FOUND)) {
        throw e;
      }
    }
    if (!searchClient.mngIndexExists("featurestore")) {
      searchClient.mngIndexCreate(new CreateIndexRequest("featurestore"));
    }
  }

  /**
   * Renews the run while queueing: maybe() heartbeats once HEARTBEAT_MS have passed since the last heartbeat, force()
   * heartbeats right away.
   */
  private final class Pacer {
    private final Long runId;
    /**
     * Starts at construction, so the first maybe() waits a full HEARTBEAT_MS unless force() is
     * called first.
     */
    private long last = System.currentTimeMillis();

    Pacer(Long runId) {
      this.runId = runId;
    }

    void maybe() throws RunEndedException {
      if (System.currentTimeMillis() - last >= HEARTBEAT_MS) {
        force();
      }
    }

    void force() throws RunEndedException {
      heartbeat(runId, "while queueing. The index may be partly rebuilt: request the reindex again.");
      last = System.currentTimeMillis();
    }
  }

  private void enqueue(SearchFSCommandRun run) throws FeaturestoreException, RunEndedException {
    Pacer pacer = new Pacer(run.getId());
    for (Featurestore featureStore : featurestoreFacade.findAll()) {
      // force() runs before each featurestore and each page, so a long stretch of work never
      // starts on a stale lease or a lost role.
      pacer.force();
      enqueue(featureStore, run, pacer);
    }
    // Jobs, models and servings are not tied to a featurestore, so each is paged through by id.
    int lastId = 0;
    List<Jobs> page;
    do {
      pacer.force();
      page = jobFacade.findWithIdGreaterThan(lastId, REINDEX_JOB_PAGE);
      for (Jobs job : page) {
        searchFSCommandLogger.reindex(job, run);
        // The keyset cursor advances by id. This assumes findWithIdGreaterThan returns rows in
        // ascending id order, or rows could be skipped or repeated.
        lastId = job.getId();
        pacer.maybe();
      }
    } while (page.size() == REINDEX_JOB_PAGE);
    int lastModelVersionId = 0;
    List<ModelVersion> modelPage;
    do {
      pacer.force();
      modelPage = modelVersionFacade.findWithIdGreaterThan(lastModelVersionId, REINDEX_JOB_PAGE);
      for (ModelVersion modelVersion : modelPage) {
        searchFSCommandLogger.reindex(modelVersion, run);
        lastModelVersionId = modelVersion.getId();
        pacer.maybe();
      }
    } while (modelPage.size() == REINDEX_JOB_PAGE);
    int lastServingId = 0;
    List<Serving> servingPage;
    do {
      pacer.force();
      servingPage = servingFacade.findWithIdGreaterThan(lastServingId, REINDEX_JOB_PAGE);
      for (Serving serving : servingPage) {
        searchFSCommandLogger.reindex(serving, run);
        lastServingId = serving.getId();
        pacer.maybe();
      }
    } while (servingPage.size() == REINDEX_JOB_PAGE);
  }

  private void enqueue(Featurestore featureStore, SearchFSCommandRun run, Pacer pacer)
    throws FeaturestoreException, RunEndedException {
    // The null second argument is passed as is to getByFeatureStore.
    for (Featuregroup featuregroup : featureGroupFacade.getByFeatureStore(featureStore, null)) {
      searchFSCommandLogger.reindex(featuregroup, run);
      pacer.maybe();
    }

    for (FeatureView featureView : featureViewFacade.getByFeatureStore(featureStore, null)) {
      searchFSCommandLogger.reindex(featureView, run);
      pacer.maybe();
    }

    for (TrainingDataset trainingDataset : trainingDatasetFacade.findByFeaturestore(featureStore)) {
      searchFSCommandLogger.reindex(trainingDataset, run);
      pacer.maybe();
    }
  }
}
