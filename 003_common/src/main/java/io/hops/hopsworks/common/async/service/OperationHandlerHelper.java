/*
 * Runs one queued OperationLog through every injected handler of one kind (user, project, online
 * feature store or dataset) and returns one OperationLogServiceStatus per handler it acts on. The
 * four run methods share one loop: a disabled service, or one whose stored status is SUCCESS or
 * SKIPPED, is passed over; one not yet due for retry keeps its stored status; otherwise the
 * operation type picks the handler method to call. Retry timing comes from the attempt count and
 * update time in the operation's stored statuses. Nothing is saved here; the caller receives the
 * collected statuses.
 */
package io.hops.hopsworks.common.async.service;

import io.hops.hopsworks.common.async.service.exception.HandlerException;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.async.service.OperationLog;
import io.hops.hopsworks.persistence.entity.async.service.OperationLogServiceStatus;
import io.hops.hopsworks.persistence.entity.async.service.OperationStatus;
import io.hops.hopsworks.restutils.RESTException;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.enterprise.inject.Instance;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
public class OperationHandlerHelper {

  private final Logger LOGGER = Logger.getLogger(OperationHandlerHelper.class.getName());
  /**
   * From RETRY_THRESHOLD attempts on, retries wait for a backoff that starts at
   * BASE_BACKOFF_SECONDS and never exceeds MAX_BACKOFF_SECONDS, 86400 seconds or one day.
   */
  private static final int RETRY_THRESHOLD = 10;
  private static final long MAX_BACKOFF_SECONDS = 24 * 60 * 60L;
  private static final long BASE_BACKOFF_SECONDS = 60L;


  @EJB
  private Settings settings;

  /**
   * The fixed names onlinefs and srvmanager count as service users, as does the name in the
   * Airflow user setting, which is read on each call.
   */
  public boolean isServiceUser(String username) {
    String airflowUser = settings.getString(Settings.HopsworksSettingKeys.AIRFLOW_USER);
    return "onlinefs".equals(username)
        || "srvmanager".equals(username)
        || airflowUser.equals(username);
  }

  /**
   * The result holds at most one entry per handler and is empty when every handler is disabled or
   * already done.
   */
  public Collection<OperationLogServiceStatus> runUserOperationHandlers(Instance<UserOperationHandler> handlers,
                                                                        OperationLog op) {
    Collection<OperationLogServiceStatus> statuses = new ArrayList<>();
    for (UserOperationHandler handler : handlers) {
      // A stored SUCCESS or SKIPPED for this service, or for the service named All, means the work
      // is done, so the handler is not called again and adds no status.
      if (!handler.isServiceEnabled() || succeededOrSkipped(op, handler.getServiceName())) {
        continue;
      }

      // When a retry is not yet due, the stored status is passed back unchanged so the caller
      // still sees this service in the result.
      if (!shouldRetry(op, handler.getServiceName())) {
        // return db status
        OperationLogServiceStatus status = getOpLogStatus(op, handler.getServiceName());
        if (status != null) {
          statuses.add(status);
        }
        continue;
      }
      try {
        HandlerStatus status;
        // Only the three user operations are dispatched; any other type throws a HandlerException,
        // which the catch below records as a FAILURE for this service.
        switch (op.getOperation()) {
          case CREATE_USER:
            status = handler.createUser(op.getUserId(), op.getUserGroups());
            break;
          case UPDATE_USER:
            status = handler.updateUser(op.getUserId(), op.getUserGroups());
            break;
          case REMOVE_USER:
            status = handler.removeUser(op.getUserId(), op.getUsername());
            break;
          default:
            throw new HandlerException(Level.SEVERE,
              "Unsupported operation type: " + op.getOperation());
        }

        // On success the handler's message goes in the third constructor argument and the second
        // is null; the failure branch puts the error text second and null third.
        statuses.add(new OperationLogServiceStatus(handler.getServiceName(), null,
            status.getMessage(), status.getStatus(), op));
      } catch (Exception e) {
        // Any exception, runtime ones included, becomes a FAILURE entry instead of ending the
        // loop, so the remaining handlers still run for this operation.
        logException(op.toString(), handler.getClassName(), e);
        statuses.add(new OperationLogServiceStatus(handler.getServiceName(),
           getErrorMsg(handler.getClassName(), e), null, OperationStatus.FAILURE, op));
      }
    }

    return statuses;
  }

  /**
   * Same flow as the user handlers, dispatching the five project operations; member operations
   * also pass the operation's member role and service-user flag.
   */
  public Collection<OperationLogServiceStatus> runProjectOperationHandlers(
      Instance<ProjectOperationHandler> handlers,
      OperationLog op) {
    Collection<OperationLogServiceStatus> statuses = new ArrayList<>();
    for (ProjectOperationHandler handler : handlers) {
      if (!handler.isServiceEnabled() || succeededOrSkipped(op, handler.getServiceName())) {
        continue;
      }

      if (!shouldRetry(op, handler.getServiceName())) {
        // return db status
        OperationLogServiceStatus status = getOpLogStatus(op, handler.getServiceName());
        if (status != null) {
          statuses.add(status);
        }
        continue;
      }
      try {
        HandlerStatus status;
        switch (op.getOperation()) {
          case CREATE_PROJECT:
            status = handler.createProject(op.getProjectId());
            break;
          case DELETE_PROJECT:
            status = handler.deleteProject(op.getProjectId(), op.getProjectName());
            break;
          case ADD_MEMBER:
            status = handler.addMember(op.getProjectId(), op.getUserId(), op.getMemberRole(),
                op.isServiceUser());
            break;
          case UPDATE_MEMBER:
            status = handler.updateMember(op.getProjectId(), op.getUserId(), op.getMemberRole(),
                op.isServiceUser());
            break;
          case REMOVE_MEMBER:
            status = handler.removeMember(op.getProjectId(), op.getUserId(), op.isServiceUser());
            break;
          default:
            throw new HandlerException(Level.SEVERE,
                "Unsupported operation type: " + op.getOperation());
        }
        statuses.add(new OperationLogServiceStatus(handler.getServiceName(), null,
            status.getMessage(), status.getStatus(), op));
      } catch (Exception e) {
        logException(op.toString(), handler.getClassName(), e);
        statuses.add(new OperationLogServiceStatus(handler.getServiceName(),
            getErrorMsg(handler.getClassName(), e), null, OperationStatus.FAILURE, op));
      }
    }

    return statuses;
  }

  /**
   * Same flow for the four online feature store operations; user and database names come from the
   * operation log.
   */
  public Collection<OperationLogServiceStatus> runOnlinefsOperationHandlers(
      Instance<OnlinefsOperationHandler> handlers, OperationLog op) {
    Collection<OperationLogServiceStatus> statuses = new ArrayList<>();

    for (OnlinefsOperationHandler handler : handlers) {
      if (!handler.isServiceEnabled() || succeededOrSkipped(op, handler.getServiceName())) {
        continue;
      }

      if (!shouldRetry(op, handler.getServiceName())) {
        // return db status
        OperationLogServiceStatus status = getOpLogStatus(op, handler.getServiceName());
        if (status != null) {
          statuses.add(status);
        }
        continue;
      }

      try {
        HandlerStatus status;
        switch (op.getOperation()) {
          case ONLINE_FS_DB_CREATE_USER:
            status = handler.onlineFsDbCreateUser(op.getProjectId(), op.getUserId(), op.getOnlineFsUser(),
                op.isServiceUser());
            break;
          case ONLINE_FS_DB_REMOVE_USER:
            status = handler.onlineFsDbRemoveUser(op.getProjectId(), op.getUserId(), op.getOnlineFsUser(),
                op.getMemberRole(), op.isServiceUser());
            break;
          case ONLINE_FS_DB_GRANT_PRIVILEGES:
            status = handler.onlineFsDbGrantPrivileges(op.getProjectId(), op.getUserId(), op.getOnlineFsDb(),
                op.getOnlineFsUser(), op.isServiceUser());
            break;
          case ONLINE_FS_DB_REVOKE_PRIVILEGES:
            status = handler.onlineFsDbRevokePrivileges(op.getProjectId(), op.getUserId(), op.getOnlineFsDb(),
                op.getOnlineFsUser(), op.isServiceUser());
            break;
          default:
            throw new HandlerException(Level.SEVERE,
                "Unsupported operation type: " + op.getOperation());
        }
        statuses.add(new OperationLogServiceStatus(handler.getServiceName(), null,
            status.getMessage(), status.getStatus(), op));
      } catch (Exception e) {
        logException(op.toString(), handler.getClassName(), e);
        statuses.add(new OperationLogServiceStatus(handler.getServiceName(),
            getErrorMsg(handler.getClassName(), e), null, OperationStatus.FAILURE, op));
      }
    }

    return statuses;
  }

  /**
   * Same flow for dataset share and unshare; both pass the dataset, target project and permission
   * from the operation.
   */
  public Collection<OperationLogServiceStatus> runDatasetOperationHandlers(
      Instance<DatasetOperationHandler> handlers, OperationLog op) {
    Collection<OperationLogServiceStatus> statuses = new ArrayList<>();

    for (DatasetOperationHandler handler : handlers) {
      if (!handler.isServiceEnabled() || succeededOrSkipped(op, handler.getServiceName())) {
        continue;
      }

      if (!shouldRetry(op, handler.getServiceName())) {
        // return db status
        OperationLogServiceStatus status = getOpLogStatus(op, handler.getServiceName());
        if (status != null) {
          statuses.add(status);
        }
        continue;
      }

      try {
        HandlerStatus status;
        switch (op.getOperation()) {
          case SHARE_DATASET:
            status = handler.shareDataset(op.getProjectId(), op.getUserId(), op.getSharedDatasetId(),
                op.getSharedWithProjectId(), op.getPermission(), op.isServiceUser());
            break;
          case UNSHARE_DATASET:
            status = handler.unshareDataset(op.getProjectId(), op.getUserId(), op.getSharedDatasetId(),
                op.getSharedWithProjectId(), op.getPermission(), op.isServiceUser());
            break;
          default:
            throw new HandlerException(Level.SEVERE,
                "Unsupported operation type: " + op.getOperation());
        }
        statuses.add(new OperationLogServiceStatus(handler.getServiceName(), null,
            status.getMessage(), status.getStatus(), op));
      } catch (Exception e) {
        logException(op.toString(), handler.getClassName(), e);
        statuses.add(new OperationLogServiceStatus(handler.getServiceName(),
            getErrorMsg(handler.getClassName(), e), null, OperationStatus.FAILURE, op));
      }
    }

    return statuses;
  }

  /**
   * Takes the developer message of a RESTException, or its user message when that is null; for any
   * other exception it takes the exception message. It then adds one Caused by line for each cause
   * in the chain that has a message. Example: X caused by Y gives Handler: Name failed: X followed
   * by a line Caused by: Y.
   */
  private String getErrorMsg(String className, Exception ex) {
    StringBuilder msg = new StringBuilder(String.valueOf(ex.getMessage()));
    if (ex instanceof RESTException) {
      RESTException restException = (RESTException) ex;
      msg = new StringBuilder(restException.getDevMsg() != null ?
          restException.getDevMsg() : restException.getUsrMsg());
    }
    while (ex.getCause() != null) {
      ex = (Exception) ex.getCause();
      if (ex.getMessage() != null) {
        msg.append("\n Caused by: ").append(ex.getMessage());
      }
    }
    return "Handler: " + className + " failed: " + msg;
  }

  /**
   * A HandlerException sets its own level, with the stack trace logged only at SEVERE or WARNING;
   * any other exception is logged at SEVERE with its stack trace.
   */
  private void logException(String operation, String className, Exception ex) {
    String logMsg = "Error in user account operation handler: " + className +
        " during operation: " + operation +
        ". Error: " + ex.getMessage();

    if (ex instanceof HandlerException) {
      HandlerException he = (HandlerException) ex;
      if (Level.SEVERE.equals(he.getLogLevel()) || Level.WARNING.equals(he.getLogLevel())) {
        LOGGER.log(he.getLogLevel(), logMsg, ex);
      } else {
        LOGGER.log(he.getLogLevel(), logMsg);
      }
    } else {
      LOGGER.log(Level.SEVERE, logMsg, ex);
    }
  }

  /**
   * A null or empty status collection means nothing has run yet, so the handler is eligible.
   */
  private boolean succeededOrSkipped(OperationLog op, String serviceName) {
    Collection<OperationLogServiceStatus> statuses = op.getOperationLogServiceStatusCollection();
    if (statuses == null || statuses.isEmpty()) {
      return false;
    }

    return statuses.stream().anyMatch(status ->
        // if failed / pending status then retry
        (status.getService().equals(serviceName) || status.getService().equals("All")) &&
            (status.getStatus() == OperationStatus.SUCCESS || status.getStatus() == OperationStatus.SKIPPED));
  }

  /**
   * Returns the first stored status whose service name matches exactly; the All entry is not
   * looked up here.
   */
  private OperationLogServiceStatus getOpLogStatus(OperationLog log, String serviceName) {
    Collection<OperationLogServiceStatus> statuses = log.getOperationLogServiceStatusCollection();
    if (statuses == null || statuses.isEmpty()) {
      return null;
    }

    return statuses.stream()
        .filter(status -> status.getService().equals(serviceName))
        .findFirst()
        .orElse(null);
  }

  /**
   * Below RETRY_THRESHOLD attempts, every call retries. From then on a retry is due only once the
   * backoff has passed since the status was last updated. Example: 12 attempts give a 240 second
   * backoff, so a status updated at time T is retried after T plus four minutes.
   */
  private boolean shouldRetry(OperationLog log, String serviceName) {
    Collection<OperationLogServiceStatus> statuses = log.getOperationLogServiceStatusCollection();
    if (statuses == null || statuses.isEmpty()) {
      return true;
    }

    OperationLogServiceStatus serviceStatus = statuses.stream()
        .filter(status -> status.getService().equals(serviceName))
        .findFirst()
        .orElse(null);

    // Service not in status map yet, retry
    if (serviceStatus == null) {
      return true;
    }

    // Below the retry threshold, retry without backoff
    int attemptCount = serviceStatus.getAttemptCount();
    if (attemptCount < RETRY_THRESHOLD) {
      return true;
    }

    long backoffSeconds = calculateBackoff(attemptCount);
    Instant nextRetryTime = serviceStatus.getUpdatedOn().toInstant().plusSeconds(backoffSeconds);
    return Instant.now().isAfter(nextRetryTime);
  }

  /**
   * Example: 10 attempts give 60 seconds and 20 give 60 times 1024, or 61440. At 21 the result
   * would be 122880, so the one-day cap of 86400 applies from there on.
   */
  private long calculateBackoff(int attemptCount) {
    // 60s, 120s, 240s, ... doubling with each attempt past the threshold
    int exponent = Math.min(attemptCount - RETRY_THRESHOLD, 30);
    // Holding the exponent at 30 or less keeps the shift well inside a long, so the product stays
    // positive before the cap.
    long backoffSeconds = BASE_BACKOFF_SECONDS * (1L << exponent);
    // cap at max backoff
    return Math.min(backoffSeconds, MAX_BACKOFF_SECONDS);
  }
}
