package io.hops.hopsworks.common.featurestore.query.spine;

import io.hops.hopsworks.common.featurestore.query.ConstructorController;
import io.hops.hopsworks.common.featurestore.query.Feature;
import io.hops.hopsworks.common.featurestore.query.Query;
import io.hops.hopsworks.common.featurestore.query.filter.FilterController;
import io.hops.hopsworks.common.featurestore.query.join.Join;
import io.hops.hopsworks.common.featurestore.query.join.JoinController;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.SqlCondition;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.avatica.util.TimeUnit;
import org.apache.calcite.sql.JoinConditionType;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUnresolvedFunction;
import org.apache.calcite.sql.SqlUserDefinedTypeNameSpec;
import org.apache.calcite.sql.SqlWindow;
import org.apache.calcite.sql.SqlWith;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * Renders a query with an inference spine as SQL with point-in-time lookups, built as Calcite SqlNode trees.
 *
 * There are two output forms:
 *
 *  - Asof: each lookup is a LEFT ASOF JOIN onto the spine. A maximum feature age turns values older than it into
 *    NULL.
 *  - Windowed: a CTE per lookup ranks the candidates with ROW_NUMBER() per spine row, newest first, and the spine is
 *    LEFT JOINed to the rows ranked 1.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class SpineSqlGenerator {

  private static final SqlParserPos POS = SqlParserPos.ZERO;
  private static final String RANK = "pit_rank_hopsworks";

  /** Rank column that keeps one row per join key and event time in the ASOF lookup. */
  private static final String DEDUPE_RANK = "pit_dedupe_hopsworks";
  private static final String CTE_PREFIX = "lookup_";

  /** Lower-case type names of time-typed and of epoch-typed event time columns. */
  private static final Set<String> TIME_TYPES = new HashSet<>(Arrays.asList("timestamp", "date"));
  private static final Set<String> EPOCH_TYPES = new HashSet<>(Arrays.asList("bigint", "int", "integer"));

  @EJB
  private ConstructorController constructorController;
  @EJB
  private JoinController joinController;
  @EJB
  private FilterController filterController;

  public SpineSqlGenerator() {}

  public SpineSqlGenerator(ConstructorController constructorController,
      JoinController joinController, FilterController filterController) {
    this.constructorController = constructorController;
    this.joinController = joinController;
    this.filterController = filterController;
  }

  private static final class Lookup {
    final Query query;
    final List<InferenceSpine.KeyBinding> keys;

    Lookup(Query query, List<InferenceSpine.KeyBinding> keys) {
      this.query = query;
      this.keys = keys;
    }
  }

  /**
   * Builds the point-in-time lookup as a LEFT ASOF JOIN per feature group:
   * <pre>
   * SELECT ... FROM tbl AS spine
   *   LEFT ASOF JOIN &lt;fg&gt; AS a
   *      ON spine.&lt;key&gt; = a.&lt;key&gt; AND spine.&lt;event_time&gt; >= a.&lt;event_time_fg&gt;
   * </pre>
   * With a maximum feature age, values older than it come out as NULL.
   */
  public SqlNode generateAsof(Query query) throws FeaturestoreException {
    InferenceSpine spine = query.getInferenceSpine();
    List<Feature> finalSelect = constructorController.collectFeatures(query);

    SqlNode from = spineTable(spine);
    for (Lookup lookup : lookups(query, spine)) {
      // Each lookup is joined onto the result so far, so lookups chain left to right and all stay
      // anchored to the spine alias used in their conditions.
      from = new SqlJoin(POS, from, SqlLiteral.createBoolean(false, POS),
          SqlLiteral.createSymbol(JoinType.LEFT_ASOF, POS), lookupTable(lookup, true),
          SqlLiteral.createSymbol(JoinConditionType.ON, POS), condition(lookup, spine, true));
    }

    SqlNodeList selectList = new SqlNodeList(POS);
    for (Feature f : finalSelect) {
      SqlNode expr = spineBound(query, spine, f, true);
      if (expr == null) {
        Query lookup = lookupOf(query, f);
        Long age = spine.getMaxFeatureAgeMs();
        expr = lookupColumn(f, lookup);
        if (age != null) {
          // The ASOF join still matches stale rows, so the age limit is applied per selected
          // value: a match older than the limit yields NULL rather than dropping the spine row.
          expr = withinAge(spine, lookup, age, expr);
        }
      }
      selectList.add(as(expr, f.getAliasFeatureName(true)));
    }
    addPassthrough(selectList, spine);
    return new SqlSelect(POS, null, selectList, from, null, null, null, null,
        orderByRowId(), null, null, null);
  }

  private void addPassthrough(SqlNodeList selectList, InferenceSpine spine) {
    for (String column : spine.getPassthroughColumns()) {
      selectList.add(as(spineCol(column), column));
    }
  }

  public SqlNode generateWindowed(Query query) throws FeaturestoreException {
    InferenceSpine spine = query.getInferenceSpine();
    List<Feature> finalSelect = constructorController.collectFeatures(query);

    SqlNodeList ctes = new SqlNodeList(POS);
    SqlNode body = spineTable(spine);
    for (Lookup lookup : lookups(query, spine)) {
      // The CTE name comes from the feature group alias, so aliases must be unique for CTE names
      // not to collide.
      String cte = CTE_PREFIX + lookup.query.getAs();
      ctes.add(SqlStdOperatorTable.AS.createCall(SqlNodeList.of(
          new SqlIdentifier(cte + " AS", POS),
          lookupCte(query, spine, lookup, finalSelect))));

      // Both conditions sit in ON: moving the rank test to WHERE would turn the LEFT JOIN into an
      // inner join and drop spine rows whose lookup found nothing.
      SqlNode onRowId = SqlStdOperatorTable.EQUALS.createCall(POS, spineCol("__hopsworks_spine_row_id"),
          col(cte, "__hopsworks_spine_row_id"));
      SqlNode onRank = SqlStdOperatorTable.EQUALS.createCall(POS, col(cte, RANK),
          SqlLiteral.createExactNumeric("1", POS));
      body = new SqlJoin(POS, body, SqlLiteral.createBoolean(false, POS),
          SqlLiteral.createSymbol(JoinType.LEFT, POS), new SqlIdentifier("`" + cte + "`", POS),
          SqlLiteral.createSymbol(JoinConditionType.ON, POS),
          SqlStdOperatorTable.AND.createCall(POS, onRowId, onRank));
    }

    SqlNodeList selectList = new SqlNodeList(POS);
    for (Feature f : finalSelect) {
      SqlNode expr = spineBound(query, spine, f, false);
      if (expr == null) {
        String alias = f.getAliasFeatureName(true);
        expr = col(CTE_PREFIX + lookupOf(query, f).getAs(), alias);
      }
      selectList.add(as(expr, f.getAliasFeatureName(true)));
    }
    addPassthrough(selectList, spine);
    SqlSelect select = new SqlSelect(POS, null, selectList, body, null, null, null, null,
        orderByRowId(), null, null, null);
    // With no lookups, for instance when every feature group is skipped, no WITH clause is
    // emitted, because an empty one is not valid SQL.
    return ctes.isEmpty() ? select : new SqlWith(POS, ctes, select);
  }

  /**
   * One CTE per lookup: every candidate row gets a ROW_NUMBER per spine row, newest first. The age window is applied
   * in the join condition, before the ranking, so that a stale row can never shadow a usable one.
   */
  private SqlSelect lookupCte(Query query, InferenceSpine spine, Lookup lookup, List<Feature> finalSelect) {
    String fgAlias = lookup.query.getAs();

    SqlNodeList selectList = new SqlNodeList(POS);
    selectList.add(as(spineCol("__hopsworks_spine_row_id"), "__hopsworks_spine_row_id"));
    for (Feature f : finalSelect) {
      // Only features served by this CTE's lookup and not already bound to the spine become
      // columns here; every other lookup gets its own CTE, so each feature is selected exactly
      // once across all CTEs.
      if (lookupOf(query, f) != lookup.query || spineBound(query, spine, f, false) != null) {
        continue;
      }
      selectList.add(as(lookupColumn(f, lookup.query), f.getAliasFeatureName(true)));
    }

    // DESC by event time: newest row first, deterministic over the remaining primary keys after that.
    SqlNodeList orderBy = new SqlNodeList(POS);
    orderBy.add(SqlStdOperatorTable.DESC.createCall(POS,
        col(fgAlias, lookup.query.getFeaturegroup().getEventTime())));
    for (Feature pk : remainingPrimaryKeys(lookup)) {
      orderBy.add(col(fgAlias, pk.getName()));
    }

    // Partitioning by the spine row id ranks candidates separately for each spine row, so the
    // outer join on rank 1 yields at most one lookup row per spine row, or none when nothing
    // matched.
    SqlWindow window = SqlWindow.create(null, null, SqlNodeList.of(spineCol("__hopsworks_spine_row_id")),
        orderBy, null, null, null, null, POS);

    selectList.add(as(SqlStdOperatorTable.OVER.createCall(POS,
        SqlStdOperatorTable.ROW_NUMBER.createCall(POS), window), RANK));

    SqlNode condition = condition(lookup, spine, false);
    Long age = spine.getMaxFeatureAgeMs();
    if (age != null) {
      // The age bound goes into the ON condition, not a WHERE, so a spine row with no fresh enough
      // candidate still survives the LEFT JOIN with NULL lookup columns instead of being dropped.
      condition = SqlStdOperatorTable.AND.createCall(POS, condition, ageBound(spine, lookup.query, age, false));
    }

    // This LEFT JOIN can fan out to many candidate rows per spine row; the ROW_NUMBER window above
    // keeps that to one after the outer join filters on rank 1.
    SqlNode from = new SqlJoin(POS, spineTable(spine), SqlLiteral.createBoolean(false, POS),
        SqlLiteral.createSymbol(JoinType.LEFT, POS), lookupTable(lookup, false),
        SqlLiteral.createSymbol(JoinConditionType.ON, POS), condition);

    return new SqlSelect(POS, null, selectList, from, null, null, null, null, null, null, null, null);
  }

  private List<Lookup> lookups(Query query, InferenceSpine spine) {
    List<Lookup> lookups = new ArrayList<>();
    // The driving query counts as a lookup too unless the spine marks it as skipped, in which case
    // its features come only from the spine or typed NULLs.
    if (!spine.isSkipped(query.getAs())) {
      lookups.add(new Lookup(query, spine.keyBindingsFor(query.getAs())));
    }
    for (Join join : query.getJoins()) {
      Query right = join.getRightQuery();
      if (!spine.isSkipped(right.getAs())) {
        lookups.add(new Lookup(right, spine.keyBindingsFor(right.getAs())));
      }
    }
    return lookups;
  }

  /**
   * The lookup relation, with the query's filter applied. For the ASOF join, when the feature group has primary keys
   * beyond the join keys, only one row per join key and event time is kept: the first by the remaining primary keys.
   */
  private SqlNode lookupTable(Lookup lookup, boolean dedupe) {
    Query q = lookup.query;
    SqlNode table = constructorController.generateTableNode(q, false, false);

    // The query-level value filter is applied here, inside the lookup relation, so an ASOF join can never match a
    // row that the filter would have excluded.
    if (q.getFilter() != null) {
      table = wrap(new SqlSelect(POS, null, star(), table,
              filterController.generateFilterLogicNode(q.getFilter(), false), null, null, null,
              null, null, null, null),
          q.getAs());
    }

    List<Feature> remaining = remainingPrimaryKeys(lookup);
    // Without remaining primary keys, join key and event time already identify a row, so the
    // ROW_NUMBER pass is skipped. The windowed form never dedupes here because its own ranking
    // orders by the same keys.
    if (!dedupe || remaining.isEmpty()) {
      return table;
    }
    SqlNodeList partitionBy = new SqlNodeList(POS);
    for (InferenceSpine.KeyBinding b : lookup.keys) {
      partitionBy.add(col(q.getAs(), b.getFeatureGroupKey().getName()));
    }
    // Event time is in the partition so ties are broken only among rows at the same instant; rows
    // at different times stay distinct candidates for the ASOF match.
    partitionBy.add(col(q.getAs(), q.getFeaturegroup().getEventTime()));
    SqlNodeList orderBy = new SqlNodeList(POS);
    for (Feature pk : remaining) {
      orderBy.add(col(q.getAs(), pk.getName()));
    }

    SqlWindow window = SqlWindow.create(null, null, partitionBy, orderBy, null, null, null, null, POS);
    SqlNodeList selectList = new SqlNodeList(POS);
    selectList.add(SqlIdentifier.star(POS));
    selectList.add(as(
        SqlStdOperatorTable.OVER.createCall(POS, SqlStdOperatorTable.ROW_NUMBER.createCall(POS), window),
        DEDUPE_RANK));
    SqlNode inner = wrap(
        new SqlSelect(POS, null, selectList, table, null, null, null, null, null, null, null, null),
        q.getAs());

    SqlNode first = SqlStdOperatorTable.EQUALS.createCall(POS, col(q.getAs(), DEDUPE_RANK),
        SqlLiteral.createExactNumeric("1", POS));
    // Wrapping under the same alias keeps column references like alias.key valid in the join
    // condition after each nesting level.
    return wrap(new SqlSelect(POS, null, star(), inner, first, null, null, null, null, null, null, null),
        q.getAs());
  }

  private List<Feature> remainingPrimaryKeys(Lookup lookup) {
    Set<String> joinKeys = lookup.keys.stream().map(b -> b.getFeatureGroupKey().getName())
        .collect(Collectors.toSet());
    return lookup.query.getAvailableFeatures().stream()
        .filter(Feature::isPrimary)
        .filter(f -> !joinKeys.contains(f.getName()))
        .collect(Collectors.toList());
  }

  /** equality keys ON spine.key = fg.key, plus the event-time guard: spine.event_time >= a.event_time. */
  private SqlNode condition(Lookup lookup, InferenceSpine spine, boolean duckdb) {
    List<Feature> spineKeys = lookup.keys.stream()
        .map(b -> new Feature(b.getSpineColumn()))
        .collect(Collectors.toList());
    List<Feature> fgKeys = lookup.keys.stream()
        .map(b -> new Feature(b.getFeatureGroupKey()))
        .collect(Collectors.toList());
    // One EQUALS per key binding; the list must be as long as the key lists or the left-right
    // condition would pair keys wrongly.
    List<SqlCondition> equals = new ArrayList<>(Collections.nCopies(lookup.keys.size(), SqlCondition.EQUALS));

    SqlNode keys = joinController.getLeftRightCondition("spine", lookup.query.getAs(),
        spineKeys, fgKeys, equals, false, false);
    SqlNode time = SqlStdOperatorTable.GREATER_THAN_OR_EQUAL.createCall(POS,
        spineCol(spine.getEventTimeColumn()), lookupEventTime(lookup.query, spine, duckdb));
    return SqlStdOperatorTable.AND.createCall(POS, keys, time);
  }

  /**
   * The lookup side of the event-time comparison, converted to the spine's representation when one side is a time
   * type and the other an epoch number in milliseconds, so the two operands are directly comparable.
   */
  private SqlNode lookupEventTime(Query lookup, InferenceSpine spine, boolean duckdb) {
    // A spine event time column with no recorded type is treated as a timestamp.
    String spineType = family(spine.getColumnTypes().getOrDefault(spine.getEventTimeColumn(), "timestamp"));
    String eventTime = lookup.getFeaturegroup().getEventTime();
    SqlIdentifier column = col(lookup.getAs(), eventTime);

    // When the feature group's event time has no known type, it falls back to the spine's type,
    // and the column is compared as is with no conversion.
    String fgType = lookup.getAvailableFeatures().stream()
        .filter(f -> f.getName().equals(eventTime))
        .map(Feature::getType)
        .filter(Objects::nonNull)
        .map(SpineSqlGenerator::family)
        .findFirst()
        .orElse(spineType);

    if (fgType.equals(spineType)) {
      return column;
    }
    // Epoch values are taken as milliseconds; for example 1000 becomes a timestamp one second past
    // the epoch.
    if (TIME_TYPES.contains(spineType) && EPOCH_TYPES.contains(fgType)) {
      return call(duckdb ? "epoch_ms" : "timestamp_millis", column);
    }
    if (EPOCH_TYPES.contains(spineType) && TIME_TYPES.contains(fgType)) {
      SqlNode timestamp = SqlStdOperatorTable.CAST.createCall(POS, column,
          new SqlDataTypeSpec(new SqlUserDefinedTypeNameSpec("TIMESTAMP", POS), POS));
      return call(duckdb ? "epoch_ms" : "unix_millis", timestamp);
    }
    // Any other pairing of types, such as two unlisted types, is left unconverted.
    return column;
  }

  private static String family(String hiveType) {
    return hiveType.trim().toLowerCase(Locale.ROOT);
  }

  /** Calcite has no epoch_ms/timestamp_millis/unix_millis, so these come out as plain calls via SqlUnresolvedFunction. */
  private static SqlNode call(String function, SqlNode argument) {
    return new SqlUnresolvedFunction(new SqlIdentifier(function, POS), null, null, null, null,
        SqlFunctionCategory.USER_DEFINED_FUNCTION).createCall(POS, argument);
  }

  /**
   * The expression for a feature that does not come from a lookup, or null when it does.
   * A feature of the driving query is taken from the spine when it is the spine's event time or a spine column.
   * A feature that is a join key bound to a spine column is taken from that column. A feature of a skipped feature
   * group becomes a typed NULL.
   */
  private SqlNode spineBound(Query query, InferenceSpine spine, Feature f, boolean duckdb) {
    Query lookup = lookupOf(query, f);
    boolean root = lookup == query;

    // Only the driving query's features may come from same-named spine columns; joined feature
    // groups reach the spine only through their key bindings below.
    if (root && (f.getName().equals(spine.getEventTimeColumn()) || spine.hasColumn(f.getName()))) {
      return spineCol(f.getName());
    }
    String keyColumn = spine.spineColumnForKey(lookup.getAs(), f.getName());
    if (keyColumn != null && spine.hasColumn(keyColumn)) {
      return spineCol(keyColumn);
    }
    // A skipped feature group has no lookup, so its features are a NULL cast to their type to keep
    // the output schema stable.
    if (spine.isSkipped(lookup.getAs())) {
      return typedNull(f.getType(), duckdb);
    }
    return null;
  }

  private Query lookupOf(Query query, Feature f) {
    for (Join join : query.getJoins()) {
      // Features whose alias matches no joined query are treated as the driving query's own
      // features.
      if (join.getRightQuery().getAs().equals(f.getFgAlias())) {
        return join.getRightQuery();
      }
    }
    return query;
  }

  private SqlNode withinAge(InferenceSpine spine, Query lookup, long ageMs, SqlNode expr) {
    return new SqlCase(POS, null, SqlNodeList.of(ageBound(spine, lookup, ageMs, true)),
        SqlNodeList.of(expr), SqlLiteral.createNull(POS));
  }

  /** The condition that the lookup's event time is no older than the maximum age before the spine's event time. */
  private SqlNode ageBound(InferenceSpine spine, Query lookup, long ageMs, boolean duckdb) {
    String type = family(spine.getColumnTypes().getOrDefault(spine.getEventTimeColumn(), "timestamp"));

    SqlLiteral ageLiteral;
    if (TIME_TYPES.contains(type)) {
      // Time-typed event times take an interval in whole seconds, so the milliseconds are
      // truncated: 90500 ms becomes 90 seconds.
      ageLiteral = SqlLiteral.createInterval(1, Long.toString(ageMs / 1000),
          new SqlIntervalQualifier(TimeUnit.SECOND, null, POS), POS);
    } else {
      // Epoch-typed event times subtract the raw millisecond count, for example 1700000000000
      // minus 3600000 for one hour.
      ageLiteral = SqlLiteral.createExactNumeric(Long.toString(ageMs), POS);
    }
    SqlNode oldest = SqlStdOperatorTable.MINUS.createCall(POS,
        spineCol(spine.getEventTimeColumn()), ageLiteral);

    return SqlStdOperatorTable.GREATER_THAN_OR_EQUAL.createCall(POS,
        lookupEventTime(lookup, spine, duckdb), oldest);
  }

  /** A NULL cast to the feature's type, or a bare NULL when the type cannot be rendered. */
  private SqlNode typedNull(String hiveType, boolean duckdb) {
    SqlNode nul = SqlLiteral.createNull(POS);
    // The renderer may return null for a type it cannot render, which falls back to an untyped
    // NULL.
    String typeName = duckdb ? HiveTypeRenderer.duckdb(hiveType) : HiveTypeRenderer.spark(hiveType);
    if (typeName == null) {
      return nul;
    }
    return SqlStdOperatorTable.CAST.createCall(POS, nul,
        new SqlDataTypeSpec(new SqlUserDefinedTypeNameSpec(typeName, POS), POS));
  }

  /** The lookup's column for a feature. The feature's default value is applied here. */
  private SqlNode lookupColumn(Feature f, Query lookup) {
    // A copy is used so that resetting the alias to the lookup's does not change the feature
    // shared with the final select list.
    Feature copy = new Feature(f);
    copy.setFgAlias(lookup.getAs());
    SqlIdentifier column = constructorController.getSqlIdentifier(copy);

    if (copy.getDefaultValue() == null) {
      return column;
    }
    // The default replaces a NULL value only when a lookup row matched; without a match the value stays NULL.
    SqlNode matched = SqlStdOperatorTable.IS_NOT_NULL.createCall(POS,
        col(lookup.getAs(), lookup.getFeaturegroup().getEventTime()));
    SqlNode missing = SqlStdOperatorTable.IS_NULL.createCall(POS, column);
    return new SqlCase(POS, null, SqlNodeList.of(SqlStdOperatorTable.AND.createCall(POS, matched, missing)),
        SqlNodeList.of(constructorController.defaultValueNode(copy)), column);
  }

  private SqlNode spineTable(InferenceSpine spine) {
    return SqlStdOperatorTable.AS.createCall(new SqlNodeList(Arrays.asList(
        new SqlIdentifier("`" + spine.getTableName() + "`", POS),
        new SqlIdentifier("`spine`", POS)), POS));
  }

  private static SqlIdentifier spineCol(String name) {
    return col("spine", name);
  }

  private static SqlIdentifier col(String alias, String name) {
    return new SqlIdentifier(Arrays.asList("`" + alias + "`", "`" + name + "`"), POS);
  }

  private static SqlNode as(SqlNode expr, String alias) {
    return SqlStdOperatorTable.AS.createCall(POS, expr, new SqlIdentifier("`" + alias + "`", POS));
  }

  private static SqlNode wrap(SqlSelect select, String alias) {
    return SqlStdOperatorTable.AS.createCall(POS, select, new SqlIdentifier("`" + alias + "`", POS));
  }

  private static SqlNodeList star() {
    return new SqlNodeList(Collections.singletonList(SqlIdentifier.star(POS)), POS);
  }

  /** Restores the spine's original row order. */
  private static SqlNodeList orderByRowId() {
    // Every spine table must carry this row id column; it is the join key of the CTEs and the
    // final ordering.
    return SqlNodeList.of(spineCol("__hopsworks_spine_row_id"));
  }
}
