/*
 * Checks the feature store query layer against a seeded project through injected beans. Most tests
 * build the card fraud query by hand from seeded feature groups (fraudQuery, cached) and describe
 * a spine as an InferenceSpineDTO (spine, spineWith). They pass both to the resolver, which
 * attaches one InferenceSpine to the root and joined queries and rewrites their filters. The
 * generator then renders the bound query as windowed or ASOF SQL, and the sql helpers flatten
 * Calcite nodes to one-line strings for exact comparison. Other tests cover push-down eligibility
 * of on-demand groups and the sweep of aged spine files; leaveEmpty undoes file and variable
 * changes after every test.
 */
package io.hops.hopsworks.api;

import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.query.Feature;
import io.hops.hopsworks.common.featurestore.query.Query;
import io.hops.hopsworks.common.featurestore.query.dialect.StringLiteralDialects;
import io.hops.hopsworks.common.featurestore.query.filter.Filter;
import io.hops.hopsworks.common.featurestore.query.filter.FilterController;
import io.hops.hopsworks.common.featurestore.query.filter.FilterLogic;
import io.hops.hopsworks.common.featurestore.query.join.Join;
import io.hops.hopsworks.common.featurestore.query.pushdown.SourcePushdownController;
import io.hops.hopsworks.common.featurestore.query.spine.InferenceSpine;
import io.hops.hopsworks.common.featurestore.query.spine.InferenceSpineColumnDTO;
import io.hops.hopsworks.common.featurestore.query.spine.InferenceSpineDTO;
import io.hops.hopsworks.common.featurestore.query.spine.InferenceSpineResolver;
import io.hops.hopsworks.common.featurestore.query.spine.InferenceSpineSweeper;
import io.hops.hopsworks.common.featurestore.query.spine.SpineSqlGenerator;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.CachedFeature;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.SqlCondition;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import jakarta.inject.Inject;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWith;
import org.apache.hadoop.fs.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The feature view query, in the container, on the seeded feature store of project demo: an inference
 * spine resolved against the feature view card_fraud v1 (card_transactions joined with card_holders) and rendered
 * as point-in-time SQL, source push-down over the seeded on-demand feature groups, and a pass of the
 * spine file sweeper over the HDFS stand-in.
 */
public class FeatureViewQueryIT extends DeployedTest {

  /**
   * The demo project's spine folder: writeSpine puts files here, the resolver expects the named
   * file here, and leaveEmpty removes it recursively.
   */
  private static final String SPINE_DIR = "/Projects/demo/Resources/.hopsworks_spine";
  /**
   * A second project's spine folder, so the sweep test can show that files of more than one
   * project are removed; leaveEmpty deletes the whole /Projects/other tree.
   */
  private static final String OTHER_SPINE_DIR = "/Projects/other/Resources/.hopsworks_spine";
  /**
   * Basename passed to the DTO and to writeSpine; the resolver joins it onto SPINE_DIR, as the
   * getHdfsPath assertion shows.
   */
  private static final String PARQUET = "0123456789abcdef.parquet";
  /** 2023-11-14 22:13:20 UTC. */
  private static final long MAX_EVENT_TIME = 1_700_000_000_000L;
  /** Hive types of the seeded features, which the feature store keeps outside the database. */
  private static final Map<String, String> TYPES = Map.of("tx_id", "bigint", "cc_num", "string", "amount", "double",
    "ts", "timestamp", "age", "int", "updated_at", "bigint");

  /**
   * Binds a spine DTO to a query, called directly in the happy paths and through rejected for the
   * failure codes.
   */
  @Inject
  private InferenceSpineResolver resolver;
  @Inject
  private SpineSqlGenerator generator;
  @Inject
  private FilterController filterController;
  @Inject
  private SourcePushdownController pushdown;
  @Inject
  private InferenceSpineSweeper sweeper;
  @Inject
  private FeaturegroupFacade featuregroupFacade;
  @Inject
  private FeaturestoreFacade featurestoreFacade;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private UserFacade userFacade;
  @Inject
  private DistributedFsService dfs;

  /**
   * Runs after every test, so the sweep test's 2000 ms age limit and any spine files never reach
   * the next test.
   */
  @AfterEach
  public void leaveEmpty() throws Exception {
    // Null clears the variable set by the sweep test.
    Seed.setVariable("featurestore_asof_spine_max_file_age_ms", null);
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      su.rm(new Path(SPINE_DIR), true);
      su.rm(new Path("/Projects/other"), true);
    } finally {
      // Closed in finally so the client is released even when a removal throws.
      dfs.closeDfsClient(su);
    }
  }

  @Test
  public void aSpineIsBoundToTheFeatureViewAndRenderedAsPointInTimeSql() throws Exception {
    // The file must exist before resolving with a basename; the rejection test shows a missing
    // file yields ASOF_SPINE_FILE_UNREADABLE.
    writeSpine(PARQUET);
    Query root = fraudQuery();
    // The right side of the only join: card_holders, aliased fg1.
    Query holders = root.getJoins().get(0).getRightQuery();
    Feature age = holders.getFeatures().get(0);
    // A filter on a joined group, written on the root.
    root.setFilter(new FilterLogic(new Filter(age, SqlCondition.LESS_THAN_OR_EQUAL, "65")));

    // The passthrough label is declared as " Double " with spaces and capitals; the column-type
    // map below shows it stored as "double".
    resolver.resolve(root, spine(PARQUET, column("label", " Double ", true)), demo(), alice(), true);

    InferenceSpine spine = root.getInferenceSpine();
    // Root and joined query share one spine object, not copies.
    assertSame(spine, holders.getInferenceSpine());
    assertEquals(SPINE_DIR + "/" + PARQUET, spine.getHdfsPath());
    // 3 600 000 ms is one hour, the same window that later appears as INTERVAL '3600' SECOND.
    assertEquals(3_600_000L, spine.getMaxFeatureAgeMs(), "the view's maximum feature age of one hour");
    // The stored serving keys: tx_id read under its own name, cc_num under its join-on name.
    assertEquals("tx_id", spine.spineColumnForKey("fg0", "tx_id"));
    assertEquals("cc_num", spine.spineColumnForKey("fg1", "cc_num"));
    // Besides the key and event-time columns, the map holds the row-id column and the passthrough
    // label with its normalised type.
    assertEquals(Map.of("__hopsworks_spine_row_id", "bigint", "tx_id", "bigint", "cc_num", "string",
      "ts", "timestamp", "label", "double"), spine.getColumnTypes());
    assertFalse(spine.isSkipped("fg0"));
    assertFalse(spine.isSkipped("fg1"));
    // The filter moved onto card_holders; each scan is bounded by the spine's largest prediction time.
    assertEquals("`fg0`.`ts` <= '2023-11-14 22:13:20.000'", sql(root.getFilter()));
    // The bound follows each group's event-time type: updated_at is bigint, so it gets the raw
    // 1700000000000 ms, while fg0's ts is a timestamp and gets a literal.
    assertEquals("`fg1`.`age` <= 65 AND `fg1`.`updated_at` <= 1700000000000", sql(holders.getFilter()));

    SqlWith windowed = (SqlWith) generator.generateWindowed(root);
    // One CTE per lookup: fg0 and fg1.
    assertEquals(2, windowed.withList.size());
    // The project's dialects write no AS before an alias, so each lookup's CTE name carries its own.
    String transactionsCte = sql(windowed.withList.get(0), StringLiteralDialects.SPARK);
    assertTrue(transactionsCte.startsWith("lookup_fg0 AS (SELECT "), transactionsCte);
    // operand(1) of a WITH item is its query, so this string leaves out the CTE name.
    String holdersCte = sql(((SqlCall) windowed.withList.get(1)).operand(1), StringLiteralDialects.SPARK);
    // age's default "0" from cached() appears here: when a row matched (updated_at not null) but
    // age is null, 0 is returned instead of NULL.
    assertTrue(holdersCte.contains("CASE WHEN `fg1`.`updated_at` IS NOT NULL AND `fg1`.`age` IS NULL THEN 0 "
      + "ELSE `fg1`.`age` END `c_age`"), holdersCte);
    // Matches are ranked per spine row, newest first; the final select keeps only rank 1, the
    // latest value not after the spine time.
    assertTrue(holdersCte.contains("ROW_NUMBER() OVER (PARTITION BY `spine`.`__hopsworks_spine_row_id` "
      + "ORDER BY `fg1`.`updated_at` DESC) `pit_rank_hopsworks`"), holdersCte);
    // The point-in-time window: the feature time, converted from millis with timestamp_millis,
    // lies between spine ts minus one hour and spine ts; the pushed filter sits inside the
    // subquery.
    assertTrue(holdersCte.contains("FROM `__hopsworks_spine_1a2b` `spine` LEFT JOIN (SELECT * "
      + "FROM `demo_featurestore`.`card_holders_1` `fg1` WHERE `fg1`.`age` <= 65 AND `fg1`.`updated_at` <= "
      + "1700000000000) `fg1` ON `spine`.`cc_num` = `fg1`.`cc_num` AND `spine`.`ts` >= "
      + "timestamp_millis(`fg1`.`updated_at`) AND timestamp_millis(`fg1`.`updated_at`) >= "
      + "`spine`.`ts` - INTERVAL '3600' SECOND"), holdersCte);
    // Each lookup is joined back on the row id at rank 1, and ordering by the row id keeps output
    // rows in spine order; label comes straight from the spine.
    assertEquals("SELECT `lookup_fg0`.`amount` `amount`, `lookup_fg1`.`c_age` `c_age`, `spine`.`label` `label` "
      + "FROM `__hopsworks_spine_1a2b` `spine` "
      + "LEFT JOIN `lookup_fg0` ON `spine`.`__hopsworks_spine_row_id` = `lookup_fg0`.`__hopsworks_spine_row_id` "
      + "AND `lookup_fg0`.`pit_rank_hopsworks` = 1 "
      + "LEFT JOIN `lookup_fg1` ON `spine`.`__hopsworks_spine_row_id` = `lookup_fg1`.`__hopsworks_spine_row_id` "
      + "AND `lookup_fg1`.`pit_rank_hopsworks` = 1 "
      + "ORDER BY `spine`.`__hopsworks_spine_row_id`", sql(windowed.body, StringLiteralDialects.SPARK));

    // The ASOF form: each lookup a LEFT ASOF JOIN onto the spine, stale values NULL.
    SqlSelect asof = (SqlSelect) generator.generateAsof(root);
    // Joins nest leftwards: the outer join adds fg1 and its left side is the join that adds fg0.
    SqlJoin holdersJoin = (SqlJoin) asof.getFrom();
    SqlJoin transactionsJoin = (SqlJoin) holdersJoin.getLeft();
    assertEquals(JoinType.LEFT_ASOF, holdersJoin.getJoinType());
    assertEquals(JoinType.LEFT_ASOF, transactionsJoin.getJoinType());
    // fg0's ts is a timestamp and is compared directly.
    assertEquals("`spine`.`tx_id` = `fg0`.`tx_id` AND `spine`.`ts` >= `fg0`.`ts`",
      sql(transactionsJoin.getCondition(), StringLiteralDialects.DUCKDB));
    // fg1's bigint updated_at is turned into a time with DuckDB's epoch_ms before comparing.
    assertEquals("`spine`.`cc_num` = `fg1`.`cc_num` AND `spine`.`ts` >= epoch_ms(`fg1`.`updated_at`)",
      sql(holdersJoin.getCondition(), StringLiteralDialects.DUCKDB));
    // ASOF has no window in its condition, so staleness is applied in the select: a value older
    // than one hour becomes NULL.
    assertEquals("CASE WHEN `fg0`.`ts` >= `spine`.`ts` - INTERVAL '3600' SECOND THEN `fg0`.`amount` ELSE NULL END "
      + "`amount`", sql(asof.getSelectList().get(0), StringLiteralDialects.DUCKDB));
    // Index 2 is the passthrough label; index 1 would be c_age.
    assertEquals("`spine`.`label` `label`", sql(asof.getSelectList().get(2), StringLiteralDialects.DUCKDB));
  }

  @Test
  public void aSpineWithoutTheJoinedKeyDropsThatLookupAndItsFeaturesComeOutAsTypedNulls() throws Exception {
    Query root = fraudQuery();

    // The spine has no cc_num, so card_holders cannot be looked up; with no basename, no file is
    // needed.
    resolver.resolve(root, spineWith(null, column("__hopsworks_spine_row_id", "bigint", false),
      column("tx_id", "bigint", false), column("ts", "timestamp", false)), demo(), alice(), false);

    InferenceSpine spine = root.getInferenceSpine();
    assertNull(spine.getHdfsPath());
    // The lookup with no usable key is dropped, while the one on tx_id stays.
    assertTrue(spine.isDropped("fg1"));
    assertFalse(spine.isSkipped("fg0"));
    // A dropped lookup is never read, so it gets no bound.
    assertNull(root.getJoins().get(0).getRightQuery().getFilter());
    SqlSelect windowed = (SqlSelect) ((SqlWith) generator.generateWindowed(root)).body;
    // The dropped group's feature keeps its column as a NULL cast to its Hive type, int from
    // TYPES, under its prefixed name.
    assertEquals("CAST(NULL AS INT) `c_age`", sql(windowed.getSelectList().get(1), StringLiteralDialects.SPARK));
  }

  @Test
  public void aSpineTheViewCannotBindIsRejected() throws Exception {
    // country is neither a key nor the event time, and it is not marked passthrough.
    assertEquals(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_UNKNOWN_COLUMN, rejected(fraudQuery(),
      spine(null, column("country", "string", false))));
    assertEquals(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_UNKNOWN_COLUMN, rejected(fraudQuery(),
      spine(null, column("c_age", "int", true))), "a passthrough column may not shadow a feature of the view");
    // A passthrough column whose type is not accepted is rejected with a type mismatch.
    assertEquals(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_TYPE_MISMATCH, rejected(fraudQuery(),
      spine(null, column("label", "array<int>", true))));
    assertEquals(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_FILE_UNREADABLE, rejected(fraudQuery(),
      spine(PARQUET)), "the named file does not exist");
    // A basename with a path segment is refused before any file access.
    assertEquals(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_BAD_NAME, rejected(fraudQuery(),
      spine("../x.parquet")));

    Query filteredOnSpine = fraudQuery();
    // cc_num is a key the spine supplies, so a filter on it is refused.
    Feature ccNum = filteredOnSpine.getAvailableFeatures().stream().filter(f -> f.getName().equals("cc_num"))
      .findFirst().get();
    filteredOnSpine.setFilter(new FilterLogic(new Filter(ccNum, SqlCondition.EQUALS, "4111")));
    assertEquals(RESTCodes.FeaturestoreErrorCode.ASOF_SPINE_FILTER_ON_SPINE_COLUMN,
      rejected(filteredOnSpine, spine(null)));
  }

  @Test
  public void aQueryIsPushedDownOnlyWhenEveryGroupReadsOneSnowflakeConnectorDirectly() {
    // Both on-demand groups, 1503 and 1504, read through the seeded connector 1501, as the next
    // assertions show.
    Query sales = onDemand(1503, "fg0");
    sales.getJoins().add(join(onDemand(1504, "fg1")));
    assertTrue(pushdown.canPushDown(sales));
    assertEquals(1501, pushdown.getPushdownConnector(sales).getId());

    Query otherConnector = onDemand(1503, "fg0");
    // 1505 reads through a different Snowflake connector, so no single connector covers the query.
    otherConnector.getJoins().add(join(onDemand(1505, "fg1")));
    assertFalse(pushdown.canPushDown(otherConnector), "another Snowflake connector");
    assertNull(pushdown.getPushdownConnector(otherConnector));

    Query cachedJoined = onDemand(1503, "fg0");
    // Joining the cached fraud query adds groups with no connector.
    cachedJoined.getJoins().add(join(fraudQuery()));
    assertFalse(pushdown.canPushDown(cachedJoined), "a cached feature group joined");
    assertFalse(pushdown.canPushDown(onDemand(1506, "fg0")), "a data source with its own query");
    assertFalse(pushdown.canPushDown(onDemand(1507, "fg0")), "a spine group");
    assertFalse(pushdown.canPushDown(onDemand(1508, "fg0")), "a JDBC connector");
    // A null query is simply not pushed down.
    assertFalse(pushdown.canPushDown(null));
  }

  @Test
  public void aSweepDeletesTheSpineFilesOlderThanTheMaximumAge() throws Exception {
    // A 2000 ms age limit; the 2500 ms sleep below makes the first four files older than it and
    // the fifth younger.
    Seed.setVariable("featurestore_asof_spine_max_file_age_ms", "2000");
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      su.create(new Path(SPINE_DIR, "00000000000000000000000000000001.parquet"), "old");
      su.create(new Path(OTHER_SPINE_DIR, "00000000000000000000000000000002.parquet"), "old");
      // The name does not match the spine file pattern, so it survives though old.
      su.create(new Path(SPINE_DIR, "notes.parquet"), "old, not a spine file name");
      // Old and well named, but one folder deeper; it survives, so the sweep looks only at files
      // directly in a spine folder.
      su.create(new Path(SPINE_DIR, "nested/00000000000000000000000000000003.parquet"), "old, nested");
      Thread.sleep(2500);
      su.create(new Path(SPINE_DIR, "00000000000000000000000000000004.parquet"), "young");

      // Runs one sweep directly.
      sweeper.timeout();

      assertFalse(su.exists(SPINE_DIR + "/00000000000000000000000000000001.parquet"));
      // The other project's old file is removed too.
      assertFalse(su.exists(OTHER_SPINE_DIR + "/00000000000000000000000000000002.parquet"));
      assertTrue(su.exists(SPINE_DIR + "/notes.parquet"));
      assertTrue(su.exists(SPINE_DIR + "/nested/00000000000000000000000000000003.parquet"));
      assertTrue(su.exists(SPINE_DIR + "/00000000000000000000000000000004.parquet"));
    } finally {
      dfs.closeDfsClient(su);
    }
  }

  /**
   * card_fraud v1 as its query: card_transactions (fg0) selecting amount, LEFT JOIN card_holders (fg1) on cc_num
   * selecting age (default 0) under the prefix c_.
   */
  private Query fraudQuery() {
    // Seeded groups 1501 and 1502, keyed on tx_id and cc_num, each selecting one feature.
    Query transactions = cached(1501, "fg0", "tx_id", "amount");
    Query holders = cached(1502, "fg1", "cc_num", "age");
    // cc_num on both sides, LEFT join, prefix c_, which turns age into c_age in the generated SQL.
    transactions.getJoins().add(new Join(holders, List.of(feature(transactions, "cc_num")),
      List.of(feature(holders, "cc_num")), JoinType.LEFT, "c_"));
    return transactions;
  }

  private Query cached(int id, String as, String primaryKey, String selected) {
    // Features come from the group's stored cached features, typed from TYPES because the database
    // holds no types.
    Featuregroup fg = featuregroupFacade.findById(id).get();
    List<Feature> available = new ArrayList<>();
    for (CachedFeature stored : fg.getCachedFeaturegroup().getCachedFeatures()) {
      String name = stored.getName();
      // The key flag is set only for the named primary key, and only age gets a default, "0".
      available.add(new Feature(name, null, TYPES.get(name), name.equals(primaryKey), false,
        name.equals("age") ? "0" : null, null));
    }
    // Every stored feature is available, but only the one named by selected is in the select list.
    return new Query(fg, as, available, available.stream().filter(f -> f.getName().equals(selected))
      .collect(Collectors.toList()));
  }

  private Query onDemand(int id, String as) {
    // A single double column; the group id alone decides connector and kind for the push-down
    // checks.
    Feature amount = new Feature("AMOUNT", null, "double", false, false, null, null);
    return new Query(featuregroupFacade.findById(id).get(), as, List.of(amount), List.of(amount));
  }

  private static Join join(Query right) {
    // No join keys and no prefix; the push-down tests inspect only which groups are joined.
    return new Join(right, List.of(), List.of(), JoinType.INNER, null);
  }

  private static Feature feature(Query query, String name) {
    // get() fails the test if the query has no such feature.
    return query.getAvailableFeatures().stream().filter(f -> f.getName().equals(name)).findFirst().get();
  }

  private InferenceSpineDTO spine(String parquet, InferenceSpineColumnDTO... extra) {
    // The row-id, tx_id, cc_num and ts columns, none of them passthrough; extras are appended
    // after them.
    List<InferenceSpineColumnDTO> columns = new ArrayList<>(Arrays.asList(
      column("__hopsworks_spine_row_id", "bigint", false), column("tx_id", "bigint", false),
      column("cc_num", "string", false), column("ts", "timestamp", false)));
    columns.addAll(Arrays.asList(extra));
    return spineWith(parquet, columns.toArray(new InferenceSpineColumnDTO[0]));
  }

  private InferenceSpineDTO spineWith(String parquet, InferenceSpineColumnDTO... columns) {
    Integer demoFeaturestoreId = featurestoreFacade.findByProject(demo()).getId();
    InferenceSpineDTO dto = new InferenceSpineDTO();
    // This table name is the spine alias's source in every FROM of the generated SQL.
    dto.setTableName("__hopsworks_spine_1a2b");
    dto.setEventTimeColumn("ts");
    dto.setColumns(new ArrayList<>(Arrays.asList(columns)));
    // Row count and largest event time as a client reports them; MAX_EVENT_TIME becomes each
    // group's upper bound.
    dto.setRowCount(3L);
    dto.setMaxEventTime(MAX_EVENT_TIME);
    dto.setParquetBasename(parquet);
    // The view is found by feature store id, name card_fraud and version 1.
    dto.setFeatureViewFeaturestoreId(demoFeaturestoreId);
    dto.setFeatureViewName("card_fraud");
    dto.setFeatureViewVersion(1);
    return dto;
  }

  private static InferenceSpineColumnDTO column(String name, String type, boolean passthrough) {
    return new InferenceSpineColumnDTO(name, type, passthrough);
  }

  private RESTCodes.RESTErrorCode rejected(Query query, InferenceSpineDTO dto) {
    // assertThrows fails the test if resolving succeeds; otherwise the exception's error code is
    // returned for comparison.
    return assertThrows(FeaturestoreException.class, () -> resolver.resolve(query, dto, demo(), alice(), false))
      .getErrorCode();
  }

  /** The spine file as a client uploads it: in the project's spine folder, owned by the member. */
  private void writeSpine(String name) throws Exception {
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      Path file = new Path(SPINE_DIR, name);
      // Contents are only the four Parquet magic bytes; presence and owner are what matter here.
      su.create(file, "PAR1");
      // Owner is the project-scoped user name, group the project.
      su.setOwner(file, "demo__alice", "demo");
    } finally {
      dfs.closeDfsClient(su);
    }
  }

  private Project demo() {
    return projectFacade.findByName("demo");
  }

  private Users alice() {
    return userFacade.findByUsername("alice");
  }

  private String sql(FilterLogic filter) {
    // The filter controller builds the Calcite node (flag false), rendered in the Spark dialect.
    return sql(filterController.generateFilterLogicNode(filter, false), StringLiteralDialects.SPARK);
  }

  /** The node as SQL on one line. */
  private static String sql(SqlNode node, SqlDialect dialect) {
    // Calcite breaks long SQL over lines; collapsing every whitespace run to one space lets tests
    // compare exact strings.
    return node.toSqlString(dialect).getSql().replaceAll("\\s+", " ");
  }
}
