package io.hops.hopsworks.common.git;

import io.hops.hopsworks.common.dao.migration.OneTimeMigrationFacade;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.AccessTimeout;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Decodes, once, the git provider secrets that were saved URL encoded before the migration was seeded.
 *
 * <p>The work runs from an interval timer on the primary node and keeps retrying until every secret is handled.
 */
@Startup
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class GitProviderSecretsMigration {

  private static final Logger LOGGER = Logger.getLogger(GitProviderSecretsMigration.class.getName());

  static final String MIGRATION_NAME = "git_provider_secrets_url_decode";
  // Recorded once every secret is decoded, the timer cancels itself.
  static final String COMPLETED_NAME = MIGRATION_NAME + ":completed";

  // A URL encoded triplet
  private static final Pattern ESCAPE = Pattern.compile("%[0-9A-F]{2}");

  private static final long INITIAL_DELAY_MS = 60 * 1000;
  private static final long INTERVAL_MS = 60 * 1000;

  @EJB
  private SecretsController secretsController;
  @EJB
  private OneTimeMigrationFacade oneTimeMigrationFacade;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @Resource
  private TimerService timerService;

  private Timer timer;

  @PostConstruct
  public void init() {
    TimerConfig timerConfig = new TimerConfig();
    timerConfig.setInfo("Decode URL encoded git provider secrets");
    // A non-persistent timer is created again on every start and is not kept across restarts. That
    // is why each tick first checks COMPLETED_NAME, so a finished migration cancels itself at
    // once.
    timerConfig.setPersistent(false);
    this.timer = timerService.createIntervalTimer(INITIAL_DELAY_MS, INTERVAL_MS, timerConfig);
  }

  @PreDestroy
  public void destroy() {
    try {
      if (timer != null) {
        timer.cancel();
      }
    } catch (Exception e) {
      LOGGER.log(Level.FINE, "Could not cancel the git provider secrets migration timer", e);
    }
  }

  /**
   * AccessTimeout -1 makes a tick wait as long as needed for the singleton's lock instead of
   * failing with a timeout.
   */
  @Timeout
  @AccessTimeout(value = -1, unit = TimeUnit.MILLISECONDS)
  public void migrate(Timer timer) {
    // Only the primary does the work. On other nodes every tick returns here and their timers keep
    // firing.
    if (!payaraClusterManager.amIThePrimary()) {
      return;
    }

    Date migrationDate;
    List<Secret> secrets;
    try {
      // Any exception from these reads skips the tick without counting a failure, so the next
      // interval retries from the start.
      if (oneTimeMigrationFacade.recordedOn(COMPLETED_NAME) != null) {
        cancel(timer);
        return;
      }

      migrationDate = oneTimeMigrationFacade.recordedOn(MIGRATION_NAME);
      if (migrationDate == null) {
        // Without a seeded date there is nothing to compare the secrets against. Do not migrate, and do not keep
        // checking on every iteration.
        LOGGER.log(Level.WARNING, "Migration {0} is not seeded, skipping", MIGRATION_NAME);
        cancel(timer);
        return;
      }

      secrets = oneTimeMigrationFacade.findGitProviderSecretsAddedBefore(migrationDate);
    } catch (Exception e) {
      // Try again on the next iteration.
      LOGGER.log(Level.WARNING, "Could not read the git provider secrets to decode", e);
      return;
    }

    // An empty list still falls through to recording COMPLETED_NAME below, so the timer stops
    // after one tick.
    if (secrets.isEmpty()) {
      LOGGER.log(Level.INFO, "No git provider secrets were saved before {0}, nothing to decode", migrationDate);
    } else {
      LOGGER.log(Level.INFO, "Migrating {0} git provider secrets saved before {1}", new Object[]{secrets.size(),
          migrationDate});
    }

    int decoded = 0;
    int failed = 0;
    for (Secret secret : secrets) {
      try {
        // A secret that was left as it is, or already recorded by another pass, returns false and does not count as
        // failed. Failures are retried on the next iteration.
        if (decode(secret)) {
          decoded += 1;
        }
      } catch (Exception e) {
        failed += 1;
        LOGGER.log(Level.WARNING, "Could not decode " + describe(secret), e);
      }
    }

    if (decoded > 0 || failed > 0) {
      LOGGER.log(Level.INFO, "Decoded {0} git provider secrets, {1} left to retry", new Object[]{decoded, failed});
    }

    // Only when every secret is handled, otherwise the failures never get looked at again.
    if (failed == 0) {
      oneTimeMigrationFacade.record(COMPLETED_NAME);
      cancel(timer);
    }
  }

  /**
   * Reads a secret and, when its value is URL encoded, writes it back decoded. Returns whether this call rewrote it.
   */
  private boolean decode(Secret secret) throws Exception {
    String recordName = recordName(secret);
    LOGGER.log(Level.INFO, "Migrating {0}", describe(secret));

    String encoded = secretsController.decryptSecret(secret);
    String decoded = canonicalDecode(encoded);
    if (decoded == null) {
      // Not URL encoded, or not in the canonical form. Record it so it is not looked at again.
      oneTimeMigrationFacade.record(recordName);
      LOGGER.log(Level.INFO, "Left {0} as it is, its value does not look URL encoded", describe(secret));
      return false;
    }

    // False when another pass already recorded this secret.
    boolean decodedNow = oneTimeMigrationFacade.rewriteSecret(recordName, secret.getId(),
        secretsController.encryptSecret(decoded));
    if (decodedNow) {
      LOGGER.log(Level.INFO, "Decoded {0}", describe(secret));
    } else {
      LOGGER.log(Level.INFO, "Left {0} to the pass that had already recorded it", describe(secret));
    }
    return decodedNow;
  }

  private static String describe(Secret secret) {
    return "git provider secret " + secret.getId().getName() + " of user " + secret.getId().getUid();
  }

  /**
   * The name this secret is recorded under once it is handled.
   */
  static String recordName(Secret secret) {
    return MIGRATION_NAME + ":" + secret.getId().getUid() + ":" + secret.getId().getName();
  }

  /**
   * Returns the URL decoded value when the value contains escapes and encoding the decoded value gives back exactly
   * the value. Otherwise returns null, and the value is left as it is.
   */
  static String canonicalDecode(String value) {
    // Only uppercase hex escapes count. A value like "a%2fb" has no match and is left untouched.
    if (value == null || !ESCAPE.matcher(value).find()) {
      return null;
    }

    String decoded;
    try {
      // For example, "p%40ss" decodes to "p@ss". A '+' also decodes to a space, so "a+b%21"
      // becomes "a b!".
      decoded = URLDecoder.decode(value, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      // An escape that is not an encoding, `URLDecoder` throws instead of keeping it.
      return null;
    }
    // The decoded value is the one to write back only when encoding it gives the value as it was saved.
    return URLEncoder.encode(decoded, StandardCharsets.UTF_8).equals(value) ? decoded : null;
  }

  private void cancel(Timer timer) {
    timer.cancel();
    // Cleared so destroy does not cancel a timer that is already gone.
    this.timer = null;
  }
}
