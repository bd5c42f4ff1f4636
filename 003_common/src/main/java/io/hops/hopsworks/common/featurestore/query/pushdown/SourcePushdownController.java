package io.hops.hopsworks.common.featurestore.query.pushdown;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.featurestore.query.Query;
import io.hops.hopsworks.common.featurestore.query.join.Join;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.FeaturegroupType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Decides whether a feature view's query can be pushed down and executed on a single source engine.
 *
 * A query is only pushed down when its feature group and every join's right side are non-spine
 * on-demand feature groups without a fixed query of their own, all bound to ONE and the SAME
 * connector. {@link #sameConnectorThroughout} recursively checks that every right query is rooted
 * at that same connector.
 *
 * Only connectors listed in {@link #PUSHDOWN_CAPABLE} are considered; queries on any other
 * connector are not pushed down.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class SourcePushdownController {

  /**
   * External connector types the push-down currently supports.
   */
  private static final Set<FeaturestoreConnectorType> PUSHDOWN_CAPABLE =
      EnumSet.of(FeaturestoreConnectorType.SNOWFLAKE);


  /**
   * @param query the feature view query
   * @return true if the entire feature view query can be pushed down to the source engine
   */
  public boolean canPushDown(Query query) {
    // A null query is treated as not pushable rather than failing, so callers can pass an absent
    // query directly.
    if (query == null) {
      return false;
    }
    // The root feature group fixes the connector; every joined query is then compared against its
    // id, not against its type.
    FeaturestoreConnector connector = pushdownConnector(query.getFeaturegroup());
    return connector != null && sameConnectorThroughout(query, connector.getId());
  }

  /**
   * @param query the feature view query
   * @return the single connector used to push down the entire feature view query, or
   *         null if it cannot be pushed down
   */
  public FeaturestoreConnector getPushdownConnector(Query query) {
    // The connector is recomputed only after the full check passes, so a root that qualifies alone
    // is still rejected when any join uses another connector.
    return canPushDown(query) ? pushdownConnector(query.getFeaturegroup()) : null;
  }

  /**
   * Recursively check that a query and all of its join right queries are rooted at the
   * given connector
   * @param query the query to check
   * @param connectorId the id of the connector all queries must use
   * @return true if the query and all joined queries use the given connector
   */
  private boolean sameConnectorThroughout(Query query, Integer connectorId) {
    // A join with no right query makes the whole query non-pushable.
    if (query == null) {
      return false;
    }
    FeaturestoreConnector connector = pushdownConnector(query.getFeaturegroup());
    // Connectors are matched by id, so two distinct Snowflake connectors in one query still block
    // push-down.
    if (connector == null || !connectorId.equals(connector.getId())) {
      return false;
    }
    // Recursion follows right queries only; a query with no joins or a null join list passes on
    // its own root alone.
    if (query.getJoins() != null) {
      for (Join join : query.getJoins()) {
        if (!sameConnectorThroughout(join.getRightQuery(), connectorId)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The connector through which a feature group can be pushed down, or null if it cannot.
   * A pushdown-capable feature group is a non-spine on-demand feature group bound to a
   * pushdown-capable connector without a fixed query of its own.
   * @param featuregroup the feature group to check
   * @return the pushdown connector or null
   */
  private FeaturestoreConnector pushdownConnector(Featuregroup featuregroup) {
    if (featuregroup == null || featuregroup.getFeaturegroupType() != FeaturegroupType.ON_DEMAND_FEATURE_GROUP
        || featuregroup.getOnDemandFeaturegroup() == null || featuregroup.getOnDemandFeaturegroup().isSpine()) {
      return null;
    }
    DataSource dataSource = featuregroup.getDataSource();
    // A data source with its own query text is excluded; only an empty or null query lets the
    // table be queried directly.
    if (dataSource == null || !Strings.isNullOrEmpty(dataSource.getQuery())) {
      // no data source, or a fixed query - nothing to rewrite
      return null;
    }
    FeaturestoreConnector connector = dataSource.getConnector();
    // A connector without an id is rejected because the join comparison relies on the id being
    // present.
    if (connector == null || connector.getId() == null
        || !PUSHDOWN_CAPABLE.contains(connector.getConnectorType())) {
      return null;
    }
    return connector;
  }
}
