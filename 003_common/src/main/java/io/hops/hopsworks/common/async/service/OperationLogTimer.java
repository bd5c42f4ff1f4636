/*
 * Periodically drains the queue of pending operation logs on the primary cluster node and
 * dispatches each entry to the user, project, dataset or online feature store handlers for its
 * operation type. Each tick reads a batch, groups it by a category key built from the entry's
 * identifiers, and skips entries superseded by a newer entry in the same group. Entries blocked by
 * a pending user or project delete are marked pending instead of being run. Handler results decide
 * whether the entry is removed together with older ones in its category, or saved with per-service
 * statuses for retry. A successful user or project delete also marks that target's remaining
 * entries skipped.
 */
package io.hops.hopsworks.common.async.service;

import com.google.common.annotations.VisibleForTesting;

import io.hops.hopsworks.common.dao.service.OperationLogFacade;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.async.service.Operation;
import io.hops.hopsworks.persistence.entity.async.service.OperationLog;
import io.hops.hopsworks.persistence.entity.async.service.OperationLogServiceStatus;
import io.hops.hopsworks.persistence.entity.async.service.OperationStatus;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Created eagerly at application start as a single instance, so init creates one interval timer
 * for the deployed application.
 */
@Singleton
@Startup
public class OperationLogTimer {

  private static final Logger LOGGER = Logger.getLogger(OperationLogTimer.class.getName());
  @Inject
  @Any
  private Instance<UserOperationHandler> userOperationHandlers;
  @Inject
  @Any
  private Instance<ProjectOperationHandler> projectOperationHandlers;
  @Inject
  @Any
  private Instance<DatasetOperationHandler> datasetOperationHandlers;
  @Inject
  @Any
  private Instance<OnlinefsOperationHandler> onlinefsOperationHandlers;
  @EJB
  private OperationLogFacade operationLogFacade;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private Settings settings;
  @EJB
  private OperationHandlerHelper operationHandlerHelper;

  @Resource
  private TimerService timerService;
  /**
   * Handle of the interval timer created in init, kept so destroy can cancel it.
   */
  private Timer timer;

  /**
   * Fallback batch size, used when the configured size cannot be read or is not positive.
   */
  private final int LIMIT = 1000;

  @PostConstruct
  public void init() {
    // Any failure reading the interval, such as a missing or malformed setting, falls back to a
    // 15000 ms interval; the fallback timer is started before the error is logged.
    try {
      long interval = settings.getLong(Settings.HopsworksSettingKeys.ASYNC_SERVICES_TIMER_INTERVAL_MS);
      startTimer(interval);
    } catch (Exception e) {
      startTimer(15 * 1000L);
      LOGGER.log(Level.SEVERE, "Error starting Operation log Timer with configured interval. Defaulting to 15 " +
          "seconds.", e);
    }
  }

  private void startTimer(long interval) {
    // The first expiry comes 6000 ms after startup and then every interval milliseconds; the false
    // flag makes the timer non-persistent, so it is not kept across server restarts.
    timer = timerService.createIntervalTimer(6000, interval, new TimerConfig("Service Operation log Timer", false));
  }

  @PreDestroy
  public void destroy() {
    if (timer != null) {
      timer.cancel();
    }
  }

  /**
   * Runs outside any container transaction, so the work of a tick is not bundled into one
   * transaction spanning the batch.
   */
  @Timeout
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void timeout() {
    try {
      // Only the primary node processes the log, so the other cluster nodes do not work on the
      // same entries.
      if (!payaraClusterManager.amIThePrimary()) {
        return;
      }

      // The enabled flag is read again on every tick, so it can be switched without restarting the
      // timer.
      boolean enabled = settings.getBoolean(Settings.HopsworksSettingKeys.ASYNC_SERVICES_TIMER_ENABLED);
      if (!enabled) {
        LOGGER.log(Level.INFO, "Operation log Timer is disabled. Skipping processing.");
        return;
      }

      int limit = getBatchSize();
      LOGGER.log(Level.FINE, "Operation log Timer triggered. Processing up to {0} operations.", limit);
      processOperations(limit);

    } catch (Exception e) {
      // Errors are logged and not rethrown, so the timer keeps firing on later ticks.
      LOGGER.log(Level.SEVERE, "Error processing operation logs", e);
    }
  }

  private int getBatchSize() {
    try {
      int batchSize = settings.getInt(Settings.HopsworksSettingKeys.ASYNC_SERVICES_TIMER_BATCH_SIZE);
      // Example: a configured 0 or -5 yields 1000, while 250 is used as given.
      return batchSize > 0 ? batchSize : LIMIT;
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Error getting batch size from settings. Defaulting to " + LIMIT, e);
      return LIMIT;
    }
  }

  private void processOperations(int limit) {
    // Reads at most limit entries from offset 0; entries are not consumed by reading, so anything
    // left stored is read again on the next tick.
    List<OperationLog> allOps = operationLogFacade.findAll(0, limit);
    if (allOps.isEmpty()) {
      return;
    }

    // Group operations by category type for efficient filtering
    Map<String, List<OperationLog>> opsByCategory = groupOperationsByCategory(allOps);

    // Checks run in a fixed order: a newer entry in the same category wins first, then a pending
    // user delete, then a pending project delete, and only an entry passing all three reaches the
    // handlers. The grouping just before this loop sits outside the per-entry try, so an entry
    // missing the identifiers its category key needs makes buildCategoryKey throw and ends the
    // whole tick.
    for (OperationLog op : allOps) {
      LOGGER.log(Level.FINE, "Processing operation log: {0} with id: {1}", new Object[]{op.getOperation(), op.getId()});
      try {
        // Check if there are newer operation logs in cache
        boolean newerOps = checkForNewerOperations(op, opsByCategory);
        if (newerOps) {
          continue;
        }
        boolean conflictingUserDelete = checkConflictingUserDeleteOperation(op);
        if (conflictingUserDelete) {
          continue;
        }
        boolean conflictingProjectDelete = checkConflictingProjectDeleteOperation(op);
        if (conflictingProjectDelete) {
          continue;
        }

        Collection<OperationLogServiceStatus> statuses = runAllHandlers(op);
        handleStatuses(op, statuses);


      } catch (Exception e) {
        // A failure on one entry, including an unsupported operation type from runAllHandlers, is
        // logged and the loop goes on with the next entry.
        LOGGER.log(Level.SEVERE, "Error processing operation log: " + op + " with id: " + op.getId(), e);
      }
    }
  }

  private void handleStatuses(OperationLog op, Collection<OperationLogServiceStatus> statuses) {
    // Check if all handlers succeeded
    boolean allSuccess = statuses.stream().allMatch(status -> status.getStatus() == OperationStatus.SUCCESS);
    // An empty status list counts as done, the same as all SUCCESS. Example: SUCCESS plus FAILURE
    // goes to the update branch, while two SUCCESS statuses or none go to removal.
    if (!statuses.isEmpty() && !allSuccess) {
      // Update operation and status
      updateOperationStatuses(op, statuses);
    } else {
      // Remove operation entirely
      removeOperationAndOlderInSameCategory(op, statuses);
      // These sweeps run even if the removal above failed, since that failure is only logged.
      if (Operation.REMOVE_USER.equals(op.getOperation())) {
        // Mark the remaining entries of the deleted user as SKIPPED
        updateAllToSkippedForDeletedUser(op);
      }
      if (Operation.DELETE_PROJECT.equals(op.getOperation())) {
        updateAllToSkippedForDeletedProject(op);
      }
    }
  }

  private boolean checkForNewerOperations(OperationLog op, Map<String, List<OperationLog>> opsByCategory) {
    // Entries in the group created later, or at the same time with a higher id, supersede this
    // one; the entry never matches itself because a tie needs a strictly greater id.
    List<OperationLog> newerOps = findNewerOperationsInCache(op, opsByCategory);
    if (!newerOps.isEmpty()) {
      // A newer operation in the same category supersedes this one
      updateToSkipped(op, newerOps);
      // Returning true skips the handlers for this entry on this tick, whether or not a skipped
      // status was written.
      return true;
    }
    return false;
  }

  private boolean checkConflictingUserDeleteOperation(OperationLog op) {
    // Only user creates and updates are held back by a pending delete of the same user; the delete
    // itself and all other operation types pass through.
    if (Operation.CREATE_USER.equals(op.getOperation()) || Operation.UPDATE_USER.equals(op.getOperation())) {
      boolean hasConflictingDelete = operationLogFacade.hasConflictingUserDeleteOperation(op);
      if (hasConflictingDelete) {
        String reason = "Pending because a conflicting delete operation exists for the same username.";
        pendOperation(op, reason);
        LOGGER.log(Level.INFO, "Pending operation log id: {0}. {1}", new Object[]{op.getId(), reason});
        return true;
      }
    }
    return false;
  }

  private boolean checkConflictingProjectDeleteOperation(OperationLog op) {
    // A project delete is not held back by this check, so it can run and then mark the project's
    // other entries skipped.
    if (Operation.DELETE_PROJECT.equals(op.getOperation())) {
      return false;
    }

    // The entry's own project and the project it is shared with are both checked; a pending delete
    // of either one pends the entry.
    if (operationLogFacade.hasPendingProjectDelete(op.getProjectName(), op.getProjectId()) ||
        operationLogFacade.hasPendingProjectDelete(op.getSharedWithProjectName(),
        op.getSharedWithProjectId())) {
      String reason = "Pending because a conflicting delete operation exists for the same projectName.";
      pendOperation(op, reason);
      LOGGER.log(Level.INFO, "Pending operation log id: {0}. {1}", new Object[]{op.getId(), reason});
      return true;
    }

    return false;
  }


  /**
   * Chooses the handler family by operation type, passes the matching injected handler set to the
   * helper and collects the statuses it returns into a fresh list. Unlisted types throw
   * IllegalArgumentException, which processOperations catches per entry.
   */
  private Collection<OperationLogServiceStatus> runAllHandlers(OperationLog op) {
    Collection<OperationLogServiceStatus> statuses = new ArrayList<>();


    switch (op.getOperation()) {
      case CREATE_USER:
      case UPDATE_USER:
      case REMOVE_USER: {
        Collection<OperationLogServiceStatus> userOperationHandlerStatuses =
            operationHandlerHelper.runUserOperationHandlers(userOperationHandlers, op);
        statuses.addAll(userOperationHandlerStatuses);
        break;
      }
      case CREATE_PROJECT:
      case DELETE_PROJECT:
      case ADD_MEMBER:
      case UPDATE_MEMBER:
      case REMOVE_MEMBER: {
        Collection<OperationLogServiceStatus> projectOperationHandlerStatuses =
            operationHandlerHelper.runProjectOperationHandlers(projectOperationHandlers, op);
        statuses.addAll(projectOperationHandlerStatuses);
        break;
      }
      case SHARE_DATASET:
      case UNSHARE_DATASET: {
        Collection<OperationLogServiceStatus> datasetOperationHandlerStatuses =
            operationHandlerHelper.runDatasetOperationHandlers(datasetOperationHandlers, op);
        statuses.addAll(datasetOperationHandlerStatuses);
        break;
      }
      case ONLINE_FS_DB_CREATE_USER:
      case ONLINE_FS_DB_REMOVE_USER:
      case ONLINE_FS_DB_GRANT_PRIVILEGES:
      case ONLINE_FS_DB_REVOKE_PRIVILEGES: {
        Collection<OperationLogServiceStatus> onlinefsOperationHandlerStatuses =
              operationHandlerHelper.runOnlinefsOperationHandlers(onlinefsOperationHandlers, op);
        statuses.addAll(onlinefsOperationHandlerStatuses);
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported operation type: " + op.getOperation());
    }

    return statuses;
  }

  /**
   * Merging has to come before the collection is replaced, because it reads the entry's stored
   * statuses to carry over ids and attempt counts.
   */
  private void updateOperationStatuses(OperationLog op, Collection<OperationLogServiceStatus> newStatuses) {
    mergeWithExistingStatuses(op, newStatuses);
    op.setOperationLogServiceStatusCollection(newStatuses);
    operationLogFacade.update(op);
  }

  private void removeOperationAndOlderInSameCategory(OperationLog op,
                                                     Collection<OperationLogServiceStatus> newStatuses) {
    LOGGER.log(Level.INFO, "All handlers succeeded for operation: {0} with id: {1}. Removing operation. Statuses: {2}",
        new Object[]{op.getOperation(), op.getId(), newStatuses});
    try {
      // A failure here is only logged; the entry then stays stored and is read again on a later
      // tick.
      operationLogFacade.removeOperationAndOlderInSameCategory(op, newStatuses);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Error removing Operation log for user: " + op, e);
    }
  }


  private void mergeWithExistingStatuses(OperationLog op, Collection<OperationLogServiceStatus> newStatuses) {
    Collection<OperationLogServiceStatus> existingStatuses = op.getOperationLogServiceStatusCollection();
    if (existingStatuses == null || existingStatuses.isEmpty()) { // If there are no existing statuses, we have nothing
      // to merge
      return;
    }

    // A new status matches a stored one when both the service and the owning entry are equal, and
    // the first match wins. Example: a stored FAILURE with attempt count 2 for the same service
    // gives the new id-less status that row's id and attempt count 3; new statuses that already
    // carry an id, or find no match, keep their own values.
    for (OperationLogServiceStatus status : newStatuses) {
      // Find matching status by service name AND operation log
      for (OperationLogServiceStatus existingStatus : existingStatuses) {
        if (Objects.equals(existingStatus.getService(), status.getService()) &&
            Objects.equals(existingStatus.getOperationLog(), status.getOperationLog())) {
          if (status.getId() == null) {
            status.setId(existingStatus.getId()); // Copy existing ID if available so that we can update the entry
            // instead of inserting a new one
            status.setAttemptCount(existingStatus.getAttemptCount() + 1); // Increment attempt count for each retry
          }
          break;
        }
      }
    }
  }

  // We only want to create the skipped entry if there is no other failed entry which should be retried first.
  private void updateToSkipped(OperationLog op, List<OperationLog> newerOps) {
    // If the entry already has statuses, nothing is written, yet it is still skipped for this
    // tick, so its stored statuses stay as they are.
    Collection<OperationLogServiceStatus> existingStatuses = op.getOperationLogServiceStatusCollection();
    if (existingStatuses == null || existingStatuses.isEmpty()) {
      LOGGER.log(Level.INFO, "Found newer operation logs for operation id: {0} and operation: {1}. " +
          "Skipping processing of this operation.", new Object[]{op.getId(), op.getOperation()});
      OperationLogServiceStatus skippedStatus = getSkippedOperationStatus(op, newerOps);
      op.setOperationLogServiceStatusCollection(Collections.singleton(skippedStatus));
      operationLogFacade.update(op);
    }
  }

  private static OperationLogServiceStatus getSkippedOperationStatus(OperationLog op, List<OperationLog> newerOps) {
    // Build a detailed reason message with newer operation log IDs and operations
    StringBuilder reason = new StringBuilder("Skipped because newer operation logs exist: ");
    // The caller passes a non-empty list, so a trailing ", " is there to be cut below. Example:
    // newer ids 12 and 15 give "Skipped because newer operation logs exist: [id=12,
    // operation=CREATE_USER], [id=15, operation=REMOVE_USER]".
    for (OperationLog newerOp : newerOps) {
      reason.append("[id=").append(newerOp.getId())
          .append(", operation=").append(newerOp.getOperation())
          .append("], ");
    }
    // Remove the trailing ", "
    reason = new StringBuilder(reason.substring(0, reason.length() - 2));

    // Uses the service name "All", as the other whole-entry statuses in this class do.
    return new OperationLogServiceStatus("All", null, reason.toString(), OperationStatus.SKIPPED, op);
  }

  // We want to update all unfinished operations to SKIPPED if the user or project was deleted
  private void updateToSkipped(OperationLog opForUpdate, String reason) {
    Collection<OperationLogServiceStatus> existingStatuses = opForUpdate.getOperationLogServiceStatusCollection();
    if (existingStatuses != null && !existingStatuses.isEmpty()) {
      // Example: statuses SUCCESS, FAILURE and PENDING become SUCCESS, SKIPPED and SKIPPED, each
      // SKIPPED one carrying the reason.
      for (OperationLogServiceStatus status : existingStatuses) {
        // Only statuses that are neither successful nor already skipped are marked as skipped
        if (status.getStatus() != OperationStatus.SUCCESS && status.getStatus() != OperationStatus.SKIPPED) {
          LOGGER.log(Level.INFO, "Updating operation log id: {0} to SKIPPED because: {1}",
              new Object[]{opForUpdate.getId(), reason});
          status.setStatus(OperationStatus.SKIPPED);
          status.setStatusMessage(reason);
        }
      }
    } else { // If there are no existing statuses, create a new "All" status for skipping the whole operation
      LOGGER.log(Level.INFO, "Skipping operation log id: {0} because: {1}", new Object[]{opForUpdate.getId(), reason});
      OperationLogServiceStatus skippedStatus = new OperationLogServiceStatus("All", null, reason,
          OperationStatus.SKIPPED, opForUpdate);
      opForUpdate.setOperationLogServiceStatusCollection(Collections.singleton(skippedStatus));
    }
    // The entry is saved in both branches, even when no status changed.
    operationLogFacade.update(opForUpdate);
  }

  private void updateAllToSkippedForDeletedUser(OperationLog op) {
    // Entries are looked up through the facade by the deleted user's id, so entries outside the
    // current batch are swept too, each with a reason naming the delete entry's id.
    List<OperationLog> opsForUser = operationLogFacade.findByUser(op.getUserId());
    String reason = "Skipped because user was deleted. In operation id: " + op.getId();
    for (OperationLog opForUser : opsForUser) {
      updateToSkipped(opForUser, reason);
    }
  }

  private void updateAllToSkippedForDeletedProject(OperationLog op) {
    List<OperationLog> opsForProject = operationLogFacade.findByProject(op.getProjectId());
    String reason = "Skipped because project was deleted. In operation id: " + op.getId();
    for (OperationLog opForProject : opsForProject) {
      updateToSkipped(opForProject, reason);
    }
    // The deleted project's id is also looked up as a share target, so entries sharing into that
    // project are skipped with the same reason.
    List<OperationLog> opsForSharedWithProject = operationLogFacade.findBySharedWithProject(op.getProjectId());
    for (OperationLog opForProject : opsForSharedWithProject) {
      updateToSkipped(opForProject, reason);
    }
  }



  private void pendOperation(OperationLog op, String reason) {
    Collection<OperationLogServiceStatus> existingStatuses = op.getOperationLogServiceStatusCollection();
    if (existingStatuses != null && !existingStatuses.isEmpty()) {
      for (OperationLogServiceStatus status : existingStatuses) {
        // Only FAILURE statuses become PENDING; SUCCESS, SKIPPED and already PENDING statuses keep
        // their state and message.
        if (status.getStatus() == OperationStatus.FAILURE) {
          // If there is a failure status, update it to PENDING
          LOGGER.log(Level.INFO, "Updating operation log id: {0} to PENDING because: {1}",
              new Object[]{op.getId(), reason});
          status.setStatus(OperationStatus.PENDING);
          status.setStatusMessage(reason);
        }
      }
    } else {
      // If there are no existing statuses, create a new "All" status for pending the whole operation
      OperationLogServiceStatus pendingStatus = new OperationLogServiceStatus("All", null, reason,
          OperationStatus.PENDING, op);
      op.setOperationLogServiceStatusCollection(Collections.singleton(pendingStatus));
    }
    // Saved in both branches, so a newly created pending status is stored as well.
    operationLogFacade.update(op);
  }

  private Map<String, List<OperationLog>> groupOperationsByCategory(List<OperationLog> ops) {
    Map<String, List<OperationLog>> grouped = new HashMap<>();

    for (OperationLog op : ops) {
      String categoryKey = buildCategoryKey(op);
      // Entries keep their batch order within each group. Example: two USER_ACCOUNT entries for
      // user 42 both land under "USER_ACCOUNT_42".
      grouped.computeIfAbsent(categoryKey, k -> new ArrayList<>()).add(op);
    }

    return grouped;
  }

  private String buildCategoryKey(OperationLog op) {
    // The key is the category name followed by the identifiers that pin down one target, so only
    // entries about the same target share a key. Example: PROJECT_MEMBER_MANAGEMENT with project 7
    // and user 42 gives "PROJECT_MEMBER_MANAGEMENT_7_42"; a missing identifier throws
    // IllegalArgumentException instead.
    StringBuilder key = new StringBuilder(op.getCategory().name());

    switch (op.getCategory()) {
      case USER_ACCOUNT:
        if (op.getUserId() == null) {
          throw new IllegalArgumentException("User ID is required for USER_ACCOUNT operations. Operation id: "
              + op.getId());
        }
        key.append("_").append(op.getUserId());
        break;
      case PROJECT_MANAGEMENT:
        if (op.getProjectId() == null) {
          throw new IllegalArgumentException("Project ID is required for PROJECT_MANAGEMENT operations. " +
              "Operation id: " + op.getId());
        }
        key.append("_").append(op.getProjectId());
        break;
      case PROJECT_MEMBER_MANAGEMENT:
        if (op.getProjectId() != null && op.getUserId() != null) {
          key.append("_").append(op.getProjectId()).append("_").append(op.getUserId());
          break;
        } else {
          throw new IllegalArgumentException("Project ID and User ID are required for PROJECT_MEMBER_MANAGEMENT " +
                  "operations. Operation id: " + op.getId());
        }
      case DATASET_SHARING:
        if (op.getUserId() != null && op.getProjectId() != null && op.getSharedDatasetId() != null &&
            op.getSharedWithProjectId() != null) {
          key.append("_").append(op.getUserId())
             .append("_").append(op.getProjectId())
             .append("_").append(op.getSharedDatasetId())
             .append("_").append(op.getSharedWithProjectId());
          break;
        } else {
          throw new IllegalArgumentException("User ID, Project ID, Shared Dataset ID and Shared With Project ID " +
              "are required for DATASET_SHARING operations. Operation id: " +
              op.getId());        }
      case ONLINE_FS_USER_MANAGEMENT:
        if (op.getUserId() != null && op.getProjectId() != null && op.getOnlineFsUser() != null) {
          key.append("_").append(op.getUserId())
              .append("_").append(op.getProjectId())
              .append("_").append(op.getOnlineFsUser());
          break;
        } else {
          throw new IllegalArgumentException("User ID, Project ID and Online FS User are required for " +
              "ONLINE_FS_USER_MANAGEMENT operations. Operation id: " + op.getId());
        }
      case ONLINE_FS_USER_PRIVILEGES:
        if (op.getUserId() != null && op.getProjectId() != null && op.getOnlineFsUser() != null &&
            op.getOnlineFsDb() != null) {
          key.append("_").append(op.getUserId())
              .append("_").append(op.getProjectId())
              .append("_").append(op.getOnlineFsUser())
              .append("_").append(op.getOnlineFsDb());
          break;
        } else {
          throw new IllegalArgumentException("User ID, Project ID, Online FS User and Online FS DB are required for " +
              "ONLINE_FS_USER_PRIVILEGES operations. Operation id: " + op.getId());
        }
      // Categories not listed are keyed by name alone, so all their entries in a batch form one
      // group and a later one supersedes the earlier ones.
      default:
        // Other categories don't need an additional discriminator
        break;
    }

    return key.toString();
  }

  /**
   * Find newer operations in the cache with the same category key.
   */
  private List<OperationLog> findNewerOperationsInCache(OperationLog op,
                                                        Map<String, List<OperationLog>> opsByCategory) {
    String categoryKey = buildCategoryKey(op);
    // Each batch entry was grouped under this same key, so for an entry of the batch the lookup
    // finds at least the entry itself.
    List<OperationLog> categoryOps = opsByCategory.get(categoryKey);

    if (categoryOps == null || categoryOps.isEmpty()) {
      return Collections.emptyList();
    }

    return categoryOps.stream()
        .filter(other -> isNewer(other, op))
        .collect(Collectors.toList());
  }

  private boolean isNewer(OperationLog other, OperationLog current) {
    // Compare by createdOn first - if newer, it's always newer
    int compareCreated = other.getCreatedOn().compareTo(current.getCreatedOn());
    if (compareCreated > 0) {
      return true;
    }
    // If createdOn is the same, compare by id
    return compareCreated == 0 && other.getId() > current.getId();
  }

  @VisibleForTesting
  public void setOperationLogFacade(OperationLogFacade operationLogFacade,
                                    OperationHandlerHelper operationHandlerHelper) {
    this.operationLogFacade = operationLogFacade;
    this.operationHandlerHelper = operationHandlerHelper;
  }
}
