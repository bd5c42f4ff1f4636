/*
 * Provisions and reads OpenTelemetry tracing data for serving deployments, kept in online feature
 * groups of a project's feature store. setupTracingTables creates seven version-1 feature groups
 * if they are missing: spans, span attributes, events, event attributes, and three pre-aggregated
 * metric groups. Each query method first turns a feature group name into its physical table
 * through getTracingTableName, then opens an admin MySQL connection to the project's online
 * database and runs parameterized SELECTs filtered by deployment id, mapping the rows into DTOs.
 * findTrace also totals token usage and cost from span attributes, and LLM metric rows get a cost
 * estimate from per-million token prices. When the tracing setting is off, the setup, existence
 * and query methods return nothing, false or an empty result.
 */
package io.hops.hopsworks.common.dao.serving.tracing;

import io.hops.hopsworks.common.featurestore.feature.FeatureGroupFeatureDTO;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.cached.CachedFeaturegroupDTO;
import io.hops.hopsworks.common.featurestore.online.OnlineFeaturestoreController;
import io.hops.hopsworks.common.featurestore.online.OnlineFeaturestoreFacade;
import io.hops.hopsworks.common.serving.tracing.DeploymentTraceDTO;
import io.hops.hopsworks.common.serving.tracing.OtelEventAttributeDTO;
import io.hops.hopsworks.common.serving.tracing.OtelEventDTO;
import io.hops.hopsworks.common.serving.tracing.OtelLlmMetricDTO;
import io.hops.hopsworks.common.serving.tracing.OtelSpanAttributeDTO;
import io.hops.hopsworks.common.serving.tracing.OtelSpanDTO;
import io.hops.hopsworks.common.serving.tracing.OtelToolMetricDTO;
import io.hops.hopsworks.common.serving.tracing.OtelTraceMetricDTO;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.GenericException;
import io.hops.hopsworks.exceptions.HopsSecurityException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.KafkaException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.SchemaException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.TimeTravelFormat;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.DeploymentTracingConfig;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.servicediscovery.HopsworksService;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Methods of this bean run with any caller transaction suspended (NOT_SUPPORTED), so feature group
 * creation and the JDBC reads below happen outside a caller's transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TracingStoreFacade {

  /**
   * Used only when creating a tracing feature group fails with a FeaturestoreException, which is
   * logged before being rethrown.
   */
  private static final Logger LOGGER = Logger.getLogger(TracingStoreFacade.class.getName());

  /**
   * Every tracing feature group is both built and looked up at this version. Changing it makes
   * lookups miss the existing groups, and setup would then create new ones.
   */
  private static final int TRACE_FG_VERSION = 1;

  /**
   * These names serve both as the names given to created feature groups and as lookup keys. The
   * physical table queried comes from featuregroupController.getTblName, not from these strings
   * directly.
   */
  private static final String OTEL_SPANS = "otel_spans";
  private static final String OTEL_SPAN_ATTRIBUTES = "otel_span_attributes";
  private static final String OTEL_EVENTS = "otel_events";
  private static final String OTEL_EVENT_ATTRIBUTES = "otel_event_attributes";
  private static final String OTEL_TRACE_METRICS = "otel_trace_metrics";
  private static final String OTEL_LLM_METRICS = "otel_llm_metrics";
  private static final String OTEL_TOOL_METRICS = "otel_tool_metrics";

  /**
   * Applied to the online config of each of the seven groups in buildFeaturegroup.
   */
  private static final String TABLE_SPACE = "ts_1";

  /**
   * Supplies the admin JDBC connections that every query method opens and closes per call.
   */
  @EJB
  private OnlineFeaturestoreFacade onlineFeaturestoreFacade;
  @EJB
  private OnlineFeaturestoreController onlineFeaturestoreController;
  @EJB
  private FeaturegroupController featuregroupController;
  @EJB
  private FeaturegroupFacade featuregroupFacade;
  /**
   * Provides the tracing-enabled flag and the default per-million token prices used when a
   * deployment config does not set its own.
   */
  @EJB
  private Settings settings;

  /**
   * Resolves the online database of the featurestore's project. Every query qualifies its tables
   * with this name. Unlike the other public methods it does not check the tracing setting.
   */
  public String getDatabaseName(Featurestore featurestore) {
    return onlineFeaturestoreController.getOnlineFeaturestoreDbName(featurestore.getProject());
  }

  /**
   * True only when tracing is enabled and all four raw trace groups exist at TRACE_FG_VERSION. The
   * metric groups are not checked here. The && chain stops at the first missing group, so later
   * lookups are skipped.
   */
  public boolean tracingTablesExist(Featurestore featurestore) {
    if (!isTracingEnabled()) {
      return false;
    }
    return featuregroupFacade.findByNameVersionAndFeaturestore(OTEL_SPANS, TRACE_FG_VERSION, featurestore).isPresent()
        && featuregroupFacade.findByNameVersionAndFeaturestore(OTEL_SPAN_ATTRIBUTES, TRACE_FG_VERSION, featurestore)
        .isPresent()
        && featuregroupFacade.findByNameVersionAndFeaturestore(OTEL_EVENTS, TRACE_FG_VERSION, featurestore).isPresent()
        && featuregroupFacade.findByNameVersionAndFeaturestore(OTEL_EVENT_ATTRIBUTES, TRACE_FG_VERSION, featurestore)
        .isPresent();
  }

  /**
   * True when all three pre-aggregated metrics feature groups exist.
   */
  public boolean metricsTablesExist(Featurestore featurestore) {
    // With tracing disabled the metric tables report as absent, whatever exists in the store.
    if (!isTracingEnabled()) {
      return false;
    }
    return featuregroupFacade.findByNameVersionAndFeaturestore(OTEL_TRACE_METRICS, TRACE_FG_VERSION, featurestore)
        .isPresent()
        && featuregroupFacade.findByNameVersionAndFeaturestore(OTEL_LLM_METRICS, TRACE_FG_VERSION, featurestore)
        .isPresent()
        && featuregroupFacade.findByNameVersionAndFeaturestore(OTEL_TOOL_METRICS, TRACE_FG_VERSION, featurestore)
        .isPresent();
  }

  /**
   * Uses the project owner as the user who creates the feature groups.
   */
  public void setupTracingTables(Featurestore featurestore) throws FeaturestoreException {
    setupTracingTables(featurestore, featurestore.getProject().getOwner());
  }

  /**
   * Creates each missing group in a fixed order and leaves existing groups untouched, without
   * comparing their schema. A failure propagates at once, so later groups are not attempted.
   * Groups created earlier remain, and a rerun skips them and carries on.
   */
  public void setupTracingTables(Featurestore featurestore, Users user) throws FeaturestoreException {
    // Disabled tracing makes setup a silent no-op rather than an error.
    if (!isTracingEnabled()) {
      return;
    }

    final Project project = featurestore.getProject();
    ensureTracingFeatureGroup(featurestore, project, user, buildSpanFeaturegroup());
    ensureTracingFeatureGroup(featurestore, project, user, buildSpanAttributesFeaturegroup());
    ensureTracingFeatureGroup(featurestore, project, user, buildEventsFeaturegroup());
    ensureTracingFeatureGroup(featurestore, project, user, buildEventAttributesFeaturegroup());
    ensureTracingFeatureGroup(featurestore, project, user, buildTraceMetricsFeaturegroup());
    ensureTracingFeatureGroup(featurestore, project, user, buildLlmMetricsFeaturegroup());
    ensureTracingFeatureGroup(featurestore, project, user, buildToolMetricsFeaturegroup());
  }

  /**
   * Returns root spans newest first, one per session key, or one per trace when search is
   * non-blank. Placeholders are appended to params in the same order their ? appear in rootWhere.
   * Example: search "abc" with excludeSessions [s1, s2] gives params [deploymentId, deploymentId,
   * twelve times "%abc%", s1, s2].
   */
  public List<OtelSpanDTO> findTraceSummaries(Featurestore featurestore, Integer deploymentId,
      List<String> excludeSessions, String search) throws FeaturestoreException {
    if (!isTracingEnabled()) {
      return List.of();
    }

    final String dbName = getDatabaseName(featurestore);
    final String spansTable = getTracingTableName(featurestore, OTEL_SPANS);
    final String fullTable = "`" + dbName + "`.`" + spansTable + "`";
    final List<Object> params = new ArrayList<>();

    final StringBuilder rootWhere = new StringBuilder();
    // Root spans are those whose parent id is NULL or empty. The deploymentId bound here is the
    // first placeholder.
    rootWhere.append("`deployment_id` = ? AND (`parent_span_id` IS NULL OR `parent_span_id` = '')");
    params.add(deploymentId);

    // Search keeps root spans whose trace has any span matching the pattern.
    if (search != null && !search.isBlank()) {
      // Twelve LIKE placeholders; the loop below adds exactly twelve patterns, so the two counts
      // must change together.
      final String searchLike =
          "(`trace_id` LIKE ? OR `span_id` LIKE ? OR `parent_span_id` LIKE ? OR `service_name` LIKE ? OR "
              + "`scope_name` LIKE ? OR `name` LIKE ? OR `kind` LIKE ? OR `status_code` LIKE ? OR "
              + "`status_message` LIKE ? OR `session_id` LIKE ? OR `user_id` LIKE ? OR `messages` LIKE ?)";
      rootWhere.append(" AND `trace_id` IN (")
               .append("SELECT DISTINCT `trace_id` FROM ")
               .append(fullTable)
               .append(" WHERE `deployment_id` = ? AND ")
               .append(searchLike)
               .append(")");
      // Wrapping in % makes each LIKE a substring match on any of the twelve columns.
      final String pattern = "%" + search + "%";
      // The subquery's own deployment_id placeholder comes right after the outer one in the SQL
      // text, so it is bound second, before the patterns.
      params.add(deploymentId);
      for (int i = 0; i < 12; i++) {
        params.add(pattern);
      }
    }

    if (excludeSessions != null && !excludeSessions.isEmpty()) {
      // A trace whose session id is blank groups by its own trace_id, so
      // compare against COALESCE(NULLIF(session_id, ''), trace_id).
      rootWhere.append(" AND COALESCE(NULLIF(`session_id`, ''), `trace_id`) NOT IN (");
      // Emits one placeholder per excluded session; three sessions give "(?, ?, ?)". A null or
      // empty list adds no clause at all, which avoids an empty NOT IN ().
      for (int i = 0; i < excludeSessions.size(); i++) {
        rootWhere.append(i > 0 ? ", ?" : "?");
        params.add(excludeSessions.get(i));
      }
      rootWhere.append(")");
    }

    // When searching, return one row per trace instead of one per session.
    final boolean hasSearch = search != null && !search.isBlank();
    // Chooses what ROW_NUMBER groups by. Example without search: root spans in session s1 starting
    // at 10, 20 and 30 share one partition, and only the one at 30 gets rn = 1. A root span with a
    // blank session forms its own partition keyed by its trace_id.
    final String partition = hasSearch ? "`trace_id`" : "COALESCE(NULLIF(`session_id`, ''), `trace_id`)";

    // Root rows without their own messages show the earliest non-empty messages from the same
    // trace.
    final String messagesExpr = traceMessagesExpression("root", fullTable);

    // The window function sits in a derived table because its result cannot be filtered in the
    // WHERE of the same SELECT. The outer query keeps rn = 1 and sorts newest first. The extra rn
    // column is ignored by mapSpanRow.
    final String query = "SELECT * FROM ("
        + "SELECT `deployment_id`, `trace_id`, `span_id`, `parent_span_id`, `service_name`, `scope_name`, "
        + "`name`, `kind`, `start_time_ns`, `end_time_ns`, `status_code`, `status_message`, "
        + "`session_id`, `user_id`, " + messagesExpr + ", `metadata`, `tags`, "
        + "`prompt_template`, `prompt_template_version`, `prompt_template_variables`, "
        + "ROW_NUMBER() OVER (PARTITION BY " + partition + " ORDER BY `start_time_ns` DESC) AS `rn` "
        + "FROM " + fullTable + " `root` "
        + "WHERE " + rootWhere
        + ") `sub` WHERE `rn` = 1 ORDER BY `start_time_ns` DESC";

    // Connection and statement are closed by try-with-resources on every path, including when
    // binding or mapping throws.
    try (Connection connection = onlineFeaturestoreFacade.establishAdminConnection(featurestore,
        HopsworksService.MYSQL); PreparedStatement statement = connection.prepareStatement(query)) {
      // params holds only Integers (the deployment id) and Strings (patterns and session ids). Any
      // other type would fail the String cast.
      for (int i = 0; i < params.size(); i++) {
        Object param = params.get(i);
        if (param instanceof Integer) {
          statement.setInt(i + 1, (Integer) param);
        } else {
          statement.setString(i + 1, (String) param);
        }
      }
      // mapSpanRow reads columns by label; the messages expression carries the alias `messages` so
      // it maps like the plain column.
      try (ResultSet resultSet = statement.executeQuery()) {
        List<OtelSpanDTO> summaries = new ArrayList<>();
        while (resultSet.next()) {
          summaries.add(mapSpanRow(resultSet));
        }
        return summaries;
      }
    } catch (SQLException e) {
      // Every SQLException reaches the caller as a FeaturestoreException with ERROR_ONLINE_GENERIC
      // and the original as its cause.
      throw tracingException("Failed to read trace summaries from database " + dbName, e);
    }
  }

  /**
   * Returns every root span of one session, newest first, with no per-trace deduplication. It
   * matches session_id exactly, unlike the COALESCE key in findTraceSummaries. Passing the trace
   * id of a trace with a blank session therefore does not find it here.
   */
  public List<OtelSpanDTO> findTracesBySessionId(Featurestore featurestore, Integer deploymentId, String sessionId)
      throws FeaturestoreException {
    if (!isTracingEnabled()) {
      return List.of();
    }

    final String dbName = getDatabaseName(featurestore);
    final String spansTable = getTracingTableName(featurestore, OTEL_SPANS);
    final String fullTable = "`" + dbName + "`.`" + spansTable + "`";
    // Same fallback as in summaries: a root row without messages shows the trace's earliest
    // non-empty messages.
    final String messagesExpr = traceMessagesExpression("root", fullTable);

    final String query = "SELECT `deployment_id`, `trace_id`, `span_id`, `parent_span_id`, `service_name`, "
        + "`scope_name`, `name`, `kind`, `start_time_ns`, `end_time_ns`, `status_code`, `status_message`, "
        + "`session_id`, `user_id`, " + messagesExpr + ", `metadata`, `tags`, "
        + "`prompt_template`, `prompt_template_version`, `prompt_template_variables` "
        + "FROM `" + dbName + "`.`" + spansTable + "` `root` "
        + "WHERE `deployment_id` = ? AND `session_id` = ? "
        + "AND (`parent_span_id` IS NULL OR `parent_span_id` = '') "
        + "ORDER BY `start_time_ns` DESC";

    try (Connection connection = onlineFeaturestoreFacade.establishAdminConnection(featurestore,
        HopsworksService.MYSQL); PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setInt(1, deploymentId);
      statement.setString(2, sessionId);
      try (ResultSet resultSet = statement.executeQuery()) {
        List<OtelSpanDTO> traces = new ArrayList<>();
        while (resultSet.next()) {
          traces.add(mapSpanRow(resultSet));
        }
        return traces;
      }
    } catch (SQLException e) {
      throw tracingException("Failed to read session traces from database " + dbName, e);
    }
  }

  /**
   * Loads every span of the trace, not only roots, by start time ascending. Attributes and events
   * come next over the same connection, then token and cost totals. The four table names are
   * resolved before connecting, so a missing group fails with FEATUREGROUP_NOT_FOUND before any
   * SQL runs.
   */
  public Optional<DeploymentTraceDTO> findTrace(Featurestore featurestore, Integer deploymentId, String traceId,
                                                DeploymentTracingConfig tracingConfig)
      throws FeaturestoreException {
    if (!isTracingEnabled()) {
      return Optional.empty();
    }

    final String dbName = getDatabaseName(featurestore);
    final String spansTable = getTracingTableName(featurestore, OTEL_SPANS);
    final String spanAttributesTable = getTracingTableName(featurestore, OTEL_SPAN_ATTRIBUTES);
    final String eventsTable = getTracingTableName(featurestore, OTEL_EVENTS);
    final String eventAttributesTable = getTracingTableName(featurestore, OTEL_EVENT_ATTRIBUTES);
    // Spans here use their raw messages column, with no fallback to other spans of the trace.
    final String query = "SELECT `deployment_id`, `trace_id`, `span_id`, `parent_span_id`, `service_name`, "
        + "`scope_name`, `name`, `kind`, `start_time_ns`, `end_time_ns`, `status_code`, `status_message`, "
        + "`session_id`, `user_id`, `messages`, `metadata`, `tags`, "
        + "`prompt_template`, `prompt_template_version`, `prompt_template_variables` "
        + "FROM `" + dbName + "`.`" + spansTable + "` "
        + "WHERE `deployment_id` = ? AND `trace_id` = ? "
        + "ORDER BY `start_time_ns` ASC";

    try (Connection connection = onlineFeaturestoreFacade.establishAdminConnection(featurestore,
        HopsworksService.MYSQL); PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setInt(1, deploymentId);
      statement.setString(2, traceId);
      try (ResultSet resultSet = statement.executeQuery()) {
        List<OtelSpanDTO> spans = new ArrayList<>();
        while (resultSet.next()) {
          spans.add(mapSpanRow(resultSet));
        }
        // An unknown trace id yields an empty Optional, and the three attribute and event queries
        // are skipped.
        if (spans.isEmpty()) {
          return Optional.empty();
        }
        DeploymentTraceDTO trace = new DeploymentTraceDTO();
        trace.setSpans(spans);
        // The order strings are fixed literals. Spans' attributes come grouped by span and sorted
        // by key, so the output order is deterministic.
        trace.setSpanAttributes(findSpanAttributesByTraceId(
            connection, dbName, spanAttributesTable, deploymentId, traceId, "`span_id` ASC, `attr_key` ASC"));
        trace.setEvents(findEventsByTraceId(
            connection, dbName, eventsTable, deploymentId, traceId, "`span_id` ASC, `time_ns` ASC, `event_id` ASC"));
        trace.setEventAttributes(findEventAttributesByTraceId(
            connection,
            dbName,
            eventAttributesTable,
            deploymentId,
            traceId,
            "`span_id` ASC, `event_id` ASC, `attr_key` ASC"));
        // Runs after the span attributes are set, because usage is derived only from them.
        populateTraceUsage(trace, tracingConfig);
        return Optional.of(trace);
      }
    } catch (SQLException e) {
      throw tracingException("Failed to read trace from database " + dbName, e);
    }
  }

  // SQL expression that resolves the `messages` for a row: prefers the row's own non-empty
  // messages and otherwise falls back (via a correlated subquery) to the earliest non-empty
  // `messages` of the same `(deployment_id, trace_id)`. References to the outer alias are
  // fully qualified to avoid ambiguity with the subquery's identically-named columns.
  private String traceMessagesExpression(String rowAlias, String fullTable) {
    // For rowAlias "root" this yields COALESCE(NULLIF(`root`.`messages`, ''), (subquery)) AS
    // `messages`. Because of the alias it only fits in a select list. If no span in the trace has
    // non-empty messages, the value is NULL.
    return "COALESCE(NULLIF(`" + rowAlias + "`.`messages`, ''), (SELECT `messages` FROM " + fullTable
        + " `trace_messages` WHERE `trace_messages`.`deployment_id` = `" + rowAlias
        + "`.`deployment_id` AND `trace_messages`.`trace_id` = `" + rowAlias
        + "`.`trace_id` AND NULLIF(`trace_messages`.`messages`, '') IS NOT NULL "
        + "ORDER BY `trace_messages`.`start_time_ns` ASC LIMIT 1)) AS `messages`";
  }

  /**
   * Uses the caller's connection and does not close it; only its statement and result set are
   * closed. An SQLException propagates for the caller to wrap. orderBy is spliced into the SQL
   * text, so it must be a valid ORDER BY list.
   */
  private List<OtelSpanAttributeDTO> findSpanAttributesByTraceId(Connection connection, String dbName,
                                                                 String tableName, Integer deploymentId,
                                                                 String traceId, String orderBy) throws SQLException {
    final String query = "SELECT * FROM `" + dbName + "`.`" + tableName + "` "
        + "WHERE `deployment_id` = ? AND `trace_id` = ? ORDER BY " + orderBy;
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setInt(1, deploymentId);
      statement.setString(2, traceId);
      try (ResultSet resultSet = statement.executeQuery()) {
        List<OtelSpanAttributeDTO> rows = new ArrayList<>();
        while (resultSet.next()) {
          rows.add(mapSpanAttributeRow(resultSet));
        }
        return rows;
      }
    }
  }

  /**
   * Same shape as the span-attribute read: shared connection, orderBy spliced as SQL, SQLException
   * left for findTrace to wrap.
   */
  private List<OtelEventDTO> findEventsByTraceId(Connection connection, String dbName, String tableName,
                                                 Integer deploymentId, String traceId, String orderBy)
      throws SQLException {
    final String query = "SELECT * FROM `" + dbName + "`.`" + tableName + "` "
        + "WHERE `deployment_id` = ? AND `trace_id` = ? ORDER BY " + orderBy;
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setInt(1, deploymentId);
      statement.setString(2, traceId);
      try (ResultSet resultSet = statement.executeQuery()) {
        List<OtelEventDTO> rows = new ArrayList<>();
        while (resultSet.next()) {
          rows.add(mapEventRow(resultSet));
        }
        return rows;
      }
    }
  }

  /**
   * Same shape again, for event attributes keyed by span and event id.
   */
  private List<OtelEventAttributeDTO> findEventAttributesByTraceId(Connection connection, String dbName,
                                                                   String tableName, Integer deploymentId,
                                                                   String traceId, String orderBy)
      throws SQLException {
    final String query = "SELECT * FROM `" + dbName + "`.`" + tableName + "` "
        + "WHERE `deployment_id` = ? AND `trace_id` = ? ORDER BY " + orderBy;
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setInt(1, deploymentId);
      statement.setString(2, traceId);
      try (ResultSet resultSet = statement.executeQuery()) {
        List<OtelEventAttributeDTO> rows = new ArrayList<>();
        while (resultSet.next()) {
          rows.add(mapEventAttributeRow(resultSet));
        }
        return rows;
      }
    }
  }

  /**
   * Groups attributes by span and counts each span once per direction. Per span, the gen_ai key
   * wins and the llm.token_count key is only a fallback, so a span that reports both is not double
   * counted. Example: span A {gen_ai.usage.input_tokens "120", llm.token_count.prompt "999"} and
   * span B {llm.token_count.prompt "30.6"} give 120 + 31 = 151 input tokens.
   */
  private void populateTraceUsage(DeploymentTraceDTO trace, DeploymentTracingConfig tracingConfig) {
    Map<String, Map<String, String>> spanAttributesBySpanId = new HashMap<>();
    // A null attribute list is treated as empty, leaving both totals at zero.
    List<OtelSpanAttributeDTO> spanAttributes = trace.getSpanAttributes() == null ? List.of()
        : trace.getSpanAttributes();
    for (OtelSpanAttributeDTO spanAttribute : spanAttributes) {
      // Rows without a span id or key cannot be grouped and are skipped. For a repeated key within
      // one span, the later row overwrites the earlier one.
      if (spanAttribute.getSpanId() == null || spanAttribute.getAttrKey() == null) {
        continue;
      }
      Map<String, String> attrs = spanAttributesBySpanId.computeIfAbsent(spanAttribute.getSpanId(),
                                                                         ignored -> new HashMap<>());
      attrs.put(spanAttribute.getAttrKey(), spanAttribute.getAttrValue());
    }

    long totalInputTokens = 0L;
    long totalOutputTokens = 0L;
    for (Map<String, String> attrs : spanAttributesBySpanId.values()) {
      totalInputTokens += extractTokenCount(attrs,
                                            "gen_ai.usage.input_tokens",
                                            "llm.token_count.prompt");
      totalOutputTokens += extractTokenCount(attrs,
                                             "gen_ai.usage.output_tokens",
                                             "llm.token_count.completion");
    }

    trace.setTotalInputTokens(totalInputTokens);
    trace.setTotalOutputTokens(totalOutputTokens);
    // Input and output costs are priced separately by zeroing the other token count in each call.
    trace.setTotalInputCost(estimateLlmCostUsd(totalInputTokens, 0L, tracingConfig));
    trace.setTotalOutputCost(estimateLlmCostUsd(0L, totalOutputTokens, tracingConfig));
  }

  /**
   * Tries the keys in order and returns the first one that parses. Blank or unparseable values
   * fall through to the next key, and 0 is returned when none parse. Example: first key "abc",
   * second key "40" gives 40.
   */
  private long extractTokenCount(Map<String, String> attributes, String... keys) {
    for (String key : keys) {
      String value = attributes.get(key);
      if (value == null || value.isBlank()) {
        continue;
      }
      Long longValue = parseLongValue(value);
      if (longValue != null) {
        return longValue;
      }
    }
    return 0L;
  }

  /**
   * Tries an integer parse first, then a double rounded with Math.round ("12.5" gives 13), and
   * otherwise returns null. Edge cases: "NaN" parses as a double and rounds to 0, and "Infinity"
   * saturates to Long.MAX_VALUE.
   */
  private Long parseLongValue(String value) {
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException ignored) {
      try {
        return Math.round(Double.parseDouble(value));
      } catch (NumberFormatException ignoredAgain) {
        return null;
      }
    }
  }

  // ---- Metrics queries ----

  public List<OtelTraceMetricDTO> findTraceMetrics(Featurestore featurestore, Integer deploymentId,
      Long fromMs, Long toMs) throws FeaturestoreException {
    // Selects windows whose window_start is in the half-open range [fromMs, toMs). A window that
    // starts before fromMs is excluded even if it overlaps the range. Both bounds are unboxed into
    // Timestamps, so they must not be null.
    if (!isTracingEnabled()) {
      return List.of();
    }
    final String dbName = getDatabaseName(featurestore);
    final String table = getTracingTableName(featurestore, OTEL_TRACE_METRICS);
    final String query = "SELECT `deployment_id`, `window_start`, `window_end`, `trace_count`, `trace_error_count`,"
        + " `trace_latency_p50_ms`, `trace_latency_p99_ms`"
        + " FROM `" + dbName + "`.`" + table + "`"
        + " WHERE `deployment_id` = ? AND `window_start` >= ? AND `window_start` < ?"
        + " ORDER BY `window_start` ASC";
    try (Connection connection = onlineFeaturestoreFacade.establishAdminConnection(featurestore,
        HopsworksService.MYSQL); PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setInt(1, deploymentId);
      // Bounds are epoch milliseconds, wrapped as java.sql.Timestamp for the timestamp column.
      statement.setTimestamp(2, new Timestamp(fromMs));
      statement.setTimestamp(3, new Timestamp(toMs));
      try (ResultSet resultSet = statement.executeQuery()) {
        List<OtelTraceMetricDTO> rows = new ArrayList<>();
        while (resultSet.next()) {
          rows.add(mapTraceMetricRow(resultSet));
        }
        return rows;
      }
    } catch (SQLException e) {
      throw tracingException("Failed to read trace metrics from database " + dbName, e);
    }
  }

  public List<OtelLlmMetricDTO> findLlmMetrics(Featurestore featurestore, Integer deploymentId,
      Long fromMs, Long toMs) throws FeaturestoreException {
    // With a null config, costs fall back to the settings' default prices.
    return findLlmMetrics(featurestore, deploymentId, fromMs, toMs, null);
  }

  public List<OtelLlmMetricDTO> findLlmMetrics(Featurestore featurestore, Integer deploymentId,
      Long fromMs, Long toMs, DeploymentTracingConfig tracingConfig) throws FeaturestoreException {
    // Same window filter as trace metrics. Rows are sorted by window and then model name, so each
    // window's models stay together.
    if (!isTracingEnabled()) {
      return List.of();
    }
    final String dbName = getDatabaseName(featurestore);
    final String table = getTracingTableName(featurestore, OTEL_LLM_METRICS);
    final String query = "SELECT `deployment_id`, `model_name`, `window_start`, `window_end`,"
        + " `llm_call_count`, `llm_error_count`, `llm_latency_p50_ms`, `llm_latency_p99_ms`,"
        + " `total_input_tokens`, `total_output_tokens`"
        + " FROM `" + dbName + "`.`" + table + "`"
        + " WHERE `deployment_id` = ? AND `window_start` >= ? AND `window_start` < ?"
        + " ORDER BY `window_start` ASC, `model_name` ASC";
    try (Connection connection = onlineFeaturestoreFacade.establishAdminConnection(featurestore,
        HopsworksService.MYSQL); PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setInt(1, deploymentId);
      statement.setTimestamp(2, new Timestamp(fromMs));
      statement.setTimestamp(3, new Timestamp(toMs));
      try (ResultSet resultSet = statement.executeQuery()) {
        List<OtelLlmMetricDTO> rows = new ArrayList<>();
        while (resultSet.next()) {
          OtelLlmMetricDTO row = mapLlmMetricRow(resultSet);
          // Computed per row from that row's token totals. NULL token columns count as zero in the
          // estimate.
          row.setEstimatedCostUsd(estimateLlmCostUsd(row.getTotalInputTokens(), row.getTotalOutputTokens(),
                                                     tracingConfig));
          rows.add(row);
        }
        return rows;
      }
    } catch (SQLException e) {
      throw tracingException("Failed to read LLM metrics from database " + dbName, e);
    }
  }

  public List<OtelToolMetricDTO> findToolMetrics(Featurestore featurestore, Integer deploymentId,
      Long fromMs, Long toMs) throws FeaturestoreException {
    // Same half-open window filter on window_start, sorted by window and then tool name.
    if (!isTracingEnabled()) {
      return List.of();
    }
    final String dbName = getDatabaseName(featurestore);
    final String table = getTracingTableName(featurestore, OTEL_TOOL_METRICS);
    final String query = "SELECT `deployment_id`, `tool_name`, `window_start`, `window_end`,"
        + " `tool_call_count`, `tool_error_count`, `tool_latency_p50_ms`, `tool_latency_p99_ms`"
        + " FROM `" + dbName + "`.`" + table + "`"
        + " WHERE `deployment_id` = ? AND `window_start` >= ? AND `window_start` < ?"
        + " ORDER BY `window_start` ASC, `tool_name` ASC";
    try (Connection connection = onlineFeaturestoreFacade.establishAdminConnection(featurestore,
        HopsworksService.MYSQL); PreparedStatement statement = connection.prepareStatement(query)) {
      statement.setInt(1, deploymentId);
      statement.setTimestamp(2, new Timestamp(fromMs));
      statement.setTimestamp(3, new Timestamp(toMs));
      try (ResultSet resultSet = statement.executeQuery()) {
        List<OtelToolMetricDTO> rows = new ArrayList<>();
        while (resultSet.next()) {
          rows.add(mapToolMetricRow(resultSet));
        }
        return rows;
      }
    } catch (SQLException e) {
      throw tracingException("Failed to read tool metrics from database " + dbName, e);
    }
  }

  // ---- Row mappers ----

  private OtelSpanDTO mapSpanRow(ResultSet resultSet) throws SQLException {
    // Reads every span column by label, so each query feeding it must select all of these names.
    OtelSpanDTO row = new OtelSpanDTO();
    // Numeric columns go through getNullableLong so that SQL NULL stays null instead of becoming
    // 0.
    row.setDeploymentId(getNullableLong(resultSet, "deployment_id"));
    row.setTraceId(resultSet.getString("trace_id"));
    row.setSpanId(resultSet.getString("span_id"));
    row.setParentSpanId(resultSet.getString("parent_span_id"));
    row.setServiceName(resultSet.getString("service_name"));
    row.setScopeName(resultSet.getString("scope_name"));
    row.setName(resultSet.getString("name"));
    row.setKind(resultSet.getString("kind"));
    row.setStartTimeNs(getNullableLong(resultSet, "start_time_ns"));
    row.setEndTimeNs(getNullableLong(resultSet, "end_time_ns"));
    row.setStatusCode(resultSet.getString("status_code"));
    row.setStatusMessage(resultSet.getString("status_message"));
    row.setSessionId(resultSet.getString("session_id"));
    row.setUserId(resultSet.getString("user_id"));
    row.setMessages(resultSet.getString("messages"));
    row.setMetadata(resultSet.getString("metadata"));
    row.setTags(resultSet.getString("tags"));
    row.setPromptTemplate(resultSet.getString("prompt_template"));
    row.setPromptTemplateVersion(resultSet.getString("prompt_template_version"));
    row.setPromptTemplateVariables(resultSet.getString("prompt_template_variables"));
    return row;
  }

  /**
   * Attribute values are read as stored strings; any numeric parsing happens later in
   * populateTraceUsage.
   */
  private OtelSpanAttributeDTO mapSpanAttributeRow(ResultSet resultSet) throws SQLException {
    OtelSpanAttributeDTO row = new OtelSpanAttributeDTO();
    row.setDeploymentId(getNullableLong(resultSet, "deployment_id"));
    row.setTraceId(resultSet.getString("trace_id"));
    row.setSpanId(resultSet.getString("span_id"));
    row.setAttrKey(resultSet.getString("attr_key"));
    row.setAttrValue(resultSet.getString("attr_value"));
    return row;
  }

  /**
   * event_id and time_ns stay null when the columns are NULL.
   */
  private OtelEventDTO mapEventRow(ResultSet resultSet) throws SQLException {
    OtelEventDTO row = new OtelEventDTO();
    row.setDeploymentId(getNullableLong(resultSet, "deployment_id"));
    row.setTraceId(resultSet.getString("trace_id"));
    row.setSpanId(resultSet.getString("span_id"));
    row.setEventId(getNullableLong(resultSet, "event_id"));
    row.setTimeNs(getNullableLong(resultSet, "time_ns"));
    row.setName(resultSet.getString("name"));
    return row;
  }

  /**
   * Keys an attribute to its span and event through span_id and event_id.
   */
  private OtelEventAttributeDTO mapEventAttributeRow(ResultSet resultSet) throws SQLException {
    OtelEventAttributeDTO row = new OtelEventAttributeDTO();
    row.setDeploymentId(getNullableLong(resultSet, "deployment_id"));
    row.setTraceId(resultSet.getString("trace_id"));
    row.setSpanId(resultSet.getString("span_id"));
    row.setEventId(getNullableLong(resultSet, "event_id"));
    row.setAttrKey(resultSet.getString("attr_key"));
    row.setAttrValue(resultSet.getString("attr_value"));
    return row;
  }

  /**
   * Window timestamps become epoch milliseconds, and a NULL column stays null.
   */
  private OtelTraceMetricDTO mapTraceMetricRow(ResultSet rs) throws SQLException {
    OtelTraceMetricDTO row = new OtelTraceMetricDTO();
    row.setDeploymentId(getNullableLong(rs, "deployment_id"));
    row.setWindowStart(rs.getTimestamp("window_start") != null ? rs.getTimestamp("window_start").getTime() : null);
    row.setWindowEnd(rs.getTimestamp("window_end") != null ? rs.getTimestamp("window_end").getTime() : null);
    row.setTraceCount(getNullableLong(rs, "trace_count"));
    row.setTraceErrorCount(getNullableLong(rs, "trace_error_count"));
    row.setTraceLatencyP50Ms(getNullableDouble(rs, "trace_latency_p50_ms"));
    row.setTraceLatencyP99Ms(getNullableDouble(rs, "trace_latency_p99_ms"));
    return row;
  }

  /**
   * Token totals may be null here; estimateLlmCostUsd treats null as zero.
   */
  private OtelLlmMetricDTO mapLlmMetricRow(ResultSet rs) throws SQLException {
    OtelLlmMetricDTO row = new OtelLlmMetricDTO();
    row.setDeploymentId(getNullableLong(rs, "deployment_id"));
    row.setModelName(rs.getString("model_name"));
    row.setWindowStart(rs.getTimestamp("window_start") != null ? rs.getTimestamp("window_start").getTime() : null);
    row.setWindowEnd(rs.getTimestamp("window_end") != null ? rs.getTimestamp("window_end").getTime() : null);
    row.setLlmCallCount(getNullableLong(rs, "llm_call_count"));
    row.setLlmErrorCount(getNullableLong(rs, "llm_error_count"));
    row.setLlmLatencyP50Ms(getNullableDouble(rs, "llm_latency_p50_ms"));
    row.setLlmLatencyP99Ms(getNullableDouble(rs, "llm_latency_p99_ms"));
    row.setTotalInputTokens(getNullableLong(rs, "total_input_tokens"));
    row.setTotalOutputTokens(getNullableLong(rs, "total_output_tokens"));
    return row;
  }

  /**
   * Each price comes from the deployment config when that field is set, and from the settings
   * default otherwise; the two are resolved independently. Tokens are converted to double before
   * dividing, which avoids integer division. Example: 250,000 input at 2.0 per million plus 40,000
   * output at 8.0 per million gives 0.5 + 0.32 = 0.82.
   */
  double estimateLlmCostUsd(Long inputTokens, Long outputTokens, DeploymentTracingConfig tracingConfig) {
    double totalInputTokens = inputTokens != null ? inputTokens : 0D;
    double totalOutputTokens = outputTokens != null ? outputTokens : 0D;
    double inputTokenPricePerMillion = tracingConfig != null &&
        tracingConfig.getOtelInputTokenPricePerMillion() != null
          ? tracingConfig.getOtelInputTokenPricePerMillion()
          : settings.getDouble(Settings.HopsworksSettingKeys.AGENT_DEPLOYMENT_OTEL_INPUT_TOKEN_PRICE_PER_MILLION);
    double outputTokenPricePerMillion = tracingConfig != null &&
        tracingConfig.getOtelOutputTokenPricePerMillion() != null
          ? tracingConfig.getOtelOutputTokenPricePerMillion()
          : settings.getDouble(Settings.HopsworksSettingKeys.AGENT_DEPLOYMENT_OTEL_OUTPUT_TOKEN_PRICE_PER_MILLION);
    return (totalInputTokens / 1_000_000D) * inputTokenPricePerMillion
         + (totalOutputTokens / 1_000_000D) * outputTokenPricePerMillion;
  }

  /**
   * Same window and nullable handling as the other metric mappers, keyed by tool name.
   */
  private OtelToolMetricDTO mapToolMetricRow(ResultSet rs) throws SQLException {
    OtelToolMetricDTO row = new OtelToolMetricDTO();
    row.setDeploymentId(getNullableLong(rs, "deployment_id"));
    row.setToolName(rs.getString("tool_name"));
    row.setWindowStart(rs.getTimestamp("window_start") != null ? rs.getTimestamp("window_start").getTime() : null);
    row.setWindowEnd(rs.getTimestamp("window_end") != null ? rs.getTimestamp("window_end").getTime() : null);
    row.setToolCallCount(getNullableLong(rs, "tool_call_count"));
    row.setToolErrorCount(getNullableLong(rs, "tool_error_count"));
    row.setToolLatencyP50Ms(getNullableDouble(rs, "tool_latency_p50_ms"));
    row.setToolLatencyP99Ms(getNullableDouble(rs, "tool_latency_p99_ms"));
    return row;
  }

  /**
   * getLong returns 0 for SQL NULL, so wasNull, checked right after the read, tells a stored 0
   * apart from NULL.
   */
  private Long getNullableLong(ResultSet resultSet, String columnName) throws SQLException {
    long value = resultSet.getLong(columnName);
    return resultSet.wasNull() ? null : value;
  }

  /**
   * Same NULL handling as getNullableLong, for double columns.
   */
  private Double getNullableDouble(ResultSet resultSet, String columnName) throws SQLException {
    double value = resultSet.getDouble(columnName);
    return resultSet.wasNull() ? null : value;
  }

  /**
   * Wraps with ERROR_ONLINE_GENERIC at SEVERE, passing the driver's message and the SQLException
   * as the cause.
   */
  private FeaturestoreException tracingException(String message, SQLException e) {
    return new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ERROR_ONLINE_GENERIC, Level.SEVERE, message,
        e.getMessage(), e);
  }

  /**
   * Every public setup, existence and query path except getDatabaseName checks this flag first.
   */
  private boolean isTracingEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.AGENT_DEPLOYMENT_OTEL_ENABLED);
  }

  /**
   * Skips creation when a group with this name and version already exists. A FeaturestoreException
   * is logged and rethrown unchanged. The listed checked exceptions are wrapped as
   * COULD_NOT_CREATE_ONLINE_FEATUREGROUP, and unchecked exceptions propagate as they are.
   */
  private void ensureTracingFeatureGroup(Featurestore featurestore, Project project, Users user,
      CachedFeaturegroupDTO featuregroupDTO) throws FeaturestoreException {
    if (featuregroupFacade.findByNameVersionAndFeaturestore(featuregroupDTO.getName(), featuregroupDTO.getVersion(),
        featurestore).isPresent()) {
      return;
    }
    try {
      featuregroupController.createFeaturegroup(featurestore, featuregroupDTO, project, user);
    } catch (FeaturestoreException e) {
      LOGGER.log(Level.SEVERE, "Failed to create tracing feature group " + featuregroupDTO.getName(), e);
      throw e;
    } catch (ServiceException | KafkaException | SchemaException | ProjectException | HopsSecurityException |
             UserException | JobException | GenericException | IOException | SQLException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.COULD_NOT_CREATE_ONLINE_FEATUREGROUP,
          Level.SEVERE, "Failed to create tracing feature group " + featuregroupDTO.getName(), e.getMessage(), e);
    }
  }

  /**
   * Maps a tracing group name to its physical table through getTblName. A missing group raises
   * FEATUREGROUP_NOT_FOUND at FINE level. In the query methods this runs before a connection is
   * opened.
   */
  private String getTracingTableName(Featurestore featurestore, String featuregroupName)
      throws FeaturestoreException {
    return featuregroupFacade.findByNameVersionAndFeaturestore(featuregroupName, TRACE_FG_VERSION, featurestore)
        .map(featuregroupController::getTblName)
        .orElseThrow(() ->
          new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATUREGROUP_NOT_FOUND, Level.FINE,
              "Tracing feature group not found: " + featuregroupName));
  }

  // ---- Feature group DTOs ----

  private CachedFeaturegroupDTO buildSpanFeaturegroup() {
    // Primary key is deployment_id, trace_id and span_id, with deployment_id also the partition
    // column. Ids and short labels get varchar(100) online, while message, metadata and template
    // payloads use text. No query here reads created_at.
    return buildFeaturegroup(
        OTEL_SPANS,
        "OpenTelemetry tracing spans for serving deployments",
        partitionFeature("deployment_id", "bigint", true, null, "Serving deployment identifier"),
        timestampFeature("created_at", "Row insertion timestamp reserved for future TTL support"),
        varcharFeature("trace_id", 100, true, "Unique trace identifier"),
        varcharFeature("span_id", 100, true, "Unique span identifier"),
        varcharFeature("parent_span_id", 100, "Parent span identifier, null for root spans"),
        varcharFeature("service_name", 100, "OTel resource service.name"),
        varcharFeature("scope_name", 100, "OTel instrumentation scope name"),
        varcharFeature("name", 100, "Span operation name"),
        varcharFeature("kind", 100, "Span kind (CLIENT, SERVER, INTERNAL, etc.)"),
        feature("start_time_ns", "bigint", "Span start time in nanoseconds since epoch"),
        feature("end_time_ns", "bigint", "Span end time in nanoseconds since epoch"),
        varcharFeature("status_code", 100, "OTel status code (STATUS_CODE_OK, STATUS_CODE_ERROR, etc.)"),
        varcharFeature("session_id", 100, "Conversation/session identifier (OpenInference session.id)"),
        varcharFeature("user_id", 100, "End-user identifier (OpenInference user.id)"),
        longStringFeature("status_message", "Human-readable status message"),
        longStringFeature("messages", "JSON array of chat messages [{role, content}, ...]"),
        longStringFeature("metadata", "JSON object of user-defined metadata"),
        longStringFeature("tags", "JSON array of user-defined tags"),
        longStringFeature("prompt_template", "LLM prompt template string"),
        varcharFeature("prompt_template_version", 100, "Prompt template version identifier"),
        longStringFeature("prompt_template_variables", "JSON object of prompt template variable bindings"));
  }

  private CachedFeaturegroupDTO buildSpanAttributesFeaturegroup() {
    // Primary key is deployment_id, trace_id, span_id and attr_key, so each key is meant to appear
    // once per span.
    return buildFeaturegroup(
        OTEL_SPAN_ATTRIBUTES,
        "OpenTelemetry span attributes as key-value pairs",
        partitionFeature("deployment_id", "bigint", true, null, "Serving deployment identifier"),
        timestampFeature("created_at", "Row insertion timestamp reserved for future TTL support"),
        varcharFeature("trace_id", 100, true, "Trace this attribute belongs to"),
        varcharFeature("span_id", 100, true, "Span this attribute belongs to"),
        varcharFeature("attr_key", 100, true, "Attribute key"),
        longStringFeature("attr_value", "Attribute value (stringified)"));
  }

  private CachedFeaturegroupDTO buildEventsFeaturegroup() {
    // event_id joins the primary key, so events within a span are told apart by that index.
    return buildFeaturegroup(
        OTEL_EVENTS,
        "OpenTelemetry span events (timestamped annotations)",
        partitionFeature("deployment_id", "bigint", true, null, "Serving deployment identifier"),
        timestampFeature("created_at", "Row insertion timestamp reserved for future TTL support"),
        varcharFeature("trace_id", 100, true, "Trace this event belongs to"),
        varcharFeature("span_id", 100, true, "Span this event belongs to"),
        feature("event_id", "bigint", true, null, "Sequential event index within the span"),
        feature("time_ns", "bigint", "Event timestamp in nanoseconds since epoch"),
        varcharFeature("name", 100, "Event name"));
  }

  private CachedFeaturegroupDTO buildEventAttributesFeaturegroup() {
    // Primary key spans deployment, trace, span, event id and attribute key, tying each attribute
    // to one event.
    return buildFeaturegroup(
        OTEL_EVENT_ATTRIBUTES,
        "OpenTelemetry event attributes as key-value pairs",
        partitionFeature("deployment_id", "bigint", true, null, "Serving deployment identifier"),
        timestampFeature("created_at", "Row insertion timestamp reserved for future TTL support"),
        varcharFeature("trace_id", 100, true, "Trace this attribute belongs to"),
        varcharFeature("span_id", 100, true, "Span this attribute belongs to"),
        feature("event_id", "bigint", true, null, "Event this attribute belongs to"),
        varcharFeature("attr_key", 100, true, "Attribute key"),
        longStringFeature("attr_value", "Attribute value (stringified)"));
  }

  private CachedFeaturegroupDTO buildTraceMetricsFeaturegroup() {
    // Primary key is deployment_id and window_start, the column the metric queries filter and sort
    // on. Metric groups have no created_at column.
    return buildFeaturegroup(
        OTEL_TRACE_METRICS,
        "Pre-aggregated trace metrics per deployment per time window",
        partitionFeature("deployment_id", "bigint", true, null, "Serving deployment identifier"),
        feature("window_start", "timestamp", true, null, "Start of the aggregation window (inclusive)"),
        feature("window_end", "timestamp", "End of the aggregation window (exclusive)"),
        feature("trace_count", "bigint", "Total number of root traces in the window"),
        feature("trace_error_count", "bigint", "Number of root traces with error status in the window"),
        feature("trace_latency_p50_ms", "double", "P50 end-to-end trace latency in milliseconds"),
        feature("trace_latency_p99_ms", "double", "P99 end-to-end trace latency in milliseconds"));
  }

  private CachedFeaturegroupDTO buildLlmMetricsFeaturegroup() {
    // model_name joins the primary key, so one row is kept per deployment, model and window.
    return buildFeaturegroup(
        OTEL_LLM_METRICS,
        "Pre-aggregated LLM call metrics per deployment, model and time window",
        partitionFeature("deployment_id", "bigint", true, null, "Serving deployment identifier"),
        varcharFeature("model_name", 100, true, "LLM model name (e.g. gpt-4o, claude-3-5-sonnet)"),
        feature("window_start", "timestamp", true, null, "Start of the aggregation window (inclusive)"),
        feature("window_end", "timestamp", "End of the aggregation window (exclusive)"),
        feature("llm_call_count", "bigint", "Total number of LLM spans in the window"),
        feature("llm_error_count", "bigint", "Number of LLM spans with error status in the window"),
        feature("llm_latency_p50_ms", "double", "P50 LLM call latency in milliseconds"),
        feature("llm_latency_p99_ms", "double", "P99 LLM call latency in milliseconds"),
        feature("total_input_tokens", "bigint", "Total input/prompt tokens consumed in the window"),
        feature("total_output_tokens", "bigint", "Total output/completion tokens produced in the window"));
  }

  private CachedFeaturegroupDTO buildToolMetricsFeaturegroup() {
    // tool_name joins the primary key, so one row is kept per deployment, tool and window.
    return buildFeaturegroup(
        OTEL_TOOL_METRICS,
        "Pre-aggregated tool call metrics per deployment, tool and time window",
        partitionFeature("deployment_id", "bigint", true, null, "Serving deployment identifier"),
        varcharFeature("tool_name", 100, true, "Tool name as reported by the span"),
        feature("window_start", "timestamp", true, null, "Start of the aggregation window (inclusive)"),
        feature("window_end", "timestamp", "End of the aggregation window (exclusive)"),
        feature("tool_call_count", "bigint", "Total number of tool spans in the window"),
        feature("tool_error_count", "bigint", "Number of tool spans with error status in the window"),
        feature("tool_latency_p50_ms", "double", "P50 tool call latency in milliseconds"),
        feature("tool_latency_p99_ms", "double", "P99 tool call latency in milliseconds"));
  }

  private CachedFeaturegroupDTO buildFeaturegroup(String name, String description,
      FeatureGroupFeatureDTO... features) {
    // Every tracing group is online-enabled, DELTA time travel, TTL disabled, stored in
    // TABLE_SPACE and created at TRACE_FG_VERSION.
    CachedFeaturegroupDTO dto = new CachedFeaturegroupDTO();
    dto.setName(name);
    dto.setVersion(TRACE_FG_VERSION);
    dto.setDescription(description);
    dto.setOnlineEnabled(true);
    dto.setTimeTravelFormat(TimeTravelFormat.DELTA);
    // Wrapped in a new ArrayList so the feature list is resizable, unlike the fixed-size view that
    // Arrays.asList returns.
    dto.setFeatures(new ArrayList<>(Arrays.asList(features)));
    dto.getOnlineConfig().setTableSpace(TABLE_SPACE);
    dto.setTtlEnabled(false);
    return dto;
  }

  private FeatureGroupFeatureDTO timestampFeature(String name, String description) {
    // A non-primary timestamp feature with no online type override.
    return feature(name, "timestamp", false, null, description);
  }

  private FeatureGroupFeatureDTO feature(String name, String type, String description) {
    // A non-primary feature with no online type override.
    return feature(name, type, false, null, description);
  }

  private FeatureGroupFeatureDTO feature(String name, String type, boolean primary, String onlineType,
      String description) {
    // A null onlineType leaves the online type unset; a non-null value overrides it for the online
    // table.
    FeatureGroupFeatureDTO feature = new FeatureGroupFeatureDTO();
    feature.setName(name);
    feature.setType(type);
    feature.setPrimary(primary);
    feature.setDescription(description);
    if (onlineType != null) {
      feature.setOnlineType(onlineType);
    }
    return feature;
  }

  private FeatureGroupFeatureDTO partitionFeature(String name, String type, boolean primary, String onlineType,
      String description) {
    // Builds a normal feature and then flags it as a partition column.
    FeatureGroupFeatureDTO feature = feature(name, type, primary, onlineType, description);
    feature.setPartition(true);
    return feature;
  }

  private FeatureGroupFeatureDTO varcharFeature(String name, int size, String description) {
    // Offline type "string" with a sized online type; size 100 gives "varchar(100)".
    return feature(name, "string", false, "varchar(" + size + ")", description);
  }

  private FeatureGroupFeatureDTO varcharFeature(String name, int size, boolean primary, String description) {
    // Same as the non-primary variant, but lets the caller mark the column as part of the primary
    // key.
    return feature(name, "string", primary, "varchar(" + size + ")", description);
  }

  private FeatureGroupFeatureDTO longStringFeature(String name, String description) {
    // Offline "string" stored as online "text", used for payloads that may be longer than a
    // varchar column allows.
    return feature(name, "string", false, "text", description);
  }
}
