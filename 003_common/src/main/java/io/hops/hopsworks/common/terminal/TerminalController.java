package io.hops.hopsworks.common.terminal;

import io.hops.hopsworks.api.auth.UserUtilities;
import io.hops.hopsworks.common.dao.terminal.TerminalSessionFacade;
import io.hops.hopsworks.common.jwt.JWTTokenWriter;
import io.hops.hopsworks.common.jwt.ServiceJWT;
import io.hops.hopsworks.common.util.DateUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.jwt.JWTController;
import io.hops.hopsworks.jwt.SignatureAlgorithm;
import io.hops.hopsworks.jwt.exception.JWTException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;
import io.hops.hopsworks.persistence.entity.terminal.TerminalSession;
import io.hops.hopsworks.persistence.entity.terminal.TerminalType;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Controller for web terminal operations.
 * Handles session management, secret generation, and lifecycle.
 * All provider-specific operations are delegated to TerminalManager implementations.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TerminalController {

  private static final Logger LOGGER = Logger.getLogger(TerminalController.class.getName());

  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  @EJB
  private TerminalSessionFacade terminalSessionFacade;
  
  @EJB
  private JWTController jwtController;
  
  @EJB
  private Settings settings;
  
  @EJB
  private UserUtilities userUtilities;
  
  @Inject
  private TerminalManager terminalManager;
  
  @Inject
  private JWTTokenWriter jwtTokenWriter;

  private int getSessionHours() {
    return settings.getInt(
        io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.TERMINAL_SESSION_HOURS);
  }

  /**
   * Resolve a caller-supplied session length in hours, or fall back to the platform default
   * when null. Throws when the requested value is out of bounds.
   */
  int resolveHours(Integer requested) throws ServiceException {
    // A null request means the caller did not ask for a length, so the configured default is used
    // without checking it against the maximum.
    if (requested == null) {
      return getSessionHours();
    }
    int max = settings.getInt(
        io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.TERMINAL_SESSION_MAX_HOURS);
    // Both bounds are inclusive; with a maximum of 24, values 1 through 24 pass and 0 or 25 are
    // rejected before any session or token work starts.
    if (requested < 1 || requested > max) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.TERMINAL_INVALID_HOURS, Level.FINE,
          "hours must be between 1 and " + max + " but was " + requested);
    }
    return requested;
  }

  /**
   * Start a new terminal session for the given project and user.
   *
   * @param project project for the session
   * @param user user initiating the session
   * @return TerminalSession with connection information
   * @throws ServiceException if session cannot be started
   */
  public TerminalSession start(Project project, Users user) throws ServiceException {
    return start(project, user, null, null);
  }

  /**
   * Start a new terminal session for the given project and user with optional resource configuration.
   *
   * @param project project for the session
   * @param user user initiating the session
   * @param resourceConfig optional resource configuration (CPU/memory), can be null for defaults
   * @return TerminalSession with connection information
   * @throws ServiceException if session cannot be started
   */
  public TerminalSession start(Project project, Users user, DockerResourcesConfiguration resourceConfig)
      throws ServiceException {
    return start(project, user, resourceConfig, null);
  }

  /**
   * Start a new terminal session for the given project and user with optional resource configuration
   * and terminal type.
   *
   * @param project project for the session
   * @param user user initiating the session
   * @param resourceConfig optional resource configuration (CPU/memory), can be null for defaults
   * @param terminalType the type of terminal to start (PYTHON, SPARK, or SHELL), defaults to PYTHON if null
   * @return TerminalSession with connection information
   * @throws ServiceException if session cannot be started
   */
  public TerminalSession start(Project project, Users user, DockerResourcesConfiguration resourceConfig,
      TerminalType terminalType) throws ServiceException {
    return start(project, user, resourceConfig, terminalType, null, null);
  }

  /**
   * Start a new terminal session with optional Spark properties and time zone,
   * using the platform default session length.
   */
  public TerminalSession start(Project project, Users user, DockerResourcesConfiguration resourceConfig,
      TerminalType terminalType, Map<String, String> sparkProperties, String tz) throws ServiceException {
    return start(project, user, resourceConfig, terminalType, sparkProperties, tz, null);
  }

  /**
   * Start a new terminal session with optional Spark properties and an explicit session-length
   * in hours (null = platform default; otherwise validated 1..MAX).
   */
  public TerminalSession start(Project project, Users user, DockerResourcesConfiguration resourceConfig,
      TerminalType terminalType, Map<String, String> sparkProperties, String tz, Integer hours)
      throws ServiceException {
    int sessionHours = resolveHours(hours);
    // Default to PYTHON if terminalType is null
    TerminalType effectiveType = terminalType != null ? terminalType : TerminalType.PYTHON;

    // Check current pod status - if TERMINATING, reject; if not found, proceed
    TerminalManager.StatusPhase currentStatus = terminalManager.getStatus(project, user).getPhase();
    // Only TERMINATING blocks a new start; every other phase, including NOT_FOUND and ERROR, falls
    // through to the session lookup below.
    if (currentStatus == TerminalManager.StatusPhase.TERMINATING) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.INFO,
          "Previous terminal session is still terminating. Please wait a moment and try again.",
          "Pod in TERMINATING state for project " + project.getName() + ", user " + user.getEmail());
    }
    // Note: NOT_FOUND is fine - pod doesn't exist, we'll create a new one

    // Check for existing session
    Optional<TerminalSession> existing = terminalSessionFacade.findByProjectUser(project, user);
    if (existing.isPresent()) {
      TerminalSession session = existing.get();

      // If pod is ready, return existing session
      if (terminalManager.isReady(project, user)) {
        LOGGER.log(Level.INFO, "Returning existing terminal session for project {0}, user {1}",
            new Object[]{project.getName(), user.getEmail()});
        return session;
      }

      // Pod not ready - clean up orphan DB session and continue to create new one
      // This handles cases where DB record exists but pod doesn't (crash, eviction, etc.)
      LOGGER.log(Level.INFO, "Cleaning up orphaned terminal session for project {0}, user {1}",
          new Object[]{project.getName(), user.getEmail()});
      // The stale record is removed before a new one is saved, which keeps at most one session per
      // project and user in the database.
      terminalSessionFacade.remove(session);
    }
    
    // Cleanup any stale resources (k8s deployment exists but DB session missing)
    // This handles recovery after hopsworks restart/crash
    try {
      // Failures here are logged and swallowed on purpose, because leftover resources must not
      // stop the user from getting a fresh terminal.
      terminalManager.cleanupStaleResources(project, user);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to cleanup stale terminal resources for user " + user.getEmail()
          + " in project " + project.getName() + ", proceeding with start", e);
    }

    // Generate secret and token
    byte[] secretBytes = new byte[32];
    // Thirty-two random bytes are hashed to a 64 character hex string, which is the secret used
    // when the manager does not return its own.
    SECURE_RANDOM.nextBytes(secretBytes);
    String secret = DigestUtils.sha256Hex(secretBytes);
    // The token hashes the secret together with the current time, so two starts with the same
    // secret still get different tokens.
    String token = DigestUtils.sha256Hex(secret + System.currentTimeMillis());

    // Calculate expiration
    Date expires = calculateExpiration(sessionHours);

    // Materialize JWT so it's available when the session is registered
    materializeJWT(project, user, expires);

    // Start terminal (returns host, port, cid and optionally a secret)
    TerminalManager.TerminalInfo info = terminalManager.start(project, user, resourceConfig, effectiveType,
        sparkProperties, tz);

    // Use secret from TerminalManager response if available,
    // otherwise use locally generated secret (fallback)
    if (info.getSecret() != null && !info.getSecret().isEmpty()) {
      // A secret from the manager wins over the local one because the running terminal was
      // configured with it; an empty string counts as absent.
      secret = info.getSecret();
    }

    // Save session to database (includes resource configuration and terminal type)
    TerminalSession session = terminalSessionFacade.save(
        project, user, secret, info.getHost(), info.getPort(), token, info.getCid(), expires, resourceConfig,
        effectiveType);

    // Set Spark-specific fields if terminal type is SPARK
    if (effectiveType == TerminalType.SPARK && sparkProperties != null) {
      // Extract executor details from Spark properties
      try {
        // These fields are filled only after the first save, so a parse failure leaves the session
        // saved without executor details rather than failing the start.
        String numExecutors = sparkProperties.get("spark.executor.instances");
        if (numExecutors != null) {
          session.setNumExecutors(Integer.parseInt(numExecutors));
        }
        
        String execCores = sparkProperties.get("spark.executor.cores");
        if (execCores != null) {
          session.setExecutorCores(new BigDecimal(execCores));
        }
        
        String execMemory = sparkProperties.get("spark.executor.memory");
        if (execMemory != null) {
          // Convert a memory string like "1024m" or "4g" to megabytes
          session.setExecutorMemory(parseMemoryMb(execMemory));
        }
        
        terminalSessionFacade.update(session);
      } catch (NumberFormatException e) {
        LOGGER.log(Level.WARNING, "Failed to parse Spark executor properties", e);
      }
    }

    LOGGER.log(Level.INFO, "Started terminal session for project {0}, user {1}, type {2}, resources: {3}", 
        new Object[]{project.getName(), user.getEmail(), effectiveType, 
            resourceConfig != null ? resourceConfig.getCores() + " cores, " + resourceConfig.getMemory() + "Mi" 
                : "default"});

    return session;
  }

  /**
   * Stop a terminal session by CID.
   *
   * @param project project for the session
   * @param user user who owns the session
   * @param session the session to stop
   * @throws ServiceException if stop fails
   */
  public void stop(Project project, Users user, TerminalSession session) throws ServiceException {
    // Stop terminal container/deployment
    terminalManager.stop(project, user, session.getCid());

    // Remove from database
    terminalSessionFacade.remove(session);

    // The container is stopped before the record is removed, so if stopping throws, the record
    // remains and a later cleanup can try again.
    LOGGER.log(Level.INFO, "Stopped terminal session for project {0}, user {1}",
        new Object[]{project.getName(), user.getEmail()});
  }

  /**
   * Force stop the terminal of a user in a project without a known CID (fallback method).
   *
   * @param project project for the session
   * @param user user for the session
   * @throws ServiceException if stop fails
   */
  public void forceStop(Project project, Users user) throws ServiceException {
    // Used when no cid is known; the database record is removed only after the manager stop
    // succeeds.
    terminalManager.stop(project, user);

    // Clean up database if exists
    Optional<TerminalSession> session = terminalSessionFacade.findByProjectUser(project, user);
    session.ifPresent(terminalSessionFacade::remove);

    LOGGER.log(Level.INFO, "Force-stopped terminal for project {0}, user {1}",
        new Object[]{project.getName(), user.getEmail()});
  }

  /**
   * Check if terminal is ready.
   *
   * @param project project for the session
   * @param user user for the session
   * @return true if terminal is ready to accept connections
   */
  public boolean isReady(Project project, Users user) {
    return terminalManager.isReady(project, user);
  }

  /**
   * Clean up expired sessions.
   */
  public void cleanupExpiredSessions() {
    List<TerminalSession> expired = terminalSessionFacade.findExpired();
    // Each session is handled in its own try block so one failing stop does not keep the remaining
    // expired sessions from being cleaned up.
    for (TerminalSession session : expired) {
      try {
        terminalManager.stop(session.getProject(), session.getUser(), session.getCid());
        terminalSessionFacade.remove(session);
        LOGGER.log(Level.INFO, "Cleaned up expired terminal session {0}", session.getCid());
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Failed to cleanup terminal session " + session.getCid(), e);
      }
    }
  }

  /**
   * Shutdown all terminal sessions for a project.
   *
   * @param project project to shutdown sessions for
   */
  public void shutdownProject(Project project) {
    List<TerminalSession> sessions = terminalSessionFacade.findByProject(project);
    for (TerminalSession session : sessions) {
      // A failed stop skips the record removal for that session only, leaving it for a later
      // attempt.
      try {
        terminalManager.stop(project, session.getUser(), session.getCid());
        terminalSessionFacade.remove(session);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Failed to shutdown terminal session " + session.getCid(), e);
      }
    }
  }

  /**
   * Refresh JWT tokens for all active terminal sessions.
   */
  public void refreshExpiringSessions() {
    // Get all active sessions (not expired)
    List<TerminalSession> activeSessions = terminalSessionFacade.findActive();
    
    for (TerminalSession session : activeSessions) {
      try {
        // Errors are logged per session so one failed renewal does not stop the others.
        refreshToken(session);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Failed to refresh token for terminal session " + session.getCid(), e);
      }
    }
  }

  /**
   * Renew the JWT written for the user and project of this terminal session,
   * extending its expiration by the configured JWT lifetime.
   *
   * @param session terminal session to renew
   */
  public void refreshToken(TerminalSession session) throws ServiceException {
    Project project = session.getProject();
    Users user = session.getUser();

    LocalDateTime now = DateUtils.getNow();
    long jwtLifetimeMs = settings.getLong(
        io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.JWT_LIFETIME_MS);
    // The new expiry counts from now, not from the old token expiry; with a lifetime of 3600000 ms
    // a renewal at 10:00 yields 11:00.
    LocalDateTime newExpiry = now.plus(jwtLifetimeMs, ChronoUnit.MILLIS);
    Date newExpiryDate = DateUtils.localDateTime2Date(newExpiry);

    try {
      String currentToken = jwtTokenWriter.readToken(project, user);
      String newToken = jwtController.renewToken(currentToken, newExpiryDate,
          DateUtils.localDateTime2Date(now), false, new java.util.HashMap<>(3));

      ServiceJWT renewed = new ServiceJWT(project, user, newExpiry);
      renewed.token = newToken;
      jwtTokenWriter.writeToken(renewed);
    } catch (JWTException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.TERMINAL_ERROR, Level.SEVERE,
          "Failed to renew terminal JWT", e.getMessage(), e);
    }
  }

  /**
   * Extend session expiration by the default session length.
   *
   * @param session the session to extend
   */
  public void extendSession(TerminalSession session) {
    extendBy(session, getSessionHours());
  }

  /**
   * Extend session expiration by {@code hours} (or the default when null; rejected when invalid).
   * Extends from the current expiration (preserving a longer expiry) or from now if already expired.
   */
  public void extendSession(TerminalSession session, Integer hours) throws ServiceException {
    // Validation happens here, so an out-of-range hours value throws before the session is
    // changed.
    extendBy(session, resolveHours(hours));
  }

  private void extendBy(TerminalSession session, int hours) {
    // The long literals keep the multiplication in long arithmetic; 24 hours gives 86400000 ms.
    long extension = hours * 3600L * 1000L;
    Date expires = session.getExpires();
    // An unexpired session grows from its current end, an expired one from now; a session ending
    // in 2 hours extended by 4 ends in 6 hours.
    Date base = expires.after(new Date()) ? expires : new Date();
    Date newExpires = new Date(base.getTime() + extension);
    session.setExpires(newExpires);
    terminalSessionFacade.update(session);
    LOGGER.log(Level.INFO, "Extended terminal session {0} by {1} hours, new expiry: {2}",
        new Object[]{session.getCid(), hours, newExpires});
  }

  /**
   * Reconcile database state with actual Kubernetes deployments.
   * Removes orphaned database sessions and Kubernetes resources.
   * 
   * The term "orphan" means: resources exist in K8s/DB that have no corresponding record.
   */
  public void reconcile() {
    // The cid set is built before any removals below, so deployments whose DB record is removed in
    // the first pass still count as known in the second pass during this run.
    List<TerminalSession> allSessions = terminalSessionFacade.findAll();
    Set<String> allKnownCids = allSessions.stream()
        .map(TerminalSession::getCid)
        .collect(Collectors.toSet());
    
    // Group sessions by project
    Map<Project, List<TerminalSession>> sessionsByProject = allSessions.stream()
        .collect(Collectors.groupingBy(TerminalSession::getProject));
    
    int orphanDbCount = 0;
    int orphanK8sCount = 0;
    
    // Grace period for newly created sessions - don't remove DB records for pods
    // that were just created and may not be ready yet.
    long graceMillis = TimeUnit.MINUTES.toMillis(3);
    long now = System.currentTimeMillis();

    // For each project's sessions: remove DB records whose pod is not ready
    for (Map.Entry<Project, List<TerminalSession>> entry : sessionsByProject.entrySet()) {
      Project project = entry.getKey();
      List<TerminalSession> projectSessions = entry.getValue();

      for (TerminalSession session : projectSessions) {
        // Skip recently created sessions (grace period for pod startup)
        if (session.getCreated() != null && (now - session.getCreated().getTime()) < graceMillis) {
          continue;
        }

        if (!terminalManager.isReady(project, session.getUser())) {
          LOGGER.log(Level.INFO, "Removing orphan DB session {0} (pod not found) for project {1}, user {2}",
              new Object[]{session.getCid(), project.getName(), session.getUser().getEmail()});
          terminalSessionFacade.remove(session);
          orphanDbCount++;
        }
      }
    }
    
    // Now find K8s resources that have no DB record and delete them
    // This catches orphaned K8s resources from failed starts, manual DB deletions, etc.
    //
    // All orphan detection is delegated to terminalManager — no provider-specific
    // parsing (slashes vs dots, namespace conventions, etc.) leaks into this class.
    Map<String, List<String>> allDeployments = terminalManager.findAllTerminalDeployments();

    for (Map.Entry<String, List<String>> entry : allDeployments.entrySet()) {
      String namespace = entry.getKey();
      // deployment names are returned by the manager (not parsed here)
      for (String deploymentName : entry.getValue()) {
        // Deployment names are matched directly against stored cids, so the manager must report
        // names in the same form it returned as cid from start.
        if (!allKnownCids.contains(deploymentName)) {
          LOGGER.log(Level.INFO, "Deleting orphan K8s resources {0} in namespace {1} (no DB session)",
              new Object[]{deploymentName, namespace});
          terminalManager.deleteOrphanedResourcesByNamespace(namespace, deploymentName);
          orphanK8sCount++;
        }
      }
    }
    
    if (orphanDbCount > 0 || orphanK8sCount > 0) {
      LOGGER.log(Level.INFO, "Reconciliation complete: removed {0} orphan DB sessions, {1} orphan K8s resources",
          new Object[]{orphanDbCount, orphanK8sCount});
    }
  }

  /**
   * Convert a Spark memory string (k, m, g or t suffix; no suffix means megabytes) to megabytes.
   */
  private static int parseMemoryMb(String memory) {
    String s = memory.trim().toLowerCase();
    int value = Integer.parseInt(s.replaceAll("[^0-9]", ""));
    if (s.endsWith("g") || s.endsWith("gb")) {
      return value * 1024;
    }
    if (s.endsWith("t") || s.endsWith("tb")) {
      return value * 1024 * 1024;
    }
    if (s.endsWith("k") || s.endsWith("kb")) {
      return value / 1024;
    }
    return value;
  }

  /**
   * Calculate expiration date from now.
   */
  private Date calculateExpiration(int hours) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    // Adding to HOUR_OF_DAY moves the time forward by whole hours and rolls over into following
    // days, so 30 hours from 22:00 lands at 04:00 two days later.
    cal.add(Calendar.HOUR_OF_DAY, hours);
    return cal.getTime();
  }

  /**
   * Create and materialize a JWT for the terminal session.
   * This ensures the JWT is available when the terminal starts.
   *
   * @param project project for the session
   * @param user user for the session
   * @param expiration expiration date
   * @throws ServiceException if JWT creation fails
   */
  private void materializeJWT(Project project, Users user, Date expiration) throws ServiceException {
    try {
      LocalDateTime expirationDate = DateUtils.date2LocalDateTime(expiration);
      
      // Get user roles
      String[] rolesArray = userUtilities.getUserRoles(user).toArray(new String[0]);
      
      // Create audience
      String[] audience = new String[]{"api"};
      
      // Create claims
      Map<String, Object> claims = new HashMap<>(3);
      // The claim and the createToken flag both mark the token non-renewable; it lives only until
      // the session expiry unless refreshToken replaces it.
      claims.put("renewable",
          false);
      claims.put("expLeeway",
          settings.getInt(Settings.HopsworksSettingKeys.JWT_EXP_LEEWAY_SEC));
      claims.put("roles", rolesArray);
      
      String token = jwtController.createToken(
          settings.getString(Settings.HopsworksSettingKeys.JWT_SIGNING_KEY_NAME),
          false, // Always non-renewable for terminal
          settings.getString(Settings.HopsworksSettingKeys.JWT_ISSUER_KEY),
          audience,
          DateUtils.localDateTime2Date(expirationDate),
          DateUtils.localDateTime2Date(DateUtils.getNow()),
          user.getUsername(),
          claims,
          SignatureAlgorithm.valueOf(settings.getString(Settings.HopsworksSettingKeys.JWT_SIGNATURE_ALGORITHM))
      );
      
      // Create ServiceJWT with expiration
      ServiceJWT serviceJWT = new ServiceJWT(project, user, expirationDate);
      // The token is written before the manager starts the terminal so it already exists when the
      // terminal first needs it.
      serviceJWT.token = token;
      
      // Write JWT
      jwtTokenWriter.writeToken(serviceJWT);

      LOGGER.log(Level.INFO, "Materialized JWT for terminal session, project {0}, user {1}",
          new Object[]{project.getName(), user.getEmail()});
      
    } catch (NoSuchAlgorithmException | JWTException e) {
      throw new ServiceException(
          io.hops.hopsworks.restutils.RESTCodes.ServiceErrorCode.TERMINAL_ERROR,
          java.util.logging.Level.SEVERE, "Could not create terminal JWT", e.getMessage(), e);
    }
  }
}
