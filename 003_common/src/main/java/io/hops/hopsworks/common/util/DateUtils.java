package io.hops.hopsworks.common.util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Conversions between {@link Date} and {@link LocalDateTime}. Local date-times are in UTC, so a
 * round trip through both keeps the instant.
 */
public final class DateUtils {

  /**
   * Only static methods; no instances.
   */
  private DateUtils() {
  }

  /** The current date-time in UTC. */
  public static LocalDateTime getNow() {
    // The wall clock in UTC, not in the server's zone. localDateTime2Date turns it back into the
    // current instant.
    return LocalDateTime.now(ZoneOffset.UTC);
  }

  /** The instant of a UTC date-time; null for null. */
  public static Date localDateTime2Date(LocalDateTime localDateTime) {
    return localDateTime == null ? null : Date.from(localDateTime.toInstant(ZoneOffset.UTC));
  }

  /** The UTC date-time of an instant; null for null. */
  public static LocalDateTime date2LocalDateTime(Date date) {
    return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
  }
}
