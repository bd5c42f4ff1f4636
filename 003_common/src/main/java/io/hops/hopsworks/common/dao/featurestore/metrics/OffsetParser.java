/*
 * Turns a text offset such as "last 2 hours", "15m" or "6mo" into a time amount: units up to weeks
 * become a Duration, and months and years become a Period. Case and surrounding whitespace are
 * ignored, and any other text throws IllegalArgumentException.
 */
package io.hops.hopsworks.common.dao.featurestore.metrics;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OffsetParser {
  private static final Pattern OFFSET_PATTERN = Pattern.compile(
    "^\\s*(?:last\\s+)?(\\d+)\\s*(s(ec(onds?)?)?|m(in(utes?)?)?|h(r|ours?)?|d(ays?)?|w(eeks?)?|mo(nths?)?|y(ears?)?)\\s*$",
    Pattern.CASE_INSENSITIVE);
  
  public static TemporalAmount parseOffset(String input) {
    Matcher m = OFFSET_PATTERN.matcher(input);
    if (!m.matches()) {
      throw new IllegalArgumentException("Unrecognized offset: " + input);
    }
    // Group 1 holds the digits and group 2 the unit, and the unit's first letters choose the
    // branch, so "3m" means minutes and "3mo" means months.
    long value = Long.parseLong(m.group(1));
    String unit = m.group(2).toLowerCase();
    
    if (unit.startsWith("s")) {
      return Duration.ofSeconds(value);
    } else if (unit.startsWith("m") && !unit.startsWith("mo")) {
      // spotcheck for mo prevents parsing months as minutes
      return Duration.ofMinutes(value);
    } else if (unit.startsWith("h")) { // includes "hr"/"hour"/"hours"
      return Duration.ofHours(value);
    } else if (unit.startsWith("d")) {
      return Duration.ofDays(value);
    } else if (unit.startsWith("w")) {
      // weeks as seven days each
      return Duration.ofDays(value * 7);
    } else if (unit.startsWith("mo")) {
      // Month and year counts are narrowed to int because Period takes int fields.
      return Period.ofMonths((int) value);
    } else if (unit.startsWith("y")) {
      return Period.ofYears((int) value);
    } else { // accounted for all cases
      throw new IllegalArgumentException("Unknown time unit in offset: " + unit);
    }
  }
}
