/*
 * Parses a Hive type string recursively. render trims and lowercases it. renderOrThrow then strips
 * array, map and struct wrappers, splits their bodies at top-level commas and recurses into each
 * part. Leaves are matched as decimal, sized varchar/char, or a name in the two tables filled by
 * the static block. A lowercased copy and an original-case copy travel together, so matching
 * ignores case while struct field names keep theirs. Any failure at any depth is an
 * IllegalArgumentException, which render turns into null.
 */
package io.hops.hopsworks.common.featurestore.query.spine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders Hive column types as DuckDB or Spark types. An unmappable type renders to null, never to a guess;
 * a composite type with one unrenderable part renders to null as a whole.
 */
final class HiveTypeRenderer {

  /**
   * A struct field name must match this whole pattern; a name with a space or quote makes the
   * whole type unrenderable.
   */
  private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
  /**
   * Accepts decimal, decimal(p) or decimal(p, s); group 1 is the precision, group 2 the scale.
   */
  private static final Pattern DECIMAL = Pattern.compile("decimal(?:\\((\\d+)(?:,\\s*(\\d+))?\\))?");
  /**
   * The length is dropped: varchar(10) and char(3) render as the engine's plain string type.
   */
  private static final Pattern SIZED_STRING = Pattern.compile("(?:varchar|char)\\(\\d+\\)");

  /** Hive type -> DuckDB type. */
  private static final Map<String, String> DUCKDB = new HashMap<>();

  /** Hive type -> Spark type. */
  private static final Map<String, String> SPARK = new HashMap<>();

  static {
    // Keys are lowercase because lookups use the lowercased type.
    primitive("string", "VARCHAR", "STRING");
    primitive("boolean", "BOOLEAN", "BOOLEAN");
    primitive("tinyint", "TINYINT", "TINYINT");
    primitive("smallint", "SMALLINT", "SMALLINT");
    primitive("int", "INTEGER", "INT");
    primitive("integer", "INTEGER", "INT");
    primitive("bigint", "BIGINT", "BIGINT");
    primitive("float", "FLOAT", "FLOAT");
    primitive("double", "DOUBLE", "DOUBLE");
    primitive("timestamp", "TIMESTAMP", "TIMESTAMP");
    primitive("date", "DATE", "DATE");
    primitive("binary", "BLOB", "BINARY");
  }

  private static void primitive(String hive, String duckdb, String spark) {
    DUCKDB.put(hive, duckdb);
    SPARK.put(hive, spark);
  }

  private HiveTypeRenderer() {
  }

  /** The type as DuckDB reads it, or null when it cannot be rendered. */
  static String duckdb(String hiveType) {
    return render(hiveType, true);
  }

  /** The type as Spark reads it, or null when it cannot be rendered. */
  static String spark(String hiveType) {
    return render(hiveType, false);
  }

  private static String render(String hiveType, boolean duckdb) {
    if (hiveType == null) {
      return null;
    }
    try {
      // The lowercased copy drives matching; the trimmed original supplies struct field names and
      // error text.
      return renderOrThrow(hiveType.trim().toLowerCase(Locale.ROOT), hiveType.trim(), duckdb);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Throws IllegalArgumentException for any type, or any part of a composite type, that cannot be
   * rendered, rather than rendering it partially.
   */
  private static String renderOrThrow(String lower, String original, boolean duckdb) {
    // "array<" is six characters, so inner strips it and the final '>'. For example
    // array<map<string,int>> gives MAP(VARCHAR, INTEGER)[] for DuckDB and ARRAY<MAP<STRING, INT>>
    // for Spark.
    if (lower.startsWith("array<") && lower.endsWith(">")) {
      String element = renderOrThrow(inner(lower, 6), inner(original, 6), duckdb);
      return duckdb ? element + "[]" : "ARRAY<" + element + ">";
    }
    if (lower.startsWith("map<") && lower.endsWith(">")) {
      List<String> lowerParts = splitTopLevel(inner(lower, 4));
      List<String> originalParts = splitTopLevel(inner(original, 4));
      // map<> splits into zero parts, and map<a,b,c> into three; both are rejected.
      if (lowerParts.size() != 2) {
        throw new IllegalArgumentException("map needs two type arguments: " + original);
      }
      String key = renderOrThrow(lowerParts.get(0), originalParts.get(0), duckdb);
      String value = renderOrThrow(lowerParts.get(1), originalParts.get(1), duckdb);
      return duckdb ? "MAP(" + key + ", " + value + ")" : "MAP<" + key + ", " + value + ">";
    }
    if (lower.startsWith("struct<") && lower.endsWith(">")) {
      List<String> lowerFields = splitTopLevel(inner(lower, 7));
      List<String> originalFields = splitTopLevel(inner(original, 7));
      List<String> rendered = new ArrayList<>();
      for (int i = 0; i < lowerFields.size(); i++) {
        // The first colon splits a field, since colons in a nested struct type come after it. The
        // index found in the lowercased field is reused to cut the original one.
        int colon = lowerFields.get(i).indexOf(':');
        if (colon < 0) {
          throw new IllegalArgumentException("struct field without a type: " + original);
        }
        String name = originalFields.get(i).substring(0, colon).trim();
        if (!IDENTIFIER.matcher(name).matches()) {
          throw new IllegalArgumentException("struct field name is not an identifier: " + original);
        }
        String type = renderOrThrow(lowerFields.get(i).substring(colon + 1).trim(),
          originalFields.get(i).substring(colon + 1).trim(), duckdb);
        // struct<Id:int> gives STRUCT("Id" INTEGER) for DuckDB and STRUCT<`Id`: INT> for Spark.
        rendered.add(duckdb ? "\"" + name + "\" " + type : "`" + name + "`: " + type);
      }
      // struct<> has an empty body, which splits into no fields, so it lands here.
      if (rendered.isEmpty()) {
        throw new IllegalArgumentException("struct with no fields: " + original);
      }
      return duckdb ? "STRUCT(" + String.join(", ", rendered) + ")"
        : "STRUCT<" + String.join(", ", rendered) + ">";
    }
    // Both engines get the same DECIMAL text, with the digits copied as written: decimal(10, 2)
    // gives DECIMAL(10,2).
    Matcher decimal = DECIMAL.matcher(lower);
    if (decimal.matches()) {
      if (decimal.group(1) == null) {
        return "DECIMAL";
      }
      return decimal.group(2) == null
        ? "DECIMAL(" + decimal.group(1) + ")"
        : "DECIMAL(" + decimal.group(1) + "," + decimal.group(2) + ")";
    }
    if (SIZED_STRING.matcher(lower).matches()) {
      return duckdb ? "VARCHAR" : "STRING";
    }
    // A type found in neither table, such as uniontype<...>, throws here.
    String primitive = (duckdb ? DUCKDB : SPARK).get(lower);
    if (primitive == null) {
      throw new IllegalArgumentException("no rendering for type: " + original);
    }
    return primitive;
  }

  /** The body of a composite type, between its prefix and the closing bracket. */
  private static String inner(String type, int prefixLength) {
    return type.substring(prefixLength, type.length() - 1).trim();
  }

  /**
   * Counts angle brackets and parentheses, so commas inside map<...> or decimal(p,s) never split.
   * "string, decimal(10,2), map<int,string>" gives three parts. An empty body gives no parts, not
   * one empty part.
   */
  private static List<String> splitTopLevel(String s) {
    if (s.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> parts = new ArrayList<>();
    int depth = 0;
    int start = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '<' || c == '(') {
        depth++;
      } else if (c == '>' || c == ')') {
        depth--;
      } else if (c == ',' && depth == 0) {
        parts.add(s.substring(start, i).trim());
        start = i + 1;
      }
    }
    // The last segment has no comma after it, so it is added once the loop ends.
    parts.add(s.substring(start).trim());
    return parts;
  }
}
