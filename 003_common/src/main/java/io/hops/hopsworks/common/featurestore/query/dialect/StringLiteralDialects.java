package io.hops.hopsworks.common.featurestore.query.dialect;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.dialect.HiveSqlDialect;
import org.apache.calcite.sql.dialect.MysqlSqlDialect;
import org.apache.calcite.sql.dialect.SparkSqlDialect;

/**
 * String-literal escaping for each dialect, following the target engine's rules on backslashes inside a quoted literal.
 */
public final class StringLiteralDialects {

  private StringLiteralDialects() {
  }

  /** Spark SQL / Hive: a backslash inside a quoted literal is an escape character, so both it and the quote are escaped. */
  public static final SqlDialect SPARK = new SparkSqlDialect(SqlDialect.EMPTY_CONTEXT) {
    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
      // Doubling backslashes before quotes keeps the added quote escapes intact; for example a\'b
      // becomes 'a\\''b'.
      quote(buf, val, true);
    }
  };

  public static final SqlDialect HIVE = new HiveSqlDialect(SqlDialect.EMPTY_CONTEXT) {
    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
      quote(buf, val, true);
    }
  };

  /** DuckDB: a backslash is literal inside a quoted string, so only the quote is escaped. */
  public static final SqlDialect DUCKDB = new SparkSqlDialect(SqlDialect.EMPTY_CONTEXT) {
    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
      // With the flag off, a\'b renders as 'a\''b', leaving the backslash as a literal character.
      quote(buf, val, false);
    }
  };

  /** The online-store path shares the Spark dialect. */
  public static final SqlDialect ONLINE = SPARK;

  /** MySQL dialect for prepared online queries; both backslashes and quotes are escaped. */
  public static final SqlDialect ONLINE_PREPARED = new MysqlSqlDialect(SqlDialect.EMPTY_CONTEXT) {
    @Override
    public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
      quote(buf, val, true);
    }
  };

  /**
   * The charset name is ignored, so no charset prefix is ever written before the quote.
   */
  private static void quote(StringBuilder buf, String val, boolean escapeBackslash) {
    buf.append('\'');
    // Backslashes must be replaced first; if quotes were doubled first, the later pass would not
    // touch them, but the order still matters whenever escaping is extended.
    buf.append(escapeBackslash ? val.replace("\\", "\\\\").replace("'", "''") : val.replace("'", "''"));
    buf.append('\'');
  }
}
