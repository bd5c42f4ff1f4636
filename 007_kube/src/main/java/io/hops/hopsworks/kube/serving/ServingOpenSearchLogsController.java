/*
 * Fetches one serving's log entries from the project's serving indices in OpenSearch and returns
 * them as ServingLogs, oldest first. getLogs always filters by serving id, then optionally by
 * component, container name and a timestamp range. It asks for the newest N entries and walks the
 * hits backwards. clampTail picks N, and stringField turns source values into strings. A failed
 * search is logged and rethrown as a ServingException.
 */
package io.hops.hopsworks.kube.serving;

import io.hops.hopsworks.common.opensearch.OpenSearchClientController;
import io.hops.hopsworks.common.serving.ServingLogs;
import io.hops.hopsworks.exceptions.OpenSearchException;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortOrder;

/**
 * Reads serving pod logs from OpenSearch (the {@code <project>_serving-*} index).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ServingOpenSearchLogsController {

  private static final Logger LOG = Logger.getLogger(ServingOpenSearchLogsController.class.getName());

  /**
   * Upper bound on entries returned per call, whatever the caller requests.
   */
  private static final int MAX_TAIL = 1000;

  @EJB
  private OpenSearchClientController openSearchClientController;

  public List<ServingLogs> getLogs(Project project, Serving serving, String component,
      Integer tailingLines, String since, String until, String pod) throws ServingException {

    // A null or non-positive request gives 100, and a request of 5000 is cut to 1000.
    int size = clampTail(tailingLines);
    // OpenSearch index names must be lowercase, so a project named "MyProj" searches
    // "myproj_serving-*".
    String indexPattern = project.getName().toLowerCase(Locale.ROOT) + "_serving-*";

    // Filter clauses only include or exclude hits and add no score; order comes from the timestamp
    // sort below.
    BoolQueryBuilder query = QueryBuilders.boolQuery()
        .filter(QueryBuilders.termQuery("serving_id", serving.getId()));

    if (component != null && !component.isEmpty()) {
      query.filter(QueryBuilders.termQuery("serving_component", component));
    }
    if (pod != null && !pod.isEmpty()) {
      query.filter(QueryBuilders.termQuery("container_name", pod));
    }
    // The range is added when either bound is non-null, and a bound given as an empty string is
    // left open.
    if (since != null || until != null) {
      RangeQueryBuilder range = QueryBuilders.rangeQuery("@timestamp");
      if (since != null && !since.isEmpty()) {
        range.gte(since);
      }
      if (until != null && !until.isEmpty()) {
        range.lte(until);
      }
      query.filter(range);
    }

    // Sorting newest-first with size N keeps the latest N entries, not the earliest.
    SearchSourceBuilder source = new SearchSourceBuilder()
        .query(query)
        .size(size)
        .sort("@timestamp", SortOrder.DESC);
    SearchRequest request = new SearchRequest(new String[] { indexPattern }).source(source);

    SearchResponse response;
    try {
      response = openSearchClientController.baseSearch(request);
    } catch (OpenSearchException e) {
      // The cause is kept only in the server log; the ServingException carries just its message
      // text.
      LOG.log(Level.WARNING, "OpenSearch serving-logs query failed for serving id="
          + serving.getId() + " in project " + project.getName(), e);
      throw new ServingException(RESTCodes.ServingErrorCode.SERVER_LOGS_NOT_AVAILABLE, Level.FINE,
          "OpenSearch serving logs unavailable: " + e.getMessage());
    }

    List<ServingLogs> logs = new ArrayList<>();
    // Results arrive newest-first; reverse to return chronological (oldest→newest) order.
    SearchHit[] hits = response.getHits().getHits();
    for (int i = hits.length - 1; i >= 0; i--) {
      SearchHit hit = hits[i];
      Map<String, Object> fields = hit.getSourceAsMap();
      // Hits without a source or without a log_message are skipped, so the list can hold fewer
      // than N entries.
      if (fields == null) {
        continue;
      }
      String containerName = stringField(fields, "container_name");
      String message = stringField(fields, "log_message");
      if (message == null) {
        continue;
      }
      String stream = stringField(fields, "stream");
      if (stream != null && !stream.isEmpty()) {
        // For example, stream "stderr" and message "boom" give "[stderr] boom".
        message = "[" + stream + "] " + message;
      }
      String timestamp = stringField(fields, "@timestamp");
      // The timestamp stays in the source's text form, and the hit's document id is passed along.
      logs.add(new ServingLogs(containerName, message, timestamp, hit.getId()));
    }

    return logs;
  }

  private static int clampTail(Integer tailingLines) {
    if (tailingLines == null || tailingLines <= 0) {
      return 100;
    }
    return Math.min(tailingLines.intValue(), MAX_TAIL);
  }

  private static String stringField(Map<String, Object> fields, String name) {
    Object value = fields.get(name);
    // Missing keys and stored nulls both give null; numbers and other non-strings go through
    // toString.
    return value == null ? null : value.toString();
  }
}
