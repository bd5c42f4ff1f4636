// Part of the stand-in for the Trino coordinator: what a statement produced, before it is paged out
// to the client in the Trino client protocol.
package io.hops.stubs.trino;

import org.json.JSONArray;

import java.util.List;

/**
 * The columns and rows of a statement, or the kind and count of its update, and the session
 * catalog and schema a {@code USE} sets.
 */
final class StatementResult {

  private final JSONArray columns;
  private final List<JSONArray> rows;
  private final String updateType;
  private final Long updateCount;
  private final String setCatalog;
  private final String setSchema;

  StatementResult(JSONArray columns, List<JSONArray> rows, String updateType, Long updateCount, String setCatalog,
    String setSchema) {
    this.columns = columns;
    this.rows = List.copyOf(rows);
    this.updateType = updateType;
    this.updateCount = updateCount;
    this.setCatalog = setCatalog;
    this.setSchema = setSchema;
  }

  /** The rows of a query. */
  static StatementResult rows(JSONArray columns, List<JSONArray> rows) {
    return new StatementResult(columns, rows, null, null, null, null);
  }

  JSONArray getColumns() {
    return columns;
  }

  List<JSONArray> getRows() {
    return rows;
  }

  String getUpdateType() {
    return updateType;
  }

  Long getUpdateCount() {
    return updateCount;
  }

  String getSetCatalog() {
    return setCatalog;
  }

  String getSetSchema() {
    return setSchema;
  }
}
