/*
 * Exercises the feature store search reindex, the admin view of search commands and the discovery
 * builders against the deployed database and the OpenSearch index "featurestore". Reindex tests
 * create a run through SearchFSCommandRunFacade, pass its id to SearchFSReindexQueuer.queue, and
 * then check the run state, the index contents and the command_search_fs rows with SQL. Both
 * command tables are emptied before and after each test so counts start from zero. The discovery
 * test computes provenance usage for seeded artifacts and builds top-k items, then indexes its own
 * documents and turns the hits into items; uriInfo supplies the base URI both builders use.
 */
package io.hops.hopsworks.api;

import io.hops.hopsworks.api.discovery.DiscoveryItemBuilder;
import io.hops.hopsworks.api.discovery.TopKUsageBuilder;
import io.hops.hopsworks.api.discovery.dto.DiscoveryItemDTO;
import io.hops.hopsworks.api.discovery.dto.TopKUsageDTO;
import io.hops.hopsworks.api.opensearch.featurestore.OpenSearchFeaturestoreItemDTO;
import io.hops.hopsworks.common.commands.CommandException;
import io.hops.hopsworks.common.commands.featurestore.search.SearchFSCommandAdminController;
import io.hops.hopsworks.common.commands.featurestore.search.SearchFSReindexQueuer;
import io.hops.hopsworks.common.dao.commands.search.SearchFSCommandRunFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewFacade;
import io.hops.hopsworks.common.featurestore.trainingdatasets.TrainingDatasetFacade;
import io.hops.hopsworks.common.opensearch.OpenSearchClientController;
import io.hops.hopsworks.common.provenance.explicit.ProvExplicitControllerIface;
import io.hops.hopsworks.common.provenance.explicit.Usage;
import io.hops.hopsworks.exceptions.OpenSearchException;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommand;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommandRun;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSReindexRunState;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.restutils.RESTCodes;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The reindex of the feature store search index in the OpenSearch stand-in, the admin view of the
 * search commands, and the discovery items of the demo project's seeded feature store: feature
 * groups loyalty_members, loyalty_points and loyalty_partners, feature views churn (on
 * loyalty_members and loyalty_points) and points_balance (on loyalty_members), training datasets
 * churn_1 versions 1 and 2 of churn.
 */
public class SearchIT extends DeployedTest {

  /**
   * The index the queuer recreates and that the tests search and fill directly.
   */
  private static final String INDEX = "featurestore";

  @Inject
  private SearchFSReindexQueuer queuer;
  @Inject
  private SearchFSCommandRunFacade runFacade;
  @Inject
  private SearchFSCommandAdminController adminController;
  @Inject
  private OpenSearchClientController openSearch;
  @Inject
  private DiscoveryItemBuilder discoveryItemBuilder;
  @Inject
  private TopKUsageBuilder topKUsageBuilder;
  @Inject
  private ProvExplicitControllerIface provCtrl;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private FeaturestoreFacade featurestoreFacade;
  @Inject
  private FeaturegroupFacade featuregroupFacade;
  @Inject
  private FeatureViewFacade featureViewFacade;
  @Inject
  private TrainingDatasetFacade trainingDatasetFacade;

  /**
   * Each test starts on an empty queue with no run, and leaves none of its commands behind.
   */
  @BeforeEach
  @AfterEach
  public void emptyTheCommandQueue() throws Exception {
    // Commands are deleted before runs, and run with @AfterEach too, so a test that fails midway
    // still leaves empty tables.
    sql("DELETE FROM command_search_fs", "DELETE FROM command_search_fs_run");
  }

  @Test
  public void aReindexRecreatesTheIndexAndQueuesACommandPerArtifact() throws Exception {
    // A leftover document, used to show that queuing recreates the index empty.
    openSearch.indexDoc(new IndexRequest(INDEX).source(Map.of("name", "stale")));
    // A WAITING run is the state queue starts from; after queuing it is QUEUED.
    SearchFSCommandRun run = runFacade.create(SearchFSReindexRunState.WAITING, "reindex");

    queuer.queue(run.getId());

    assertEquals(SearchFSReindexRunState.QUEUED, runFacade.find(run.getId()).getState());
    assertTrue(openSearch.mngIndexExists(INDEX));
    assertEquals(0, search(INDEX).length, "the index was emptied");
    // The expected command count is the sum of rows over the six artifact tables, one REINDEX
    // command per row, all NEW and tied to this run.
    long artifacts = count("SELECT (SELECT COUNT(*) FROM feature_group) + (SELECT COUNT(*) FROM feature_view)"
      + " + (SELECT COUNT(*) FROM training_dataset) + (SELECT COUNT(*) FROM jobs)"
      + " + (SELECT COUNT(*) FROM model_version) + (SELECT COUNT(*) FROM serving)");
    assertEquals(artifacts, count("SELECT COUNT(*) FROM command_search_fs WHERE run_id = " + run.getId()
      + " AND status = 'NEW' AND op = 'REINDEX'"));
    // The ten seeded artifact ids each get a command.
    assertEquals(10, count("SELECT COUNT(*) FROM command_search_fs WHERE hopsworks_id IN ('fg201', 'fg202',"
      + " 'fg203', 'fv201', 'fv202', 'td201', 'td202', 'job1', 'job2', 'dep1')"));
    // The command for fg202 also carries its feature group id 202 and project id 1.
    assertEquals(1, count("SELECT COUNT(*) FROM command_search_fs WHERE hopsworks_id = 'fg202'"
      + " AND feature_group_id = 202 AND project_id = 1"));

    // Queuing the now QUEUED run again adds no commands, so the total stays equal to artifacts.
    queuer.queue(run.getId());
    assertEquals(artifacts, count("SELECT COUNT(*) FROM command_search_fs"), "a queued run is not queued again");
  }

  @Test
  public void aRunIsQueuedOnceAndOnlyOneRunIsActive() throws Exception {
    SearchFSCommandRun run = runFacade.create(SearchFSReindexRunState.WAITING, "first");
    // create returns null while another run holds the active slot.
    assertNull(runFacade.create(SearchFSReindexRunState.REQUESTED, "second"), "the active slot is taken");

    // another instance claimed the run: this one leaves it and the index alone
    assertTrue(runFacade.transition(run.getId(), SearchFSReindexRunState.WAITING, SearchFSReindexRunState.QUEUEING,
      null));
    openSearch.indexDoc(new IndexRequest(INDEX).source(Map.of("name", "kept")));
    queuer.queue(run.getId());
    // queue left the QUEUEING run as it was, queued no commands and kept the document.
    assertEquals(SearchFSReindexRunState.QUEUEING, runFacade.find(run.getId()).getState());
    assertEquals(0, count("SELECT COUNT(*) FROM command_search_fs"));
    assertTrue(List.of(search(INDEX)).stream().anyMatch(hit -> "kept".equals(hit.getSourceAsMap().get("name"))));

    // finish ends the run once; a second finish from an ended state returns false.
    assertTrue(runFacade.finish(run.getId(), SearchFSReindexRunState.ABORTED, "stopped"));
    assertFalse(runFacade.finish(run.getId(), SearchFSReindexRunState.QUEUED, null), "an ended run stays ended");
    // After the ABORTED finish a new run can be created, so ending a run frees the slot.
    assertNotNull(runFacade.create(SearchFSReindexRunState.WAITING, "second"), "the slot was released");
  }

  @Test
  public void failedOrLingeringCommandsAbortTheRunBeforeTheIndexIsTouched() throws Exception {
    openSearch.indexDoc(new IndexRequest(INDEX).source(Map.of("name", "kept")));
    // One FAILED command is enough for queue to abort the run, with a message counting the failed
    // commands and the active column cleared.
    sql("INSERT INTO command_search_fs (hopsworks_id, feature_group_id, op, status, attempts, error_msg)"
      + " VALUES ('fg201', 201, 'REINDEX', 'FAILED', 3, 'mapping error')");
    SearchFSCommandRun failed = runFacade.create(SearchFSReindexRunState.WAITING, "failed");
    queuer.queue(failed.getId());
    assertEquals(1, count("SELECT COUNT(*) FROM command_search_fs_run WHERE id = " + failed.getId()
      + " AND state = 'ABORTED' AND message LIKE '1 search command(s) have failed%' AND active IS NULL"));

    // Commands set back to NEW remain pending; with a wait of 0 ms queue gives up at once and
    // aborts with the lingering count.
    sql("UPDATE command_search_fs SET status = 'NEW', attempts = 0");
    Seed.setVariable("command_search_fs_reindex_queue_wait", "0");
    try {
      SearchFSCommandRun lingering = runFacade.create(SearchFSReindexRunState.WAITING, "lingering");
      queuer.queue(lingering.getId());
      assertEquals(1, count("SELECT COUNT(*) FROM command_search_fs_run WHERE id = " + lingering.getId()
        + " AND state = 'ABORTED' AND message LIKE 'the search command queue still held 1 command(s) after 0 ms%'"));
    } finally {
      // Set back to null in finally so the zero wait cannot affect later tests even if an
      // assertion fails.
      Seed.setVariable("command_search_fs_reindex_queue_wait", null);
    }
    // Only the inserted row remains, so neither aborted run queued commands, and the index
    // document survived.
    assertEquals(1, count("SELECT COUNT(*) FROM command_search_fs"), "no command was queued");
    assertTrue(List.of(search(INDEX)).stream().anyMatch(hit -> "kept".equals(hit.getSourceAsMap().get("name"))));
  }

  @Test
  public void anAdminListsTheAttemptedCommandsAndCancelsOnlyFailedOnes() throws Exception {
    // Here 101 is FAILED with 3 attempts, 102 NEW with 1, 103 NEW with 0 and 104 SKIPPED with 2;
    // only 101 and 102 count as attempted.
    sql("INSERT INTO command_search_fs (id, hopsworks_id, op, status, attempts, error_msg) VALUES"
      + " (101, 'fg201', 'REINDEX', 'FAILED', 3, 'mapping error'), (102, 'fv201', 'REINDEX', 'NEW', 1, 'timeout'),"
      + " (103, 'td201', 'REINDEX', 'NEW', 0, NULL), (104, 'job1', 'REINDEX', 'SKIPPED', 2, 'mapping error')");

    assertEquals(List.of(101L, 102L), adminController.attempted().stream().map(SearchFSCommand::getId).toList());
    assertEquals(2, adminController.countAttempted());

    // 102 is NEW, 104 SKIPPED and 999 does not exist; each is refused with ILLEGAL_ARGUMENT, while
    // the FAILED 101 is accepted below.
    for (long refused : new long[]{102L, 104L, 999L}) {
      CommandException e = assertThrows(CommandException.class, () -> adminController.cancel(refused, "admin"));
      assertEquals(RESTCodes.CommandErrorCode.ILLEGAL_ARGUMENT, e.getErrorCode());
    }
    // Cancelling turns the FAILED command into SKIPPED, which drops it from the attempted list and
    // count.
    adminController.cancel(101L, "admin");
    assertEquals(1, count("SELECT COUNT(*) FROM command_search_fs WHERE id = 101 AND status = 'SKIPPED'"));
    assertEquals(List.of(102L), adminController.attempted().stream().map(SearchFSCommand::getId).toList());
    assertEquals(1, adminController.countAttempted());
  }

  @Test
  public void theDiscoveryBuildersTurnUsageAndSearchHitsIntoItems() throws Exception {
    Featurestore fs = featurestoreFacade.findByProject(projectFacade.find(1));
    Featuregroup members = featuregroupFacade.findByNameVersionAndFeaturestore("loyalty_members", 1, fs).get();
    Featuregroup partners = featuregroupFacade.findByNameVersionAndFeaturestore("loyalty_partners", 1, fs).get();
    FeatureView churn = featureViewFacade.findByNameVersionAndFeaturestore("churn", 1, fs).get();
    TrainingDataset churn1 = trainingDatasetFacade.findByNameVersionAndFeaturestore("churn_1", 2, fs).get();
    List<Usage<Featuregroup>> fgs = new ArrayList<>();
    for (Featuregroup fg : List.of(members, partners)) {
      // Each usage pairs an artifact with the summary of its provenance links, fetched with 0 and
      // -1 as the two paging arguments.
      fgs.add(new Usage<>(fg, provCtrl.usageSummary(provCtrl.featureGroupLinks(fs.getProject(), fg, 0, -1))));
    }
    List<Usage<FeatureView>> fvs = List.of(new Usage<>(churn,
      provCtrl.usageSummary(provCtrl.featureViewLinks(fs.getProject(), churn, 0, -1))));
    List<Usage<TrainingDataset>> tds = List.of(new Usage<>(churn1,
      provCtrl.usageSummary(provCtrl.trainingDatasetLinks(fs.getProject(), churn1, 0, -1))));

    TopKUsageDTO top = topKUsageBuilder.build(uriInfo(), fs.getProject(), fgs, fvs, tds);
    // Links are built from the base URI given by uriInfo plus the project id.
    assertEquals("http://localhost/hopsworks-api/api/project/1/provenance/usage", top.getHref().toString());
    DiscoveryItemDTO first = top.getFgs().get(0);
    assertEquals("loyalty_members", first.getArtifact().getName());
    assertEquals("alice", first.getArtifact().getCreator().getUsername());
    assertEquals(fs.getId().toString(), first.getArtifact().getRegistry().getId());
    assertEquals("demo", first.getArtifact().getRegistry().getProject().getName());
    assertEquals("http://localhost/hopsworks-api/api/project/1/featurestores/" + fs.getId() + "/featuregroups/201",
      first.getArtifact().getHref().toString());
    // loyalty_members feeds churn and points_balance, giving 2 feature views, and churn's versions
    // 1 and 2 of churn_1 give 2 training datasets.
    assertEquals(List.of(2, 2), List.of(first.getUsage().getFeatureViews(), first.getUsage().getTrainingDatasets()));
    assertEquals(0, top.getFgs().get(1).getUsage().getFeatureViews(), "loyalty_partners is used by no feature view");
    assertEquals(2, top.getFvs().get(0).getUsage().getTrainingDatasets());
    // A training dataset is used by no other training dataset, so its count is 0.
    assertEquals(0, top.getTds().get(0).getUsage().getTrainingDatasets());

    // The index may not exist yet; only a not-found error is accepted, so the search below sees
    // just the documents indexed next.
    try {
      openSearch.mngIndexDelete(INDEX);
    } catch (OpenSearchException e) {
      assertEquals(RESTCodes.OpenSearchErrorCode.OPENSEARCH_INDEX_NOT_FOUND, e.getErrorCode());
    }
    // "dropped" matches no feature group, and the version 2 document of loyalty_points is filtered
    // out by the version bound.
    for (Object[] doc : new Object[][]{{"loyalty_points", 1}, {"loyalty_members", 1}, {"dropped", 1},
      {"loyalty_points", 2}}) {
      openSearch.indexDoc(new IndexRequest(INDEX).source(Map.of("name", doc[0], "version", doc[1],
        "featurestoreId", fs.getId())));
    }
    List<OpenSearchFeaturestoreItemDTO.Base> hits = new ArrayList<>();
    // Filters on this feature store and version at most 1, sorted by name, leaving three hits in
    // alphabetical order.
    for (SearchHit hit : openSearch.baseSearch(new SearchRequest(INDEX).source(new SearchSourceBuilder()
        .query(QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("featurestoreId", fs.getId()))
          .filter(QueryBuilders.rangeQuery("version").lte(1)))
        .sort("name", SortOrder.ASC))).getHits().getHits()) {
      OpenSearchFeaturestoreItemDTO.Base item = new OpenSearchFeaturestoreItemDTO.Base();
      item.setName((String) hit.getSourceAsMap().get("name"));
      item.setVersion((Integer) hit.getSourceAsMap().get("version"));
      item.setFeaturestoreId((Integer) hit.getSourceAsMap().get("featurestoreId"));
      hits.add(item);
    }
    assertEquals(List.of("dropped", "loyalty_members", "loyalty_points"),
      hits.stream().map(h -> h.getName()).toList());
    // buildFGSearch resolves each hit to a feature group; the hit with no matching group yields no
    // item.
    List<DiscoveryItemDTO> found = discoveryItemBuilder.buildFGSearch(uriInfo(), hits);
    assertEquals(List.of("loyalty_members", "loyalty_points"),
      found.stream().map(i -> i.getArtifact().getName()).toList(), "a hit with no feature group is dropped");
    // loyalty_points is used by one feature view, churn, and by its 2 training datasets.
    assertEquals(List.of(1, 2), List.of(found.get(1).getUsage().getFeatureViews(),
      found.get(1).getUsage().getTrainingDatasets()));
  }

  /**
   * The request information of a call whose base URI is http://localhost/hopsworks-api/api/.
   */
  private static UriInfo uriInfo() {
    // The proxy answers only getBaseUriBuilder and throws on any other method, so the builders
    // pass only if that is the one method they call.
    return (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[]{UriInfo.class},
      (proxy, method, args) -> {
        if ("getBaseUriBuilder".equals(method.getName())) {
          return UriBuilder.fromUri("http://localhost/hopsworks-api/api/");
        }
        throw new UnsupportedOperationException(method.getName());
      });
  }

  /**
   * Runs a search with no query, returning every hit the default page size allows.
   */
  private SearchHit[] search(String index) throws OpenSearchException {
    return openSearch.baseSearch(new SearchRequest(index)).getHits().getHits();
  }
}
