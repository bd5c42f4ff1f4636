/*
 * Calcite dialect that quotes identifiers with double quotes, upper-cases unquoted identifiers,
 * keeps quoted ones unchanged and writes offset and fetch in LIMIT form.
 */
package io.hops.hopsworks.common.featurestore.query.dialect;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;

/**
 * HANA SQL dialect for Calcite SQL parsing and unparsing.
 */
public class HanaSqlDialect extends SqlDialect {

  public static final Context DEFAULT_CONTEXT = EMPTY_CONTEXT
      .withDatabaseProduct(DatabaseProduct.UNKNOWN)
      .withIdentifierQuoteString("\"")
      .withUnquotedCasing(Casing.TO_UPPER)
      .withQuotedCasing(Casing.UNCHANGED)
      .withCaseSensitive(true);

  public static final SqlDialect DEFAULT = new HanaSqlDialect(DEFAULT_CONTEXT);

  public HanaSqlDialect(Context context) {
    super(context);
  }

  public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
    unparseFetchUsingLimit(writer, offset, fetch);
  }

  @Override
  public StringBuilder quoteIdentifier(StringBuilder buf, String val) {
    // A bare star is written unquoted, so a select-all is not turned into a quoted column named *.
    if ("*".equals(val)) {
      buf.append('*');
      return buf;
    }
    return super.quoteIdentifier(buf, val);
  }
}
