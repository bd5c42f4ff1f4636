// Part of the stand-in for the Trino coordinator: the error of a failed query, in the shape of the
// "error" object of the Trino client protocol (QueryError with its failureInfo).
package io.hops.stubs.trino;

import org.h2.jdbc.JdbcException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * Why a query failed: a Trino error code, its name and type, the message and, when known, the
 * line and column of the statement it points at.
 */
final class QueryError {

  static final String USER_ERROR = "USER_ERROR";
  static final String INTERNAL_ERROR = "INTERNAL_ERROR";
  static final String INSUFFICIENT_RESOURCES = "INSUFFICIENT_RESOURCES";
  private static final String EXCEPTION_TYPE = "io.trino.spi.TrinoException";

  private final int code;
  private final String name;
  private final String type;
  private final String message;
  private final int line;
  private final int column;

  private QueryError(int code, String name, String type, String message, int line, int column) {
    this.code = code;
    this.name = name;
    this.type = type;
    this.message = message;
    this.line = line;
    this.column = column;
  }

  static QueryError user(int code, String name, String message) {
    return new QueryError(code, name, USER_ERROR, message, 0, 0);
  }

  static QueryError genericUser(String message) {
    return user(0, "GENERIC_USER_ERROR", message);
  }

  static QueryError syntax(String message) {
    return user(1, "SYNTAX_ERROR", message);
  }

  static QueryError abandoned(String message) {
    return user(2, "ABANDONED_QUERY", message);
  }

  static QueryError canceled() {
    return user(3, "USER_CANCELED", "Query was canceled");
  }

  static QueryError alreadyExists(String message) {
    return user(12, "ALREADY_EXISTS", message);
  }

  static QueryError catalogNotFound(String catalog) {
    return user(44, "CATALOG_NOT_FOUND", "Catalog '" + catalog + "' not found");
  }

  static QueryError schemaNotFound(String catalog, String schema) {
    return user(45, "SCHEMA_NOT_FOUND", "Schema '" + catalog + "." + schema + "' does not exist");
  }

  static QueryError tooManyRows(int limit) {
    return new QueryError(131072, "GENERIC_INSUFFICIENT_RESOURCES", INSUFFICIENT_RESOURCES,
      "Query exceeded the limit of " + limit + " result rows", 0, 0);
  }

  static QueryError internal(Throwable cause) {
    return new QueryError(65536, "GENERIC_INTERNAL_ERROR", INTERNAL_ERROR,
      cause.getClass().getSimpleName() + ": " + cause.getMessage(), 0, 0);
  }

  /**
   * The error of a statement the database refused, its code mapped to the Trino code of the same
   * meaning, and the position the database marks turned into a line and column of the statement.
   */
  static QueryError of(SQLException e, String sql) {
    String text = e instanceof JdbcException jdbc && jdbc.getOriginalMessage() != null
      ? jdbc.getOriginalMessage() : String.valueOf(e.getMessage());
    int[] position = position(text, sql);
    String message = position == null ? text : "line " + position[0] + ":" + position[1] + ": " + text;
    QueryError mapped = switch (e.getErrorCode()) {
      case 42000, 42001 -> syntax(message);
      case 42101 -> user(50, "TABLE_ALREADY_EXISTS", message);
      case 42102, 42103, 42104 -> user(46, "TABLE_NOT_FOUND", message);
      case 42121 -> user(51, "COLUMN_ALREADY_EXISTS", message);
      case 42122 -> user(47, "COLUMN_NOT_FOUND", message);
      case 90078 -> user(49, "SCHEMA_ALREADY_EXISTS", message);
      case 90079 -> user(45, "SCHEMA_NOT_FOUND", message);
      case 90022 -> user(6, "FUNCTION_NOT_FOUND", message);
      case 22012 -> user(8, "DIVISION_BY_ZERO", message);
      case 22003 -> user(19, "NUMERIC_VALUE_OUT_OF_RANGE", message);
      case 23502, 23503, 23505, 23506, 23507, 23513, 23514 -> user(16, "CONSTRAINT_VIOLATION", message);
      case 57014 -> canceled();
      case 90040, 90096 -> user(4, "PERMISSION_DENIED", "Access Denied: " + message);
      default -> genericUser(message);
    };
    return position == null ? mapped
      : new QueryError(mapped.code, mapped.name, mapped.type, mapped.message, position[0], position[1]);
  }

  /** Where the database's "[*]" marker stands in the statement it quotes, as {line, column}. */
  private static int[] position(String text, String sql) {
    int marker = text.indexOf("[*]");
    int quote = text.indexOf('"');
    if (marker < 0 || quote < 0 || quote > marker || sql == null) {
      return null;
    }
    String quoted = text.substring(quote + 1, marker);
    int offset = sql.indexOf(quoted);
    if (offset < 0) {
      return null;
    }
    String before = sql.substring(0, offset + quoted.length());
    int line = 1;
    int lineStart = 0;
    for (int i = 0; i < before.length(); i++) {
      if (before.charAt(i) == '\n') {
        line++;
        lineStart = i + 1;
      }
    }
    return new int[]{line, before.length() - lineStart + 1};
  }

  int getCode() {
    return code;
  }

  String getName() {
    return name;
  }

  String getType() {
    return type;
  }

  String getMessage() {
    return message;
  }

  /** {@code {"code", "name", "type"}}, the error code of the UI's query infos. */
  JSONObject errorCode() {
    return new JSONObject().put("code", code).put("name", name).put("type", type);
  }

  /** The protocol's error object. */
  JSONObject toJson() {
    // The stack is always empty and the type always TrinoException in this stub, whereas Trino
    // sends the failure's stack frames and names the exception class actually thrown.
    JSONObject failure = new JSONObject()
      .put("type", EXCEPTION_TYPE)
      .put("message", message)
      .put("suppressed", new JSONArray())
      .put("stack", new JSONArray())
      .put("errorInfo", errorCode());
    JSONObject error = new JSONObject()
      .put("message", message)
      .put("errorCode", code)
      .put("errorName", name)
      .put("errorType", type)
      .put("failureInfo", failure);
    if (line > 0) {
      JSONObject location = new JSONObject().put("lineNumber", line).put("columnNumber", column);
      error.put("errorLocation", location);
      failure.put("errorLocation", location);
    }
    return error;
  }
}
