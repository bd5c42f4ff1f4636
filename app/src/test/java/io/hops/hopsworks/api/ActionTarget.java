package io.hops.hopsworks.api;

import io.hops.hopsworks.common.hopsworksAction.annotation.HopsworksActionAnnotation;
import jakarta.ejb.Stateless;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bean with an action method for ActionsAlertsRStudioIT: each run counts, and the first
 * {@code failing} runs fail.
 */
@Stateless
public class ActionTarget {

  /**
   * Static so the count holds across whatever bean instance serves a call. The tests reset it.
   */
  static final AtomicInteger RUNS = new AtomicInteger();
  static volatile int failing;

  @HopsworksActionAnnotation(name = "it_shout", attemptLimit = 2)
  public String shout(String word) throws IOException {
    // With failing = 1, run 1 throws and run 2 returns.
    if (RUNS.incrementAndGet() <= failing) {
      throw new IOException("run " + RUNS.get() + " failed");
    }
    return word.toUpperCase();
  }
}
