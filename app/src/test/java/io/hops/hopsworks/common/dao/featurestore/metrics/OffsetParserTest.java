/*
 * Parses written time windows into java.time amounts. Months and years come back as a Period,
 * which keeps calendar length, while seconds up to weeks come back as a fixed Duration. Letter
 * case and a leading "last" are ignored.
 */
package io.hops.hopsworks.common.dao.featurestore.metrics;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Period;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The time windows a metrics request may name: a number and a unit, optionally after "last".
 */
public class OffsetParserTest {

  @Test
  public void monthsAreNotMinutes() {
    // "mo" means months while a bare "m" means minutes, so the longer suffix must be told apart
    // from the shorter one.
    assertEquals(Period.ofMonths(3), OffsetParser.parseOffset("3mo"));
    assertEquals(Period.ofMonths(2), OffsetParser.parseOffset("last 2 months"));
    assertEquals(Duration.ofMinutes(3), OffsetParser.parseOffset("3m"));
    assertEquals(Duration.ofMinutes(5), OffsetParser.parseOffset("5 minutes"));
  }

  @Test
  public void eachUnitInItsShortAndLongForm() {
    assertEquals(Duration.ofSeconds(10), OffsetParser.parseOffset("10sec"));
    assertEquals(Duration.ofHours(1), OffsetParser.parseOffset("1hr"));
    assertEquals(Duration.ofHours(2), OffsetParser.parseOffset("Last 2 Hours"));
    assertEquals(Duration.ofDays(1), OffsetParser.parseOffset("1d"));
    // Weeks come back as a Duration of 7 days each: 2 weeks gives 14 days.
    assertEquals(Duration.ofDays(14), OffsetParser.parseOffset("2 weeks"));
    assertEquals(Period.ofYears(1), OffsetParser.parseOffset("1y"));
  }

  @Test
  public void anythingElseIsRefused() {
    // A number with no unit, an unknown unit and a unit with no number are each rejected with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> OffsetParser.parseOffset("0"));
    assertThrows(IllegalArgumentException.class, () -> OffsetParser.parseOffset("2 fortnights"));
    assertThrows(IllegalArgumentException.class, () -> OffsetParser.parseOffset("hour"));
  }
}
