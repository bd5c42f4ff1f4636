package io.hops.hopsworks.common.featurestore.query.filter;

import io.hops.hopsworks.common.featurestore.query.Feature;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.SqlCondition;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.SqlFilterLogic;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * Renders filters as Calcite SQL and writes points in time as filter values of an event time feature.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FilterController {

  private static final SqlParserPos POS = SqlParserPos.ZERO;
  /**
   * tinyint and smallint are absent because their range is far below current epoch milliseconds.
   */
  private static final Set<String> EPOCH_TYPES = new HashSet<>(Arrays.asList("bigint", "int", "integer"));
  /**
   * decimal is matched by prefix in literal, because it carries precision and scale, e.g.
   * decimal(10,2).
   */
  private static final Set<String> NUMERIC_TYPES = new HashSet<>(Arrays.asList("tinyint", "smallint", "int",
      "integer", "bigint", "float", "double"));

  /**
   * The point in time as a value of the event time feature, in UTC: epoch milliseconds for an epoch
   * typed feature, the day for a date, and "yyyy-MM-dd HH:mm:ss.SSS" for any other type.
   */
  public String convertToEventTimeFeatureValue(Feature feature, Date date) {
    // Trimmed and lowercased so that " BIGINT " matches. A null type gets the timestamp format.
    String type = feature.getType() == null ? "" : feature.getType().trim().toLowerCase(Locale.ROOT);
    if (EPOCH_TYPES.contains(type)) {
      // Example: 1970-01-01T00:00:01Z gives "1000".
      return Long.toString(date.getTime());
    }
    // The formatter is built per call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat("date".equals(type) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss.SSS");
    // Without this, the JVM's default zone would shift the text. In UTC, epoch 0 is "1970-01-01
    // 00:00:00.000".
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  /**
   * The filter tree as a condition on the features' columns, alias.name, or alias.prefixname when
   * the prefixed names are asked for.
   */
  public SqlNode generateFilterLogicNode(FilterLogic logic, boolean withPrefix) {
    // Each side is either a filter or a subtree, and the filter is used when both are set.
    SqlNode left = logic.getLeftFilter() != null ? filterNode(logic.getLeftFilter(), withPrefix)
        : generateFilterLogicNode(logic.getLeftLogic(), withPrefix);
    // A SINGLE node renders only its left side, so its right side may be null.
    if (logic.getType() == SqlFilterLogic.SINGLE) {
      return left;
    }
    SqlNode right = logic.getRightFilter() != null ? filterNode(logic.getRightFilter(), withPrefix)
        : generateFilterLogicNode(logic.getRightLogic(), withPrefix);
    return SqlStdOperatorTable.AND.createCall(POS, left, right);
  }

  private SqlNode filterNode(Filter filter, boolean withPrefix) {
    // Only the first feature is read, because a Filter compares exactly one.
    Feature feature = filter.getFeatures().get(0);
    // Without the prefix this gives the same alias.name column as
    // ConstructorController.getSqlIdentifier.
    SqlIdentifier column = new SqlIdentifier(Arrays.asList("`" + feature.getFgAlias() + "`",
        "`" + feature.getAliasFeatureName(withPrefix) + "`"), POS);
    return operator(filter.getCondition()).createCall(POS, column, literal(feature.getType(), filter.getValue()));
  }

  public static SqlBinaryOperator operator(SqlCondition condition) {
    // Any other condition throws, so a filter or join using it fails when rendered.
    switch (condition) {
      case EQUALS:
        return SqlStdOperatorTable.EQUALS;
      case LESS_THAN_OR_EQUAL:
        return SqlStdOperatorTable.LESS_THAN_OR_EQUAL;
      default:
        throw new IllegalArgumentException("No operator for " + condition);
    }
  }

  /**
   * A value written as text, as a literal of the feature's Hive type: a number for the numeric
   * types, a boolean for boolean, and a quoted string for the others, such as string, date and
   * timestamp, which the engines compare with their columns by casting.
   */
  public static SqlNode literal(String type, String value) {
    // Normalised like the event time type, so "DECIMAL(10,2)" matches the decimal prefix.
    String family = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
    if (NUMERIC_TYPES.contains(family) || family.startsWith("decimal")) {
      // The text goes into the literal as written, e.g. "42" or "3.14".
      return SqlLiteral.createExactNumeric(value, POS);
    }
    if ("boolean".equals(family)) {
      // Only "true", in any case, gives true; any other text, including null, gives false.
      return SqlLiteral.createBoolean(Boolean.parseBoolean(value), POS);
    }
    // This is also the result for a null or unknown type.
    return SqlLiteral.createCharString(value, POS);
  }
}
