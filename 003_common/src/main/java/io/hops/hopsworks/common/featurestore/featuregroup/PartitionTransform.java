package io.hops.hopsworks.common.featurestore.featuregroup;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single element of {@code partitioned_by}: a partition transform — identity, temporal
 * ({@code year/month/week/day/hour}), {@code bucket(N, col)}, {@code truncate(N, col)}, or
 * {@code void(col)}. An element may carry an explicit partition field-name alias via an
 * {@code as <field_name>} suffix, e.g. {@code "day(event_time) as ds"}; without an alias the
 * field name is derived from the expression.
 *
 * <p>Partition field naming:
 * <ul>
 *   <li>identity: {@code <col>}</li>
 *   <li>temporal: {@code <col>_<grain>} ({@code day(event_time)} -&gt; {@code event_time_day})</li>
 *   <li>{@code bucket(N, col)}: {@code <col>_bucket}</li>
 *   <li>{@code truncate(N, col)}: {@code <col>_trunc}</li>
 *   <li>{@code void(col)}: {@code <col>_null}</li>
 * </ul>
 * An explicit {@code as <alias>} overrides the derived field name.
 *
 * <p>bucket/truncate take the integer parameter first.
 */
public final class PartitionTransform {

  /** The recognized partition transform functions. */
  public enum Type {
    IDENTITY, BUCKET, TRUNCATE, YEAR, MONTH, WEEK, DAY, HOUR, VOID;

    /** True for the time-based transforms ({@code YEAR/MONTH/WEEK/DAY/HOUR}). */
    public boolean isTemporal() {
      return this == YEAR || this == MONTH || this == WEEK || this == DAY || this == HOUR;
    }

    /** True for transforms with a leading integer parameter: {@code bucket} and {@code truncate}. */
    public boolean isParameterized() {
      return this == BUCKET || this == TRUNCATE;
    }
  }

  // <fn>(<args>) -- whole string must match
  private static final Pattern EXPR_PATTERN = Pattern.compile("^\\s*(\\w+)\\s*\\(\\s*([^()]*?)\\s*\\)\\s*$");
  private static final Pattern NAME_PATTERN = Pattern.compile("^\\w+$");
  // "<expr> as <alias>" with the alias as a single word at the end
  private static final Pattern ALIAS_PATTERN = Pattern.compile("^(?<expr>.*?)\\s+[aA][sS]\\s+(?<alias>\\w+)\\s*$");

  private final Type type;
  private final String source;   // canonical (lower-case) source column
  private final Integer param;   // set only for bucket/truncate
  private final String alias;    // explicit partition field-name override; null -> derived

  private PartitionTransform(Type type, String source, Integer param, String alias) {
    this.type = type;
    this.source = source;
    this.param = param;
    this.alias = alias;
  }

  public Type getType() {
    return type;
  }

  public String getSource() {
    return source;
  }

  public Integer getParam() {
    return param;
  }

  /** Explicit partition field-name override from an {@code as} suffix, if any. */
  public String getAlias() {
    return alias;
  }

  /** Partition field name materialized for this element: the explicit alias when present, else
   *  {@code <col>} for identity, or {@code <col>_<grain>} / {@code <col>_bucket} /
   *  {@code <col>_trunc} / {@code <col>_null}. */
  public String getFieldName() {
    if (alias != null) {
      return alias;
    }
    switch (type) {
      case IDENTITY:
        return source;
      case TRUNCATE:
        return source + "_trunc";
      case VOID:
        return source + "_null";
      default:
        // Temporal types yield col_year..col_hour and BUCKET yields col_bucket; TRUNCATE and VOID
        // are listed above because their suffixes differ from the enum name.
        return source + "_" + type.name().toLowerCase(Locale.ROOT);
    }
  }

  /** Canonical expression form: {@code day(event_time)}, {@code bucket(8,user_id)},
   *  {@code region} (identity on a plain column), with an optional {@code as <alias>} suffix. */
  @Override
  public String toString() {
    String base;
    if (param != null) {
      base = type.name().toLowerCase(Locale.ROOT) + "(" + param + "," + source + ")";
    } else if (type == Type.IDENTITY) {
      // a bare grain name would be rejected on re-parse, so spell out identity(...)
      base = isGrainName(source) ? "identity(" + source + ")" : source;
    } else {
      base = type.name().toLowerCase(Locale.ROOT) + "(" + source + ")";
    }
    return alias == null ? base : base + " as " + alias;
  }

  private static boolean isGrainName(String name) {
    try {
      return Type.valueOf(name.toUpperCase(Locale.ROOT)).isTemporal();
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /** Transform identity is type + canonical source + parameter; the alias is not part of it. */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PartitionTransform)) {
      return false;
    }
    PartitionTransform other = (PartitionTransform) o;
    return type == other.type && source.equals(other.source) && Objects.equals(param, other.param);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, source, param);
  }

  /**
   * Parse one {@code partitioned_by} element. Accepts the {@code <fn>(<col>)} /
   * {@code <fn>(<N>, <col>)} function forms (any case) and a bare column name (shorthand for
   * {@code identity}). A trailing {@code as <alias>} sets the partition field name. Optional
   * whitespace is allowed around tokens. Column names are returned lower-cased.
   *
   * @throws IllegalArgumentException on any malformed, unknown, or out-of-range element
   */
  public static PartitionTransform parse(String expr) {
    if (expr == null || expr.trim().isEmpty()) {
      throw new IllegalArgumentException("partitioned_by elements must be non-empty strings.");
    }
    String stripped = expr.trim();

    String alias = null;
    Matcher aliasMatcher = ALIAS_PATTERN.matcher(stripped);
    // The alias is stripped before the expression is parsed, and keeps its original case while the
    // source is lower-cased.
    if (aliasMatcher.matches()) {
      stripped = aliasMatcher.group("expr").trim();
      alias = aliasMatcher.group("alias");
    }

    Matcher matcher = EXPR_PATTERN.matcher(stripped);
    if (!matcher.matches()) {
      // Falls back to a bare word only when the function form did not match; anything else, e.g.
      // "a b", is rejected.
      if (NAME_PATTERN.matcher(stripped).matches()) {
        // bare column shorthand for identity
        rejectBareGrain(stripped);
        return new PartitionTransform(Type.IDENTITY, stripped.toLowerCase(Locale.ROOT), null, alias);
      }
      throw new IllegalArgumentException(
          "Cannot parse partitioned_by element '" + expr
          + "'. Expected a column name or a transform expression such as "
          + "'bucket(16, col)', 'truncate(4, col)', 'day(col)', or 'identity(col)', "
          + "optionally followed by 'as <field_name>'.");
    }

    Type type;
    try {
      type = Type.valueOf(matcher.group(1).toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(
          "Unknown partition transform '" + matcher.group(1) + "' in '" + expr + "'.");
    }

    // Limit -1 keeps empty trailing pieces, so "bucket(8,)" has two args and fails on the empty
    // column name.
    String[] args = matcher.group(2).split(",", -1);
    for (int i = 0; i < args.length; i++) {
      args[i] = args[i].trim();
    }

    String source;
    Integer param = null;
    if (type.isParameterized()) {
      if (args.length != 2) {
        throw new IllegalArgumentException(
          type.name().toLowerCase(Locale.ROOT) + " takes two arguments in '" + expr + "': "
          + "'" + type.name().toLowerCase(Locale.ROOT) + "(N, col)' with a positive integer N.");
      }
      try {
        // Overflowing or non-numeric values become 0 so they share the positive-integer error;
        // e.g. "bucket(0,c)" and "bucket(x,c)" both fail here.
        param = Integer.parseInt(args[0]);
      } catch (NumberFormatException e) {
        // a non-numeric parameter is reported as out of range below
        param = 0;
      }
      if (param < 1) {
        throw new IllegalArgumentException(
          type.name().toLowerCase(Locale.ROOT) + " parameter must be a positive integer in '" + expr + "'.");
      }
      source = args[1];
    } else {
      if (args.length != 1) {
        throw new IllegalArgumentException(
          type.name().toLowerCase(Locale.ROOT) + " takes one column argument in '" + expr + "'.");
      }
      source = args[0];
    }

    if (!NAME_PATTERN.matcher(source).matches()) {
      throw new IllegalArgumentException(
          "Invalid column name '" + source + "' in partitioned_by element '" + expr + "'.");
    }

    // Lower-casing makes "DAY(Ts)" and "day(ts)" equal, so both produce the field name ts_day.
    return new PartitionTransform(type, source.toLowerCase(Locale.ROOT), param, alias);
  }

  /** A bare grain-looking token is the removed grain form — fail with the migration hint. */
  private static void rejectBareGrain(String name) {
    Type type;
    try {
      type = Type.valueOf(name.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      return; // not grain vocabulary: a normal column shorthand
    }
    // Only temporal names are rejected; a bare "bucket" or "void" is still accepted as an identity
    // column.
    if (type.isTemporal()) {
      throw new IllegalArgumentException(
          "partitioned_by element '" + name + "' looks like the removed grain form. Write it as a "
          + "transform on your event_time column instead, e.g. '" + name.toLowerCase(Locale.ROOT)
          + "(event_time_col)'.");
    }
  }

  /**
   * Parse a full {@code partitioned_by} element list, rejecting duplicate transforms and
   * colliding partition field names. Returns elements in declaration order.
   */
  public static List<PartitionTransform> parseList(List<String> partitionedBy) {
    // Throws NullPointerException on a null list; an empty list returns an empty result.
    List<PartitionTransform> transforms = new ArrayList<>(partitionedBy.size());
    Set<PartitionTransform> seen = new HashSet<>();
    Set<String> fieldNames = new HashSet<>();
    for (String expr : partitionedBy) {
      PartitionTransform transform = parse(expr);
      // The duplicate check comes first, so an exact repeat reports as a duplicate transform
      // rather than a field-name clash.
      if (!seen.add(transform)) {
        throw new IllegalArgumentException("partitioned_by contains duplicate transform '" + transform + "'.");
      }
      // Catches distinct transforms with the same name, e.g. "region" alongside "day(ts) as
      // region".
      if (!fieldNames.add(transform.getFieldName())) {
        throw new IllegalArgumentException(
            "partitioned_by element '" + transform + "' produces the partition field name '"
            + transform.getFieldName() + "', which another element already uses. "
            + "Rename the alias (e.g. 'as <other_name>').");
      }
      transforms.add(transform);
    }
    return transforms;
  }

  /** Serialize the raw element strings to a JSON array; null for a null or empty list. */
  public static String toJson(List<String> values) {
    // Null and empty both serialize to null, so fromJson never sees "[]" from this method.
    if (values == null || values.isEmpty()) return null;
    JsonArrayBuilder arr = Json.createArrayBuilder();
    for (String v : values) arr.add(v);
    return arr.build().toString();
  }

  /** Inverse of {@link #toJson}. Returns null on null/empty input or malformed JSON. */
  public static List<String> fromJson(String json) {
    if (json == null || json.isEmpty()) return null;
    try (JsonReader reader = Json.createReader(new StringReader(json))) {
      JsonArray arr = reader.readArray();
      List<String> out = new ArrayList<>(arr.size());
      // A non-string element raises ClassCastException, and the whole list comes back as null.
      for (int i = 0; i < arr.size(); i++) out.add(arr.getString(i));
      return out;
    } catch (JsonException | ClassCastException e) {
      return null;
    }
  }
}
