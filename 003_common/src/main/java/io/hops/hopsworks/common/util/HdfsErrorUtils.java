package io.hops.hopsworks.common.util;

/**
 * Utility helpers for recognising HDFS error conditions.
 * <p>
 * The classifiers operate on already-thrown {@link Throwable}s so that call
 * sites detect disk-space quota failures without inspecting error-message
 * strings inline.
 */
public class HdfsErrorUtils {

  private HdfsErrorUtils() {
  }

  /**
   * Returns {@code true} when the exception chain indicates an HDFS disk-space
   * quota or space-exhaustion failure (e.g. {@code DSQuotaExceededException},
   * file replicated to zero nodes, or no space left on device).
   *
   * @param t the throwable to inspect
   * @return {@code true} if the failure is disk-space related, {@code false}
   *         otherwise
   */
  public static boolean isDiskSpaceError(Throwable t) {
    // Each cause in the chain is checked in turn, so a quota error wrapped inside other exceptions
    // is still found.
    for (Throwable cur = t; cur != null; cur = cur.getCause()) {
      // The class is matched by simple name, so this file needs no compile-time dependency on HDFS
      // exception types.
      String cls = cur.getClass().getSimpleName();
      if ("DSQuotaExceededException".equals(cls)) {
        return true;
      }
      String msg = cur.getMessage();
      // Message substrings also catch failures whose original type was lost when wrapped, as long
      // as the text survived.
      if (msg != null && (msg.contains("could only be replicated to 0 nodes")
        || msg.contains("minReplication")
        || msg.contains("DiskOutOfSpaceException")
        || msg.contains("No space left on device")
        || msg.contains("DSQuotaExceededException"))) {
        return true;
      }
    }
    return false;
  }
}
