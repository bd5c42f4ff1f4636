// Replacement of org.apache.hadoop.util.BackOff, which callers take from a Hadoop distribution
// other than Apache Hadoop; Apache Hadoop has no such type.
package org.apache.hadoop.util;

/**
 * A policy of waits between the attempts of an operation.
 */
public interface BackOff {

  /**
   * The wait before the next attempt, in milliseconds, or -1 when no attempt is left.
   */
  long getBackOffInMillis();

  /**
   * Starts over from the first wait, with every attempt available again.
   */
  void reset();
}
