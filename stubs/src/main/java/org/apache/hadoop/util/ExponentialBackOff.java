// Replacement of org.apache.hadoop.util.ExponentialBackOff, which callers take from a Hadoop
// distribution other than Apache Hadoop; Apache Hadoop has no such type.
package org.apache.hadoop.util;

/**
 * Waits that start at the initial interval and grow by the multiplier after each attempt, never
 * above the maximum interval, for at most the maximum number of retries. With 500 ms, a multiplier
 * of 1.7 and a maximum of 5000 ms the waits are 500, 850, 1445, 2456, 4175 ms. Not thread safe:
 * each operation uses its own instance.
 */
public class ExponentialBackOff implements BackOff {

  private final long initialIntervalMillis;
  private final long maximumIntervalMillis;
  private final double multiplier;
  private final int maximumRetries;

  private long currentIntervalMillis;
  private int retries;

  private ExponentialBackOff(Builder builder) {
    this.initialIntervalMillis = builder.initialIntervalMillis;
    this.maximumIntervalMillis = builder.maximumIntervalMillis;
    this.multiplier = builder.multiplier;
    this.maximumRetries = builder.maximumRetries;
    reset();
  }

  @Override
  public long getBackOffInMillis() {
    if (retries >= maximumRetries) {
      return -1;
    }
    retries++;
    long wait = currentIntervalMillis;
    double next = currentIntervalMillis * multiplier;
    currentIntervalMillis = next >= maximumIntervalMillis ? maximumIntervalMillis : (long) next;
    return wait;
  }

  @Override
  public void reset() {
    currentIntervalMillis = Math.min(initialIntervalMillis, maximumIntervalMillis);
    retries = 0;
  }

  public static class Builder {

    private long initialIntervalMillis = 500;
    private long maximumIntervalMillis = 60_000;
    private double multiplier = 1.5;
    private int maximumRetries = 10;

    public Builder setInitialIntervalMillis(long initialIntervalMillis) {
      if (initialIntervalMillis < 0) {
        throw new IllegalArgumentException("The initial interval must not be negative");
      }
      this.initialIntervalMillis = initialIntervalMillis;
      return this;
    }

    public Builder setMaximumIntervalMillis(long maximumIntervalMillis) {
      if (maximumIntervalMillis < 0) {
        throw new IllegalArgumentException("The maximum interval must not be negative");
      }
      this.maximumIntervalMillis = maximumIntervalMillis;
      return this;
    }

    public Builder setMultiplier(double multiplier) {
      if (multiplier < 1) {
        throw new IllegalArgumentException("The multiplier must be at least 1");
      }
      this.multiplier = multiplier;
      return this;
    }

    public Builder setMaximumRetries(int maximumRetries) {
      if (maximumRetries < 0) {
        throw new IllegalArgumentException("The maximum number of retries must not be negative");
      }
      this.maximumRetries = maximumRetries;
      return this;
    }

    public ExponentialBackOff build() {
      return new ExponentialBackOff(this);
    }
  }
}
