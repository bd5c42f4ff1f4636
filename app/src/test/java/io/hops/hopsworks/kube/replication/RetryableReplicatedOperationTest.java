/*
 * Runs RetryableReplicatedOperation subclasses that fail a set number of times under a short
 * Hadoop ExponentialBackOff. The tests check how many attempts tryOperation makes and what it
 * returns or throws. A shared AtomicInteger counts the attempts so each test can check the count
 * afterwards.
 */
package io.hops.hopsworks.kube.replication;

import org.apache.hadoop.util.ExponentialBackOff;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The applier's retry of a replicated operation: waits of the back-off between attempts, then the
 * last failure once the back-off allows no more.
 */
public class RetryableReplicatedOperationTest {

  /**
   * Waits start at 50 ms and double up to 200 ms, with the given limit on retries, which keeps the
   * tests fast.
   */
  private static ExponentialBackOff backOff(int retries) {
    return new ExponentialBackOff.Builder().setInitialIntervalMillis(50).setMaximumIntervalMillis(200)
      .setMultiplier(2).setMaximumRetries(retries).build();
  }

  private static RetryableReplicatedOperation<String> failing(AtomicInteger attempts, int failures, int retries) {
    return new RetryableReplicatedOperation<>(backOff(retries)) {
      @Override
      public String performAction() throws RetryableReplicatedOperationException {
        // The attempt number is taken before the check: with failures = 2, attempts 1 and 2 throw
        // and attempt 3 returns.
        if (attempts.incrementAndGet() <= failures) {
          throw new RetryableReplicatedOperationException("attempt " + attempts.get());
        }
        return "applied";
      }
    };
  }

  @Test
  public void aFailingOperationIsRetriedAfterGrowingWaitsUntilItSucceeds() throws Exception {
    AtomicInteger attempts = new AtomicInteger();
    long start = System.nanoTime();
    // The test expects two waits, of 50 ms and then 100 ms, so at least 150 ms must have passed.
    assertEquals("applied", failing(attempts, 2, 5).tryOperation());
    assertEquals(3, attempts.get());
    assertTrue((System.nanoTime() - start) / 1_000_000 >= 150);
  }

  @Test
  public void theLastFailureIsThrownWhenTheBackOffAllowsNoMoreRetries() {
    AtomicInteger attempts = new AtomicInteger();
    // With 2 retries allowed, the first attempt plus two retries makes 3 attempts, and the
    // exception from the third attempt is the one thrown.
    RetryableReplicatedOperationException last = assertThrows(RetryableReplicatedOperationException.class,
      () -> failing(attempts, 10, 2).tryOperation());
    assertEquals(3, attempts.get());
    assertEquals("attempt 3", last.getMessage());
  }

  @Test
  public void anUncheckedFailureIsNotRetried() {
    AtomicInteger attempts = new AtomicInteger();
    IllegalStateException boom = new IllegalStateException("conflict");
    // An unchecked exception is expected to escape after one attempt, and it must be the very same
    // instance.
    RetryableReplicatedOperation<Void> operation = new RetryableReplicatedOperation<>(backOff(5)) {
      @Override
      public Void performAction() {
        attempts.incrementAndGet();
        throw boom;
      }
    };
    assertSame(boom, assertThrows(IllegalStateException.class, operation::tryOperation));
    assertEquals(1, attempts.get());
  }
}
