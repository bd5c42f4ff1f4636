// Part of the stand-in for the Trino coordinator: how the result of a statement run on the
// embedded database is written in the Trino client protocol, its column types (name, type and
// typeSignature) and its values as the protocol encodes them.
package io.hops.stubs.trino;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

/**
 * Trino types of the database's columns: booleans, integers, real, double, decimal(p, s),
 * char(n), varchar(n), varbinary, date, time(p), timestamp(p) [with time zone], array(T), json
 * and uuid; anything else is a varchar of its text. Values are encoded as the protocol does:
 * numbers as JSON numbers (NaN and infinities as strings), decimals as strings, temporal values
 * as their SQL text, varbinary as base64.
 */
final class TrinoTypes {

  private static final int MAX_DECIMAL_PRECISION = 38;
  /** The length the database gives a VARCHAR declared without one. */
  private static final long UNBOUNDED_LENGTH = 1_000_000_000L;
  private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);

  private TrinoTypes() {
  }

  /** A column of the protocol: {@code {"name", "type", "typeSignature"}}. */
  static JSONObject column(String name, String type) {
    return new JSONObject().put("name", name).put("type", type).put("typeSignature", signature(type));
  }

  /** The columns of a result set. */
  static JSONArray columns(ResultSetMetaData metaData) throws SQLException {
    JSONArray columns = new JSONArray();
    for (int i = 1; i <= metaData.getColumnCount(); i++) {
      columns.put(column(metaData.getColumnLabel(i), type(metaData, i)));
    }
    return columns;
  }

  /** The Trino type of a column of a result set. */
  static String type(ResultSetMetaData metaData, int i) throws SQLException {
    String typeName = metaData.getColumnTypeName(i).toUpperCase(Locale.ROOT);
    long precision = metaData.getPrecision(i);
    int scale = metaData.getScale(i);
    switch (metaData.getColumnType(i)) {
      case Types.ARRAY:
        return "array(" + typeOfName(typeName.endsWith(" ARRAY")
          ? typeName.substring(0, typeName.length() - " ARRAY".length()) : "CHARACTER VARYING") + ")";
      case Types.NUMERIC:
      case Types.DECIMAL:
        if (typeName.startsWith("DECFLOAT")) {
          return "double";
        }
        return decimal(precision, scale);
      case Types.CHAR:
      case Types.NCHAR:
        return precision > 0 && precision < UNBOUNDED_LENGTH ? "char(" + precision + ")" : "char(1)";
      case Types.VARCHAR:
      case Types.NVARCHAR:
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
        return precision > 0 && precision < UNBOUNDED_LENGTH ? "varchar(" + precision + ")" : "varchar";
      case Types.TIME:
        return "time(" + Math.min(scale, 12) + ")";
      case Types.TIME_WITH_TIMEZONE:
        return "time(" + Math.min(scale, 12) + ") with time zone";
      case Types.TIMESTAMP:
        return "timestamp(" + Math.min(scale, 12) + ")";
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return "timestamp(" + Math.min(scale, 12) + ") with time zone";
      default:
        return typeOfName(typeName);
    }
  }

  private static String decimal(long precision, int scale) {
    long p = precision <= 0 || precision > MAX_DECIMAL_PRECISION ? MAX_DECIMAL_PRECISION : precision;
    long s = Math.max(0, Math.min(scale, p));
    return "decimal(" + p + "," + s + ")";
  }

  /** The Trino type of a database type name without precision, as the elements of an array have. */
  private static String typeOfName(String typeName) {
    String name = typeName.replaceAll("\\(.*\\)", "").trim();
    return switch (name) {
      case "BOOLEAN" -> "boolean";
      case "TINYINT" -> "tinyint";
      case "SMALLINT" -> "smallint";
      case "INTEGER", "INT" -> "integer";
      case "BIGINT" -> "bigint";
      case "REAL" -> "real";
      case "DOUBLE PRECISION", "DOUBLE", "FLOAT", "DECFLOAT" -> "double";
      case "NUMERIC", "DECIMAL" -> decimal(MAX_DECIMAL_PRECISION, 0);
      case "DATE" -> "date";
      case "TIME" -> "time(3)";
      case "TIMESTAMP" -> "timestamp(3)";
      case "TIMESTAMP WITH TIME ZONE" -> "timestamp(3) with time zone";
      case "BINARY", "BINARY VARYING", "BINARY LARGE OBJECT", "VARBINARY", "BLOB" -> "varbinary";
      case "JSON" -> "json";
      case "UUID" -> "uuid";
      default -> "varchar";
    };
  }

  /**
   * The protocol's type signature of a type: its raw type and arguments, {@code LONG} for lengths,
   * precisions and scales and {@code TYPE} for element types.
   */
  static JSONObject signature(String type) {
    String raw = type;
    String suffix = "";
    if (type.endsWith(" with time zone")) {
      raw = type.substring(0, type.length() - " with time zone".length());
      suffix = " with time zone";
    }
    JSONArray arguments = new JSONArray();
    int open = raw.indexOf('(');
    if (open > 0 && raw.endsWith(")")) {
      String inside = raw.substring(open + 1, raw.length() - 1);
      raw = raw.substring(0, open);
      if ("array".equals(raw)) {
        arguments.put(new JSONObject().put("kind", "TYPE").put("value", signature(inside)));
      } else {
        for (String argument : inside.split(",")) {
          arguments.put(new JSONObject().put("kind", "LONG").put("value", Long.parseLong(argument.trim())));
        }
      }
    }
    // A type written without parentheses gets no arguments here, so "varchar" has an empty list.
    // Trino instead gives an unbounded varchar the length argument 2147483647 in its type
    // signature, while its type name stays "varchar".
    return new JSONObject().put("rawType", raw + suffix).put("arguments", arguments);
  }

  /** The value of a column of the current row, encoded for its Trino type. */
  static Object value(ResultSet rs, int i, String type) throws SQLException {
    Object value;
    if (type.startsWith("array(")) {
      Array array = rs.getArray(i);
      value = array == null ? null : encode(array.getArray());
    } else if (type.equals("boolean")) {
      value = rs.getBoolean(i);
    } else if (type.equals("tinyint") || type.equals("smallint") || type.equals("integer")) {
      value = rs.getInt(i);
    } else if (type.equals("bigint")) {
      value = rs.getLong(i);
    } else if (type.equals("real")) {
      value = floating(rs.getFloat(i));
    } else if (type.equals("double")) {
      value = floating(rs.getDouble(i));
    } else if (type.startsWith("decimal")) {
      BigDecimal decimal = rs.getBigDecimal(i);
      value = decimal == null ? null : decimal.toPlainString();
    } else if (type.equals("date")) {
      LocalDate date = rs.getObject(i, LocalDate.class);
      value = date == null ? null : date.toString();
    } else if (type.startsWith("timestamp") && type.endsWith("with time zone")) {
      OffsetDateTime time = rs.getObject(i, OffsetDateTime.class);
      value = time == null ? null
        : dateTime(time.toLocalDateTime(), precision(type)) + " " + offset(time.getOffset().getId());
    } else if (type.startsWith("timestamp")) {
      LocalDateTime time = rs.getObject(i, LocalDateTime.class);
      value = time == null ? null : dateTime(time, precision(type));
    } else if (type.startsWith("time") && type.endsWith("with time zone")) {
      OffsetTime time = rs.getObject(i, OffsetTime.class);
      String zone = time == null ? null : time.getOffset().getId();
      value = time == null ? null : time(time.toLocalTime(), precision(type)) + ("Z".equals(zone) ? "+00:00" : zone);
    } else if (type.startsWith("time")) {
      LocalTime time = rs.getObject(i, LocalTime.class);
      value = time == null ? null : time(time, precision(type));
    } else if (type.equals("varbinary")) {
      byte[] bytes = rs.getBytes(i);
      value = bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    } else {
      value = rs.getString(i);
    }
    return rs.wasNull() || value == null ? JSONObject.NULL : value;
  }

  /** An element of an array, encoded by its Java type. */
  private static Object encode(Object value) throws SQLException {
    if (value == null) {
      return JSONObject.NULL;
    }
    if (value instanceof Object[] elements) {
      JSONArray array = new JSONArray();
      for (Object element : elements) {
        array.put(encode(element));
      }
      return array;
    }
    if (value instanceof BigDecimal decimal) {
      return decimal.toPlainString();
    }
    if (value instanceof Double d) {
      return floating(d);
    }
    if (value instanceof Float f) {
      return floating(f);
    }
    if (value instanceof Number || value instanceof Boolean || value instanceof String) {
      return value;
    }
    if (value instanceof LocalDateTime time) {
      return dateTime(time, 3);
    }
    if (value instanceof LocalTime time) {
      return time(time, 3);
    }
    if (value instanceof byte[] bytes) {
      return Base64.getEncoder().encodeToString(bytes);
    }
    if (value instanceof Clob clob) {
      return clob.getSubString(1, (int) clob.length());
    }
    if (value instanceof Blob blob) {
      return Base64.getEncoder().encodeToString(blob.getBytes(1, (int) blob.length()));
    }
    return value.toString();
  }

  private static Object floating(double value) {
    if (Double.isNaN(value)) {
      return "NaN";
    }
    if (Double.isInfinite(value)) {
      return value > 0 ? "Infinity" : "-Infinity";
    }
    return value;
  }

  private static int precision(String type) {
    int open = type.indexOf('(');
    int close = type.indexOf(')');
    return open > 0 && close > open ? Integer.parseInt(type.substring(open + 1, close)) : 3;
  }

  private static String dateTime(LocalDateTime time, int precision) {
    return DATE_TIME.format(time) + fraction(time.getNano(), precision);
  }

  private static String time(LocalTime time, int precision) {
    return TIME.format(time) + fraction(time.getNano(), precision);
  }

  private static String fraction(int nanos, int precision) {
    if (precision <= 0) {
      return "";
    }
    String digits = String.format(Locale.ROOT, "%09d", nanos) + "000";
    return "." + digits.substring(0, Math.min(precision, 12));
  }

  private static String offset(String id) {
    return "Z".equals(id) ? "UTC" : id;
  }
}
