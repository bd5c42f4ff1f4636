package io.hops.hopsworks.common.featurestore.query;

import io.hops.hopsworks.common.featurestore.query.filter.FilterController;
import io.hops.hopsworks.common.featurestore.query.join.Join;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * Builds the pieces of a query's SQL: its output features, the tables of its feature groups and the
 * columns of its features, as Calcite nodes. Identifiers carry their backticks, so the SQL is
 * written with a dialect that quotes nothing itself.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ConstructorController {

  /**
   * The nodes are built in code rather than parsed, so they carry no source position.
   */
  private static final SqlParserPos POS = SqlParserPos.ZERO;

  /**
   * The query's output features: its own selected features, then those of each joined query in
   * join order, as copies carrying the join's prefix when it has one.
   */
  public List<Feature> collectFeatures(Query query) {
    // The query's own list is copied, so adding joined features leaves it unchanged.
    List<Feature> features = new ArrayList<>(query.getFeatures());
    for (Join join : query.getJoins()) {
      // The recursion flattens nested joins depth first: the features of a join of the right query
      // come before this query's next join.
      for (Feature f : collectFeatures(join.getRightQuery())) {
        // The right query's Feature objects are copied, so setting a prefix here leaves the
        // originals unchanged. A copy keeps the alias and feature group.
        Feature copy = new Feature(f);
        // Without a prefix, the copy keeps any prefix it got from a deeper join. With one, this
        // join's prefix replaces it.
        if (join.getPrefix() != null) {
          copy.setPrefix(join.getPrefix());
        }
        features.add(copy);
      }
    }
    return features;
  }

  /**
   * The feature group's table, name_version, under the query's alias. It is read from the feature
   * store's database, or from the project's online database when online, or with no database when
   * it is a temporary view the reading engine registered under that name.
   */
  public SqlNode generateTableNode(Query query, boolean online, boolean temporaryView) {
    Featuregroup fg = query.getFeaturegroup();
    // Example: group sales, version 2, gives `sales_2`.
    String table = "`" + fg.getName() + "_" + fg.getVersion() + "`";
    // Online, the database is the project's name, otherwise the feature store's name. Example:
    // `proj`.`sales_2`.
    List<String> names = temporaryView ? Collections.singletonList(table) : Arrays.asList(
        "`" + (online ? fg.getFeaturestore().getProject().getName() : fg.getFeaturestore().getName()) + "`", table);
    // Aliasing the table lets columns built as alias.name by getSqlIdentifier resolve against it.
    return SqlStdOperatorTable.AS.createCall(POS, new SqlIdentifier(names, POS),
        new SqlIdentifier("`" + query.getAs() + "`", POS));
  }

  /**
   * The feature's column, alias.name.
   */
  public SqlIdentifier getSqlIdentifier(Feature feature) {
    return new SqlIdentifier(Arrays.asList("`" + feature.getFgAlias() + "`", "`" + feature.getName() + "`"), POS);
  }

  /**
   * The feature's default value as a literal of its type.
   */
  public SqlNode defaultValueNode(Feature feature) {
    return FilterController.literal(feature.getType(), feature.getDefaultValue());
  }
}
