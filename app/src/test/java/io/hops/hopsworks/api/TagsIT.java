/*
 * Tests the tag features of the deployed application, mostly inside the application server through
 * injected controllers, the tag history cleaner, the migration sweeper and the download tracker.
 * Two tests use the REST API from the test process instead. removeTagWrites runs before and after
 * each test and empties the tag, tag history and tag search command tables, so the exact row
 * counts asserted below start from zero. The legacy tags are kept as the "user.tags" extended
 * attribute on the model version folder. The helpers write and read that attribute through an HDFS
 * client opened by the test itself.
 */
package io.hops.hopsworks.api;

import com.hazelcast.core.HazelcastInstance;
import io.hops.hopsworks.api.modelregistry.models.HuggingFaceDownloadTracker;
import io.hops.hopsworks.api.modelregistry.models.ModelTagsMigrationSweeper;
import io.hops.hopsworks.common.dao.jobs.description.JobFacade;
import io.hops.hopsworks.common.dao.util.VariablesFacade;
import io.hops.hopsworks.common.featurestore.metadata.history.TagHistoryCleaner;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.jobs.tags.JobTagControllerIface;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.util.VariablesVisibility;
import jakarta.inject.Inject;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mandatory tags, job tags with their history and search commands, the tag history cleaner, the
 * migration of legacy model tags out of the file system's extended attributes, and the Hugging Face
 * download job board. Seeded: the tag schemas "owner" (an object with a required "team", archived)
 * and "tier" (a string), the demo project's "Models" dataset and model "legacy_model" version 1.
 */
public class TagsIT extends DeployedTest {

  /**
   * HDFS folder of the seeded model "legacy_model" version 1; its database rows use
   * model_version_id 1701 and search id "mv1701".
   */
  private static final String LEGACY_FOLDER = "/Projects/demo/Models/legacy_model/1";
  /**
   * Settings row that the sweeper uses to mark the legacy tag migration as finished.
   */
  private static final String DONE = "model_tags_xattr_migration_done";

  @Inject
  private JobTagControllerIface jobTags;
  @Inject
  private JobFacade jobFacade;
  @Inject
  private TagHistoryCleaner cleaner;
  @Inject
  private ModelTagsMigrationSweeper sweeper;
  @Inject
  private VariablesFacade variablesFacade;
  @Inject
  private DistributedFsService dfs;
  @Inject
  private HuggingFaceDownloadTracker downloads;
  @Inject
  private HazelcastInstance hazelcast;

  @BeforeEach
  @AfterEach
  public void removeTagWrites() throws Exception {
    // Only the tags of model version 1701 are deleted, so other seeded model tags survive the
    // cleanup.
    sql("DELETE FROM job_tags", "DELETE FROM model_registry_tags WHERE model_version_id = 1701",
      "DELETE FROM tag_history", "DELETE FROM command_search_fs WHERE op = 'UPDATE_TAGS'");
  }

  @Test
  @RunAsClient
  public void anAdminReplacesTheMandatoryTagsAndAUserReadsThemMerged() throws Exception {
    // Names "owner" twice with different kinds, once for feature groups and once for models. The
    // read below expects both to merge into one item, so the count is 2 rather than 3.
    String tags = "{\"items\": [{\"name\": \"owner\", \"fgSpecific\": true},"
      + " {\"name\": \"owner\", \"modelSpecific\": true}, {\"name\": \"tier\", \"tdSpecific\": true}]}";
    assertEquals(200, post("mandatorytags", tags, bearer("admin")).statusCode());

    // the resource names no media type: the client asks for JSON
    JSONObject read = new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(api("mandatorytags"))
      .header("Accept", "application/json").header("Authorization", bearer("bob")).GET().build(),
      HttpResponse.BodyHandlers.ofString()).body());
    assertEquals(2, read.getInt("count"), "one item per tag");
    JSONArray items = read.getJSONArray("items");
    // The test expects "owner" as the first item and "tier" as the second.
    JSONObject owner = items.getJSONObject(0);
    assertEquals("owner", owner.getString("name"));
    assertTrue(owner.getBoolean("fgSpecific"));
    assertTrue(owner.getBoolean("modelSpecific"));
    assertFalse(owner.getBoolean("tdSpecific"));
    // Each item links to its tag schema, and the href ends with the tag's name.
    assertTrue(owner.getString("tagSchemaHref").endsWith("/tags/owner"));
    assertEquals("tier", items.getJSONObject(1).getString("name"));
    assertTrue(items.getJSONObject(1).getBoolean("tdSpecific"));
  }

  @Test
  @RunAsClient
  public void mandatoryTagsAreReplacedByAdminsOnlyAndNeedAKnownSchemaAndAKind() throws Exception {
    // The three failures: a non-admin gets 403, an unknown schema name gets 404, and an item with
    // no kind flag gets 400.
    assertEquals(403, post("mandatorytags", "{\"items\": []}", bearer("alice")).statusCode());
    assertEquals(404, post("mandatorytags", "{\"items\": [{\"name\": \"nobody\", \"fgSpecific\": true}]}",
      bearer("admin")).statusCode());
    assertEquals(400, post("mandatorytags", "{\"items\": [{\"name\": \"tier\"}]}", bearer("admin")).statusCode());
  }

  @Test
  public void upsertingAndDeletingAJobTagRecordsHistoryAndQueuesSearchCommands() throws Exception {
    // Job 1 belongs to project 1, the demo project, as the history query below checks.
    Jobs job = jobFacade.find(1);

    // The first upsert of "owner" creates the tag; the second replaces its value, so isCreated()
    // is false.
    assertTrue(jobTags.upsertTag(job, "owner", "{\"team\": \"risk\"}").isCreated());
    assertFalse(jobTags.upsertTag(job, "owner", "{\"team\": \"fraud\"}").isCreated());
    assertEquals("{\"team\": \"fraud\"}", jobTags.getTags(job).get("owner").getValue());
    jobTags.deleteTag(job, "owner");

    assertTrue(jobTags.getTags(job).isEmpty());
    // Worked count: setting "risk" opens an event and replacing it closes it, then "fraud" is
    // opened and the delete closes it. That gives 4 rows for key "team", 2 of them with value
    // "fraud".
    assertEquals(4, count("SELECT COUNT(*) FROM tag_history WHERE artifact_type = 'JOB' AND artifact_id = 1"
      + " AND tag_name = 'owner' AND tag_key = 'team' AND project_id = 1"), "risk opened, closed; fraud opened, closed");
    assertEquals(2, count("SELECT COUNT(*) FROM tag_history WHERE tag_value = 'fraud'"));
    // One search command per write: two upserts and one delete make 3.
    assertEquals(3, count("SELECT COUNT(*) FROM command_search_fs WHERE op = 'UPDATE_TAGS'"
      + " AND hopsworks_id = 'job1' AND job_id = 1 AND status = 'NEW'"));
  }

  @Test
  public void jobTagsFollowTheirSchemaAndOnlyArchivedTagsKeepHistory() throws Exception {
    Jobs job = jobFacade.find(1);

    // "owner" requires "team", so {"desk": 4} is rejected, and the unknown schema "nobody" is
    // rejected too. Neither failed call leaves a tag or a search command behind; only the "tier"
    // write counts.
    assertThrows(FeatureStoreMetadataException.class, () -> jobTags.upsertTag(job, "owner", "{\"desk\": 4}"));
    assertThrows(FeatureStoreMetadataException.class, () -> jobTags.upsertTag(job, "nobody", "x"));
    jobTags.upsertTag(job, "tier", "gold");

    assertEquals(1, jobTags.getTags(job).size());
    // "tier" is not an archived schema, so its write records no history but still queues 1 search
    // command.
    assertEquals(0, count("SELECT COUNT(*) FROM tag_history"), "tier is not archived");
    assertEquals(1, count("SELECT COUNT(*) FROM command_search_fs WHERE op = 'UPDATE_TAGS'"));
  }

  @Test
  public void theCleanerDeletesOnlyEventsPastRetentionThatANewerOnePastRetentionReplaces() throws Exception {
    // Worked case for key "team": e1 was OPENED 200 days ago, e2 CLOSED 100 days ago, and e3
    // OPENED 10 days ago. Key "site" has only e4, OPENED 300 days ago.
    sql(history(1, "team", "OPENED", 200), history(2, "team", "CLOSED", 100), history(3, "team", "OPENED", 10),
      history(4, "site", "OPENED", 300));

    cleaner.timeout();

    // Only e1 goes: e2 is a newer "team" event that is also past retention and replaces it. e4
    // stays despite being the oldest, because it is the last "site" event, and e3 is within
    // retention.
    assertEquals(0, count("SELECT COUNT(*) FROM tag_history WHERE event_id = 'e1'"));
    assertEquals(3, count("SELECT COUNT(*) FROM tag_history WHERE event_id IN ('e2', 'e3', 'e4')"),
      "the last event of each key before the cutoff and the events after it stay");
  }

  @Test
  public void theSweeperMovesLegacyModelTagsIntoTheDatabaseOnceAndThenStops() throws Exception {
    // Resets the done flag, so the sweep runs even if an earlier run already finished the
    // migration.
    variablesFacade.updateVariable(DONE, "false", VariablesVisibility.ADMIN);
    // Two legacy tags: "owner" as an object with "team", and "tier" as a plain string.
    setLegacyTags("{\"owner\": {\"team\": \"risk\"}, \"tier\": \"gold\"}");

    sweeper.sweep();

    assertEquals(2, count("SELECT COUNT(*) FROM model_registry_tags WHERE model_version_id = 1701"));
    assertEquals(1, count("SELECT COUNT(*) FROM model_registry_tags t JOIN tag_schemas s ON s.id = t.schema_id"
      + " WHERE t.model_version_id = 1701 AND s.name = 'tier' AND t.tag_value = 'gold'"));
    // Only the archived "owner" tag leaves a history event, so exactly one row with value "risk"
    // is expected.
    assertEquals(1, count("SELECT COUNT(*) FROM tag_history WHERE artifact_type = 'MODEL' AND artifact_id = 1701"
      + " AND tag_value = 'risk'"));
    assertEquals(2, count("SELECT COUNT(*) FROM command_search_fs WHERE hopsworks_id = 'mv1701'"
      + " AND op = 'UPDATE_TAGS'"), "one search command per tag written");
    assertNull(legacyTags(), "the extended attribute is removed");
    // A sweep that moves tags also sets the done flag to "true" and removes the attribute.
    assertEquals("true", variablesFacade.getVariableValueStr(DONE).orElse(null));

    // Writes a new attribute after the migration is finished. The second sweep must leave it
    // alone: it is not read, not imported and not removed.
    setLegacyTags("{\"tier\": \"silver\"}");
    sweeper.sweep();

    assertEquals(0, count("SELECT COUNT(*) FROM model_registry_tags WHERE tag_value = 'silver'"));
    assertNotNull(legacyTags(), "a finished migration reads nothing");
  }

  @Test
  public void aDownloadJobGoesFromCreatedToCompleteAndExpiresFromTheBoard() {
    // A new job for project 1 starts PENDING and is hidden from any other project:
    // getStatusForProject with project 2 returns null.
    String id = downloads.createJob(1);
    assertEquals(HuggingFaceDownloadTracker.Status.PENDING, downloads.getStatus(id).status);
    assertNull(downloads.getStatusForProject(id, 2), "another project does not see it");

    // With 4 as the total and 1 as the progress, the expected share is 1 / 4 = 25 percent;
    // complete() then raises it to 100 and sets completedAt.
    downloads.start(id, 4);
    downloads.updateProgress(id, "model.safetensors", 1);
    assertEquals(25, downloads.getStatusForProject(id, 1).getPercentComplete());
    downloads.complete(id);

    HuggingFaceDownloadTracker.DownloadStatus done = downloads.getStatus(id);
    assertEquals(HuggingFaceDownloadTracker.Status.COMPLETED, done.status);
    assertEquals(100, done.getPercentComplete());
    assertTrue(done.completedAt > 0);
    // Jobs live in the Hazelcast map "huggingFaceDownloadJobs", whose max-idle of 3600 seconds is
    // what removes them from the board.
    assertTrue(hazelcast.getMap("huggingFaceDownloadJobs").containsKey(id), "kept on the cluster's job board");
    assertEquals(3600, hazelcast.getConfig().getMapConfig("huggingFaceDownloadJobs").getMaxIdleSeconds(),
      "evicted an hour after its last use");
  }

  /**
   * Creates the folder through the application's DFS operations, then sets the attribute through a
   * separate HDFS client at localhost:18020. Both clients are closed by the try block.
   */
  private void setLegacyTags(String json) throws Exception {
    try (DistributedFileSystemOps su = dfs.getDfsOps();
         FileSystem fs = FileSystem.newInstance(URI.create("hdfs://localhost:18020"), new Configuration())) {
      su.mkdirs(LEGACY_FOLDER, FsPermission.getDirDefault());
      fs.setXAttr(new Path(LEGACY_FOLDER), "user.tags", json.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Returns null when the folder has no "user.tags" attribute, which is what the migration
   * assertions check for.
   */
  private static byte[] legacyTags() throws Exception {
    try (FileSystem fs = FileSystem.newInstance(URI.create("hdfs://localhost:18020"), new Configuration())) {
      Map<String, byte[]> xattrs = new HashMap<>(fs.getXAttrs(new Path(LEGACY_FOLDER)));
      return xattrs.get("user.tags");
    }
  }

  /**
   * Builds one tag_history insert for the "owner" tag of job 1 in project 1. The event is dated
   * daysAgo days before the database's UTC time, with event id "e" + id and value "v" + id.
   */
  private static String history(int id, String key, String type, int daysAgo) {
    return "INSERT INTO tag_history (artifact_type, artifact_id, tag_name, tag_key, event_type, event_time,"
      + " event_id, tag_value, project_id, project_name) VALUES ('JOB', 1, 'owner', '" + key + "', '" + type
      + "', UTC_TIMESTAMP() - INTERVAL " + daysAgo + " DAY, 'e" + id + "', 'v" + id + "', 1, 'demo')";
  }
}
