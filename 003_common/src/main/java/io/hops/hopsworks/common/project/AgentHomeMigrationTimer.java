package io.hops.hopsworks.common.project;

import io.hops.hopsworks.common.async.service.OperationHandlerHelper;
import io.hops.hopsworks.common.dao.commands.agent.AgentHomeCommandFacade;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.commands.agent.AgentHomeCommandOp;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.DependsOn;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Seeds the queue with a SCAFFOLD and a REFRESH_INSTRUCTIONS command for every
 * project member who has none of that op yet.
 *
 * <p>The work is done in pages over repeated passes; a member that was not
 * queued in one pass is still selectable and gets queued by a later one.
 */
@Startup
@Singleton
@DependsOn("Settings")
public class AgentHomeMigrationTimer {

  private static final Logger LOGGER = Logger.getLogger(AgentHomeMigrationTimer.class.getName());

  /**
   * Delay before the first pass after deployment.
   */
  private static final long INITIAL_DELAY_MS = 60_000L;

  /**
   * Pages fetched per pass before ending the pass; whoever is left is picked
   * up by a later pass.
   */
  private static final int MAX_PAGES_PER_PASS = 500;

  @EJB
  private AgentHomeCommandFacade commandFacade;
  @EJB
  private OperationHandlerHelper operationHandlerHelper;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private Settings settings;
  @Resource
  private TimerService timerService;

  @PostConstruct
  public void init() {
    // The period is read once at deployment; changing the setting needs a restart of this
    // singleton to take effect.
    timerService.createIntervalTimer(INITIAL_DELAY_MS,
        settings.getLong(Settings.HopsworksSettingKeys.COMMAND_AGENT_HOME_MIGRATION_PERIOD),
        new TimerConfig("agent home migration timer", false));
  }

  @PreDestroy
  public void destroy() {
    try {
      for (Timer timer : timerService.getTimers()) {
        timer.cancel();
      }
    } catch (Exception ignored) {
      // Destroyed during undeploy; nothing left to cancel.
    }
  }

  @Timeout
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void attempt(Timer timer) {
    // Non-primary instances skip the pass entirely; the interval timer keeps firing, so one of
    // them takes over if it becomes primary.
    if (!payaraClusterManager.amIThePrimary()) {
      return;
    }

    int batch = settings.getInt(Settings.HopsworksSettingKeys.COMMAND_AGENT_HOME_BATCH);
    // SCAFFOLD is swept before REFRESH_INSTRUCTIONS, and each sweep has its own page budget of
    // MAX_PAGES_PER_PASS.
    sweep(AgentHomeCommandOp.SCAFFOLD, batch);
    sweep(AgentHomeCommandOp.REFRESH_INSTRUCTIONS, batch);
  }

  /**
   * Queues {@code op} for every member who has no command of that op yet, then
   * does the same again on the next pass if there were too many to do now.
   */
  private void sweep(AgentHomeCommandOp op, int batch) {
    int queued = 0;
    int skipped = 0;
    int failures = 0;

    for (int page = 0; page < MAX_PAGES_PER_PASS; page++) {
      List<ProjectTeam> pending;
      try {
        // The query always starts from the first page: rows queued or skipped drop out of its
        // result, which is what moves the sweep forward. With a batch of 100, a pass reaches at
        // most 500 × 100 = 50,000 members per op.
        pending = commandFacade.findMembersWithoutCommand(op, batch);
      } catch (Exception ex) {
        LOGGER.log(Level.WARNING, "agent home migration (" + op + "): could not query members; will retry", ex);
        return;
      }
      if (pending.isEmpty()) {
        // Not worth a log line when there was nothing to do.
        if (queued + skipped + failures > 0) {
          LOGGER.log(Level.INFO, "agent home migration ({0}): queued={1}, service accounts recorded={2}, "
              + "failed={3}; every member has a command", new Object[]{op, queued, skipped, failures});
        }
        return;
      }
      // A page on which nothing was queued or recorded would be fetched again
      // unchanged; stop the pass instead.
      int progressBefore = queued + skipped;
      for (ProjectTeam member : pending) {
        Users user = member.getUser();
        // A member without a user is neither queued nor skipped, so it keeps coming back; if a
        // whole page is made of such rows, the progress check ends the pass.
        if (user == null) {
          continue;
        }
        try {
          if (operationHandlerHelper.isServiceUser(user.getUsername())) {
            // A service account gets no home directory. Record that, so the
            // query stops offering it to us.
            commandFacade.skip(member.getProject(), user, op);
            skipped++;
            continue;
          }
          // A false return means a command of that op already exists; it counts as neither queued
          // nor skipped.
          if (commandFacade.enqueueOnce(member.getProject(), user, op)) {
            queued++;
          }
        } catch (Exception ex) {
          // A row not queued stays selectable, and the next pass will offer
          // it again.
          failures++;
          LOGGER.log(Level.WARNING, "agent home migration (" + op + "): could not queue "
              + user.getUsername() + " in project " + member.getProject().getName(), ex);
        }
      }
      // Failures do not count as progress: a page where every row failed would be fetched again
      // unchanged and loop until the page budget ran out.
      if (queued + skipped == progressBefore) {
        LOGGER.log(Level.WARNING, "agent home migration ({0}): queued={1}, service accounts recorded={2}, "
            + "failed={3}; a full page failed to queue, retrying next pass",
            new Object[]{op, queued, skipped, failures});
        return;
      }
    }

    // Whoever the budget cut off is still selectable and gets queued by a
    // later pass.
    LOGGER.log(Level.INFO, "agent home migration ({0}): queued={1}, service accounts recorded={2}, "
        + "failed={3}; page budget for this pass spent, continuing next pass",
        new Object[]{op, queued, skipped, failures});
  }
}
