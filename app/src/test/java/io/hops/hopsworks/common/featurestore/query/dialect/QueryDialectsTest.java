/*
 * Renders Calcite parse trees through the project's dialects and compares the SQL text. Runs of
 * whitespace are collapsed first, so line breaks chosen by the writer do not matter. Only the
 * escaping of string literals and the row-limit clause are checked.
 */
package io.hops.hopsworks.common.featurestore.query.dialect;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * How the query dialects write what differs between the engines: backslashes in string literals and
 * row limits.
 */
public class QueryDialectsTest {

  private static final SqlParserPos POS = SqlParserPos.ZERO;

  @Test
  public void aBackslashIsEscapedWhereTheEngineReadsItAsAnEscapeAndKeptWhereItIsLiteral() {
    // The Java literal holds four characters: a, backslash, quote, b. Spark, Hive and the online
    // prepared dialect double both the backslash and the quote, while DuckDB doubles only the
    // quote.
    SqlNode literal = SqlLiteral.createCharString("a\\'b", POS);
    assertEquals("'a\\\\''b'", sql(literal, StringLiteralDialects.SPARK));
    assertEquals("'a\\\\''b'", sql(literal, StringLiteralDialects.HIVE));
    assertEquals("'a\\\\''b'", sql(literal, StringLiteralDialects.ONLINE_PREPARED));
    assertEquals("'a\\''b'", sql(literal, StringLiteralDialects.DUCKDB));
  }

  @Test
  public void aRowLimitIsWrittenAsTopOnTeradataAndAsLimitOnHana() {
    // Teradata writes a fetch of 10 as TOP 10 and, given an offset, throws
    // UnsupportedOperationException; HANA writes LIMIT 10 OFFSET 5.
    assertEquals("SELECT TOP 10 \"x\" FROM \"t\"", sql(select(null), TeradataSqlDialect.DEFAULT));
    assertThrows(UnsupportedOperationException.class,
      () -> sql(select(SqlLiteral.createExactNumeric("5", POS)), TeradataSqlDialect.DEFAULT));
    assertEquals("SELECT \"x\" FROM \"t\" LIMIT 10 OFFSET 5",
      sql(select(SqlLiteral.createExactNumeric("5", POS)), HanaSqlDialect.DEFAULT));
  }

  private static SqlSelect select(SqlNode offset) {
    // Builds SELECT x FROM t with a fetch of 10 and the given offset, or no offset when it is
    // null; every other clause stays null.
    return new SqlSelect(POS, null, SqlNodeList.of(new SqlIdentifier("x", POS)), new SqlIdentifier("t", POS),
      null, null, null, null, null, offset, SqlLiteral.createExactNumeric("10", POS), null);
  }

  private static String sql(SqlNode node, SqlDialect dialect) {
    // Collapsing whitespace to single spaces lets one-line expectations match output that spans
    // several lines.
    return node.toSqlString(dialect).getSql().replaceAll("\\s+", " ");
  }
}
