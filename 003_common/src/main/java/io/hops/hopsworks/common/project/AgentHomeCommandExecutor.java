package io.hops.hopsworks.common.project;

import io.hops.hopsworks.common.dao.commands.agent.AgentHomeCommandFacade;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.commands.agent.AgentHomeCommand;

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

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The worker half of the queue: it claims due commands and runs them.
 *
 * <p>The timer reschedules itself once per pass instead of firing on a fixed
 * interval, so a pass never stacks behind the one already running.
 *
 * <p>Nothing is retried within the pass. A command that fails goes back with a
 * retry time and waits for a later pass; a command left in CLAIMED by a pass
 * that died is returned by {@code releaseExpired()} at the start of every pass.
 *
 * <p>Commands run one after another in a single pass.
 */
@Startup
@Singleton
@DependsOn("Settings")
@TransactionAttribute(TransactionAttributeType.NEVER)
public class AgentHomeCommandExecutor {

  private static final Logger LOGGER = Logger.getLogger(AgentHomeCommandExecutor.class.getName());

  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private Settings settings;
  @EJB
  private AgentHomeCommandFacade commandFacade;
  @EJB
  private AgentHomeScaffolder scaffolder;
  @EJB
  private UserHomeOwnershipTransfer homeOwnershipTransfer;
  @Resource
  private TimerService timerService;

  private Timer timer;

  @PostConstruct
  public void init() {
    schedule();
  }

  @PreDestroy
  public void destroy() {
    if (timer != null) {
      try {
        timer.cancel();
      } catch (Exception ignored) {
        // Destroyed during undeploy; nothing left to cancel.
      }
    }
  }

  /**
   * Schedules the next drain, a configured idle delay after the current one.
   * The timer therefore never fires on a fixed interval, and a loop of commands
   * cannot stack a second pass behind the one already running: the next timer
   * is armed only once this pass has returned.
   */
  private void schedule() {
    // The delay is read from settings on every pass, so a changed period takes effect from the
    // next scheduling. The timer is not persistent, so a pass pending at shutdown is not replayed;
    // init() arms a fresh one on startup.
    timer = timerService.createSingleActionTimer(
        settings.getLong(Settings.HopsworksSettingKeys.COMMAND_AGENT_HOME_PROCESS_TIMER_PERIOD),
        new TimerConfig("agent home command executor", false));
  }

  @Timeout
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void process() {
    try {
      // Only the primary drains; the other instances still reschedule in the finally block, so any
      // of them is ready to drain if it becomes primary.
      if (payaraClusterManager.amIThePrimary()) {
        drain();
      }
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "agent home: command pass failed", ex);
    } finally {
      try {
        // This runs whether the pass drained, was skipped or threw. It is the only place that arms
        // the next pass.
        schedule();
      } catch (Exception ex) {
        // Nothing else will remind us to run again.
        LOGGER.log(Level.SEVERE, "agent home: could not reschedule the command pass; the queue will not drain "
            + "again until this instance restarts", ex);
      }
    }
  }

  /**
   * Claims and runs one batch of due commands, one after another. Every
   * command is attempted; a failure is recorded and retried later, without
   * looping within the pass.
   */
  private void drain() {
    // The settings are read once per pass, so a change applies from the next pass and not partway
    // through a batch.
    int batch = settings.getInt(Settings.HopsworksSettingKeys.COMMAND_AGENT_HOME_BATCH);
    long backoffBase = settings.getLong(Settings.HopsworksSettingKeys.COMMAND_AGENT_HOME_RETRY_BACKOFF_BASE);
    long backoffMax = settings.getLong(Settings.HopsworksSettingKeys.COMMAND_AGENT_HOME_RETRY_BACKOFF_MAX);
    long leaseMs = settings.getLong(Settings.HopsworksSettingKeys.COMMAND_AGENT_HOME_CLAIM_LEASE);

    // A CLAIMED row whose lease expired belongs to a pass that is never coming
    // back; return it to the queue before draining.
    int released = commandFacade.releaseExpired();
    if (released > 0) {
      LOGGER.log(Level.INFO, "agent home: returned {0} command(s) with an expired claim to the queue", released);
    }

    for (AgentHomeCommand command : commandFacade.findDue(batch)) {
      // The lease is taken per command, just before it is claimed, so a long run of earlier
      // commands in the batch does not use up this command's lease.
      Date claimedUntil = new Date(System.currentTimeMillis() + leaseMs);
      // claim() must succeed atomically for one pass only; a false return means the row was taken
      // or is no longer due since findDue() read it.
      if (!commandFacade.claim(command.getId(), claimedUntil)) {
        // Another pass got there first; move to the next one.
        continue;
      }
      try {
        run(command);
        // The claim may have lapsed while we ran. If another pass re-claimed
        // the command, it owns the completion from here.
        if (!commandFacade.succeed(command.getId())) {
          LOGGER.log(Level.INFO, "agent home: {0} completed after its claim had lapsed", command);
        }
      } catch (Exception ex) {
        // The same guard as succeed(): a pass whose claim lapsed must not
        // overwrite the live claim of the pass that re-claimed the command.
        if (commandFacade.fail(command.getId(), ex.toString(), backoffBase, backoffMax)) {
          LOGGER.log(Level.WARNING, "agent home: " + command + " failed; will retry", ex);
        } else {
          LOGGER.log(Level.WARNING, "agent home: " + command + " failed after its claim had lapsed; the pass "
              + "that re-claimed it decides the retry", ex);
        }
      }
    }
  }

  private void run(AgentHomeCommand command) throws Exception {
    switch (command.getOp()) {
      case SCAFFOLD: {
        scaffolder.scaffold(command.getProject(), command.getUser());
        break;
      }
      case REFRESH_INSTRUCTIONS: {
        scaffolder.refreshInstructions(command.getProject(), command.getUser());
        break;
      }
      case TRANSFER_HOME: {
        // A TRANSFER_HOME without a new owner is treated as done: run() returns normally, so
        // succeed() removes it instead of retrying it forever.
        if (command.getNewOwner() == null) {
          LOGGER.log(Level.WARNING, "Command {0} transfers a home directory to nobody; dropping it", command.getId());
          break;
        }
        homeOwnershipTransfer.transfer(command.getProject(), command.getUser(), command.getNewOwner());
        break;
      }
      default: {
        // An unknown op throws, so the command goes through fail() and is retried with backoff
        // rather than being lost.
        throw new IllegalStateException("Unknown home-directory command op: " + command.getOp());
      }
    }
  }
}
