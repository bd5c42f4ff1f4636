/*
 * A Calcite dialect for Teradata that writes a row limit as TOP N right after SELECT. The trailing
 * OFFSET/FETCH hook is left empty, so the limit appears only once.
 */
package io.hops.hopsworks.common.featurestore.query.dialect;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNumericLiteral;
import org.apache.calcite.sql.SqlWriter;

/**
 * Teradata dialect whose row limit is rendered as TOP N rather than OFFSET/FETCH.
 */
public class TeradataSqlDialect extends SqlDialect {

  /**
   * Identifiers are double-quoted, their case is kept whether quoted or not, and names compare
   * case-insensitively.
   */
  public static final SqlDialect.Context DEFAULT_CONTEXT = SqlDialect.EMPTY_CONTEXT
      .withDatabaseProduct(SqlDialect.DatabaseProduct.UNKNOWN)
      .withIdentifierQuoteString("\"")
      .withUnquotedCasing(Casing.UNCHANGED)
      .withQuotedCasing(Casing.UNCHANGED)
      .withCaseSensitive(false);

  public static final SqlDialect DEFAULT = new TeradataSqlDialect(DEFAULT_CONTEXT);

  public TeradataSqlDialect(SqlDialect.Context context) {
    super(context);
  }

  @Override
  public void unparseTopN(SqlWriter writer, SqlNode offset, SqlNode fetch) {
    if (offset != null) {
      // A query with an offset fails while it is being unparsed instead of quietly returning the
      // first rows.
      throw new UnsupportedOperationException("Teradata has no OFFSET; TOP cannot skip rows.");
    }
    if (fetch != null) {
      writer.keyword("TOP");
      // Expects fetch to be a numeric literal, so a dynamic parameter fails the cast; FETCH 10
      // becomes TOP 10.
      writer.literal(((SqlNumericLiteral) fetch).toValue());
    }
  }

  @Override
  public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
    // The row limit is rendered by unparseTopN; intentionally emitting nothing here.
  }
}
