/*
 * Translates Hive type strings into DuckDB and Spark type syntax, recursing into arrays, maps and
 * structs. A null result for the whole type is expected as soon as any part fails.
 */
package io.hops.hopsworks.common.featurestore.query.spine;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Hive types as DuckDB and Spark read them: composites rendered part by part, and nothing rendered
 * when any part cannot be.
 */
public class HiveTypeRendererTest {

  @Test
  public void compositesAreRenderedPartByPartKeepingTheCaseOfStructFieldNames() {
    String hive = "ARRAY<struct<Id:bigint, tags:map<string, array<Decimal(10, 2)>>>>";
    // DuckDB writes an array as a trailing [] and a struct as STRUCT(name TYPE), and Spark writes
    // ARRAY<...> and STRUCT<name: TYPE>. Field names keep their case inside double quotes or
    // backticks, type names are upper-cased, and the space inside the decimal arguments is
    // dropped.
    assertEquals("STRUCT(\"Id\" BIGINT, \"tags\" MAP(VARCHAR, DECIMAL(10,2)[]))[]", HiveTypeRenderer.duckdb(hive));
    assertEquals("ARRAY<STRUCT<`Id`: BIGINT, `tags`: MAP<STRING, ARRAY<DECIMAL(10,2)>>>>",
      HiveTypeRenderer.spark(hive));
    // For DuckDB the length on varchar is dropped, and for Spark the Hive name integer becomes
    // INT.
    assertEquals("VARCHAR", HiveTypeRenderer.duckdb("varchar(20)"));
    assertEquals("INT", HiveTypeRenderer.spark("integer"));
  }

  @Test
  public void aTypeWithAnyUnrenderablePartRendersToNothing() {
    assertNull(HiveTypeRenderer.duckdb("array<interval>"));
    assertNull(HiveTypeRenderer.spark("map<string>"), "a map needs two type arguments");
    assertNull(HiveTypeRenderer.spark("struct<>"));
    assertNull(HiveTypeRenderer.duckdb("struct<a b:int>"), "a field name that is no identifier");
    assertNull(HiveTypeRenderer.spark("struct<a:int, b>"), "a field without a type");
    // A bare varchar with no length is refused, whereas varchar(20) is accepted.
    assertNull(HiveTypeRenderer.duckdb("varchar"), "a string type without its length");
    assertNull(HiveTypeRenderer.spark(null));
  }
}
