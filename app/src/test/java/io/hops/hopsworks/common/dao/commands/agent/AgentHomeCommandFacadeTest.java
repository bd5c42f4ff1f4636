/*
 * Calls the static helpers of the agent home command facade directly, so no entity manager is
 * needed. The helpers cover the exponential retry delay, how an error text is made fit to store,
 * and whether a persistence failure means a duplicate insert.
 */
package io.hops.hopsworks.common.dao.commands.agent;

import jakarta.persistence.PersistenceException;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of the agent home queue that need no database: the retry delay, the stored error
 * message and which persistence failure counts as a lost insert race.
 */
public class AgentHomeCommandFacadeTest {

  @Test
  public void theRetryDelayDoublesFromTheBaseAndStopsAtTheMax() {
    // Attempts 0 and 1 both give the base, so doubling starts after the first retry: attempt 3
    // gives 1000 * 2^(3-1) = 4000.
    assertEquals(1000, AgentHomeCommandFacade.backoff(0, 1000, 60000));
    assertEquals(1000, AgentHomeCommandFacade.backoff(1, 1000, 60000));
    assertEquals(4000, AgentHomeCommandFacade.backoff(3, 1000, 60000));
    // Attempt 7 would give 1000 * 2^6 = 64000, which is above 60000, so the cap applies.
    // Integer.MAX_VALUE must also end at the cap and not overflow, and a base above the max is cut
    // down to it.
    assertEquals(60000, AgentHomeCommandFacade.backoff(7, 1000, 60000));
    assertEquals(60000, AgentHomeCommandFacade.backoff(Integer.MAX_VALUE, 1000, 60000));
    assertEquals(60000, AgentHomeCommandFacade.backoff(1, 90000, 60000));
  }

  @Test
  public void theStoredErrorKeepsLatin1AndIsCut() {
    // Null becomes an empty string. Each UTF-16 unit outside Latin-1 becomes '?', so a two-unit
    // pair gives '??', and the result is cut to 10000 characters.
    assertEquals("", AgentHomeCommandFacade.sanitize(null));
    assertEquals("Zürich ? ??", AgentHomeCommandFacade.sanitize("Zürich \u2713 \uD83D\uDE00"));
    assertEquals(10000, AgentHomeCommandFacade.sanitize("x".repeat(20000)).length());
  }

  @Test
  public void onlyAnIntegrityViolationIsALostRace() {
    // A duplicate is recognised three ways: an integrity violation anywhere in the cause chain,
    // SQLState 23505, or a duplicate entry message with no SQL cause.
    assertTrue(AgentHomeCommandFacade.isUniqueViolation(new PersistenceException(
      new RuntimeException(new SQLIntegrityConstraintViolationException("dup")))));
    assertTrue(AgentHomeCommandFacade.isUniqueViolation(new PersistenceException(
      new SQLException("constraint failed", "23505"))));
    assertTrue(AgentHomeCommandFacade.isUniqueViolation(new PersistenceException(
      "Duplicate entry '1-10001-SCAFFOLD' for key 'uq_command_agent_home'")));
    // A lock wait timeout with SQLState 40001 and a failure carrying only a message are not
    // duplicates.
    assertFalse(AgentHomeCommandFacade.isUniqueViolation(new PersistenceException(
      new SQLException("Lock wait timeout exceeded", "40001"))));
    assertFalse(AgentHomeCommandFacade.isUniqueViolation(new PersistenceException("no connection")));
  }
}
