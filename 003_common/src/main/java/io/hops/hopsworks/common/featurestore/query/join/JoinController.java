/*
 * Builds a join's ON condition as a Calcite node. Each pair of features from the two sides is
 * compared with the operator of its condition, and the comparisons are chained with AND. Columns
 * are backtick-quoted alias.name identifiers, as in FilterController. Operators come from
 * FilterController.operator, so a condition other than EQUALS or LESS_THAN_OR_EQUAL throws
 * IllegalArgumentException.
 */
package io.hops.hopsworks.common.featurestore.query.join;

import io.hops.hopsworks.common.featurestore.query.Feature;
import io.hops.hopsworks.common.featurestore.query.filter.FilterController;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.SqlCondition;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Arrays;
import java.util.List;

import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * Renders join conditions as Calcite SQL.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class JoinController {

  private static final SqlParserPos POS = SqlParserPos.ZERO;

  /**
   * leftAlias.left_i (condition_i) rightAlias.right_i for each pair, joined with AND; each side's
   * features are named with their join prefix when that side asks for it.
   */
  public SqlNode getLeftRightCondition(String leftAlias, String rightAlias, List<Feature> leftOn,
                                       List<Feature> rightOn, List<SqlCondition> conditions,
                                       boolean leftWithPrefix, boolean rightWithPrefix) {
    // Stays null until the first pair is built, so an empty leftOn returns null rather than a
    // condition.
    SqlNode condition = null;
    // leftOn sets the pair count; rightOn and conditions need at least as many entries, or get(i)
    // throws IndexOutOfBoundsException.
    for (int i = 0; i < leftOn.size(); i++) {
      SqlNode pair = FilterController.operator(conditions.get(i)).createCall(POS,
          column(leftAlias, leftOn.get(i).getAliasFeatureName(leftWithPrefix)),
          column(rightAlias, rightOn.get(i).getAliasFeatureName(rightWithPrefix)));
      // The chain nests to the left. Pairs a, b and c give AND(AND(a, b), c).
      condition = condition == null ? pair : SqlStdOperatorTable.AND.createCall(POS, condition, pair);
    }
    return condition;
  }

  private static SqlIdentifier column(String alias, String name) {
    return new SqlIdentifier(Arrays.asList("`" + alias + "`", "`" + name + "`"), POS);
  }
}
