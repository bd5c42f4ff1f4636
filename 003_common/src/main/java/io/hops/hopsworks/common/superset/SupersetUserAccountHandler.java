/*
 * Turns Hopsworks user, project-membership and online-feature-store events into Superset user
 * accounts, database connections and project role updates, delegating the actual Superset work to
 * the injected SupersetController. Most handlers first call checkSupersetEnabled, which aborts
 * with an INFO-level HandlerException when Superset is off; createProject and onlineFsDbCreateUser
 * skip that check and always return a skipped status. Service users are skipped before any
 * controller lookup. Failures from the controller are mostly wrapped into HandlerException with a
 * message naming the user, project or database involved, and multi-step handlers combine their
 * step statuses with HandlerStatus.merge.
 */
package io.hops.hopsworks.common.superset;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.async.service.HandlerStatus;
import io.hops.hopsworks.common.async.service.OnlinefsOperationHandler;
import io.hops.hopsworks.common.async.service.ProjectOperationHandler;
import io.hops.hopsworks.common.async.service.UserOperationHandler;
import io.hops.hopsworks.common.async.service.exception.HandlerException;
import io.hops.hopsworks.common.featurestore.online.OnlineFeaturestoreController;
import io.hops.hopsworks.common.superset.database.DatabaseConnection;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;

/**
 * Handles Superset user account and database connection lifecycle in response to Hopsworks group and project
 * membership changes.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class SupersetUserAccountHandler implements UserOperationHandler, ProjectOperationHandler,
    OnlinefsOperationHandler {

  @EJB
  private SupersetController supersetController;
  /**
   * Used only to compute the online feature store database username expected for a project and
   * user, which the grant and revoke handlers compare against the username in the event.
   */
  @EJB
  private OnlineFeaturestoreController onlineFeaturestoreController;

  @Override
  public HandlerStatus createUser(Integer hopsworksUserId, String groupName) throws HandlerException {
    // Runs before the try block, so the "not enabled" HandlerException propagates as-is instead of
    // being rewrapped as a WARNING creation failure.
    checkSupersetEnabled();
    try {
      return supersetController.createUserIfNotExists(hopsworksUserId);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING,
          "Failed to create Superset user account for user with id " + hopsworksUserId,
          e);
    }
  }

  @Override
  public HandlerStatus updateUser(Integer id, String groupName) throws HandlerException {
    checkSupersetEnabled();
    try {
      return supersetController.updateUserRole(id);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING,
          "Failed to update Superset user account for user with id " + id,
          e);
    }
  }

  @Override
  public HandlerStatus removeUser(String username) throws HandlerException {
    checkSupersetEnabled();
    try {
      return supersetController.deleteUserIfExists(username);
    } catch (Exception ex) {
      throw new HandlerException(Level.WARNING, "Failed to remove Superset user account for user " + username, ex);
    }
  }

  @Override
  public HandlerStatus createProject(Integer id) throws HandlerException {
    // Returned without checking whether Superset is enabled, so project creation never fails
    // because of this handler.
    return HandlerStatus.skipped("No action needed for Superset when creating a project.");
  }

  @Override
  public HandlerStatus deleteProject(Integer id, String name) throws HandlerException {
    checkSupersetEnabled();
    try {
      return supersetController.cleanupProject(name);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING,
          "Failed to delete Superset database connections for project " + name,
          e);
    }
  }

  @Override
  public HandlerStatus addMember(Integer projectId, Integer userId, ProjectRoleTypes role, boolean serviceUser)
      throws HandlerException {
    checkSupersetEnabled();
    if (serviceUser) {
      return HandlerStatus.skipped("No action needed for Superset when adding a service user to a project.");
    }
    // These lookups and the two create calls sit outside any try block, so exceptions from them
    // pass through unchanged; only the role sync is wrapped.
    Users user = supersetController.getUser(userId);
    Project project = supersetController.getProject(projectId);
    HandlerStatus createStatus = supersetController.createUserIfNotExists(project, user);
    HandlerStatus createDbConnStatus = supersetController.createTrinoDatabaseConnectionIfNotExists(project, user);
    // Runs after the account and the Trino connection exist; the true flag tells the controller
    // that a member is being added rather than removed.
    HandlerStatus syncRoleStatus = syncProjectPublicRole(projectId, true);
    // Merges left to right: account creation, then the connection, then the role sync.
    return createStatus.merge(createDbConnStatus).merge(syncRoleStatus);
  }

  /**
   * Shared by addMember and removeMember; the flag is forwarded unchanged to the controller, and
   * any failure becomes a WARNING HandlerException naming the project id.
   */
  private HandlerStatus syncProjectPublicRole(Integer projectId, boolean addMember) throws HandlerException {
    try {
      return supersetController.syncProjectPublicRole(projectId, addMember);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING,
          "Failed to sync Superset project public role for project with id " + projectId,
          e);
    }
  }

  @Override
  public HandlerStatus updateMember(Integer projectId, Integer userId, ProjectRoleTypes newRole, boolean serviceUser)
      throws HandlerException {
    checkSupersetEnabled();
    if (serviceUser) {
      return HandlerStatus.skipped("No action needed for Superset when updating a service user in a project.");
    }
    // A member marked UNDER_REMOVAL is about to be removed, so no account or connection is created
    // for them here.
    if (ProjectRoleTypes.UNDER_REMOVAL.equals(newRole)) {
      return HandlerStatus.skipped("No action needed for Superset when updating a member to UNDER_REMOVAL role.");
    }
    // addMember does not read the role, so every role other than UNDER_REMOVAL takes the same
    // create-connection-and-sync path; serviceUser is passed as false because service users were
    // already filtered out above.
    return addMember(projectId, userId, newRole, false);
  }

  @Override
  public HandlerStatus removeMember(Integer projectId, Integer userId, boolean serviceUser) throws HandlerException {
    checkSupersetEnabled();
    if (serviceUser) {
      return HandlerStatus.skipped("No action needed for Superset when removing a service user from a project.");
    }
    HandlerStatus removeStatus;
    try {
      // If the removal throws, the method exits and the public role sync below does not run.
      removeStatus = supersetController.removeProjectUserIfExists(projectId, userId);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING,
          "Failed to remove Superset user with id " + userId + " in project with id " + projectId,
          e);
    }
    // The sync runs only after the user has been removed, with false marking a removal.
    HandlerStatus syncRoleStatus = syncProjectPublicRole(projectId, false);
    return removeStatus.merge(syncRoleStatus);
  }

  @Override
  public HandlerStatus onlineFsDbCreateUser(Integer projectId, Integer userId,
                                            String onlineFsDbUsername, boolean serviceUser)
      throws HandlerException {
    return HandlerStatus.skipped("No action needed for Superset when creating online featurestore database user.");
  }

  @Override
  public HandlerStatus onlineFsDbRemoveUser(Integer projectId, Integer userId, String onlineFsDbUsername,
                                            ProjectRoleTypes role, boolean serviceUser)
      throws HandlerException {
    checkSupersetEnabled();
    if (serviceUser) {
      return HandlerStatus.skipped("No action needed for Superset when removing online featurestore service user.");
    }
    // The same UNDER_REMOVAL rule as in updateMember applies to online feature store users.
    if (ProjectRoleTypes.UNDER_REMOVAL.equals(role)) {
      return HandlerStatus.skipped("No action needed for Superset when removing online fs user with role " +
          "UNDER_REMOVAL.");
    }
    try {
      return supersetController.deleteOnlineFsDbConnectionIfExists(projectId, userId, onlineFsDbUsername);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING,
          "Failed to remove Superset database connection for user with id " + userId
              + " in project with id " + projectId,
          e);
    }
  }

  @Override
  public HandlerStatus onlineFsDbGrantPrivileges(Integer projectId, Integer hopsworksUserId,
                                                 String onlineFsDatabaseName, String onlineFsDbUsername,
                                                 boolean serviceUser) throws HandlerException {
    checkSupersetEnabled();
    if (serviceUser) {
      return HandlerStatus.skipped("No action needed for Superset when granting online featurestore database " +
          "privileges to a service user.");
    }
    // The user and project lookups are inside the try, so their failures are also reported as an
    // INFO-level connection failure rather than propagating unchanged.
    try {
      Users user = supersetController.getUser(hopsworksUserId);
      Project project = supersetController.getProject(projectId);
      // Projects whose online feature store is not yet available get no MySQL connection; the
      // status is skipped rather than an error.
      if (!project.getOnlineFeatureStoreAvailable()) {
        return HandlerStatus.skipped("Online featurestore not yet available for project with id " +
            projectId + ", no action taken.");
      } else {
        String dbUser = onlineFeaturestoreController.onlineDbUsername(project, user);
        // A null or empty username falls through to creation; a username that differs from the
        // user's own database user for this project means another user's grant, which this handler
        // skips.
        if (!Strings.isNullOrEmpty(onlineFsDbUsername) && !onlineFsDbUsername.equals(dbUser))
        {
          return HandlerStatus.skipped("No action needed for online feature store sharing from " +
              "project " + project.getName() + " to user " + onlineFsDbUsername + ".");
        }
      }
      // The online database name is passed twice, as the first two arguments; the connection uses
      // the MySQL type from DatabaseConnection.
      return supersetController.createDatabaseConnectionIfNotExists(project, user, onlineFsDatabaseName,
          onlineFsDatabaseName, onlineFsDbUsername, DatabaseConnection.MYSQL);
    } catch (Exception e) {
      throw new HandlerException(Level.INFO,
          "Failed to create Database connection to " + onlineFsDatabaseName  + " for user with id "
              + hopsworksUserId, e);
    }
  }

  @Override
  public HandlerStatus onlineFsDbRevokePrivileges(Integer projectId, Integer hopsworksUserId,
                                                  String onlineFsDatabaseName, String onlineFsDbUsername,
                                                  boolean serviceUser) throws HandlerException {
    checkSupersetEnabled();
    if (serviceUser) {
      return HandlerStatus.skipped("No action needed for Superset when revoke online featurestore database " +
          "privileges to a service user.");
    }
    // Unlike the grant handler, these lookups run outside the try, so their exceptions propagate
    // unchanged.
    Users user = supersetController.getUser(hopsworksUserId);
    Project project = supersetController.getProject(projectId);
    String dbUser = onlineFeaturestoreController.onlineDbUsername(project, user);
    // Mirrors the username check in onlineFsDbGrantPrivileges, so a revoke aimed at another user's
    // database user leaves this user's connection in place.
    if (!Strings.isNullOrEmpty(onlineFsDbUsername) && !onlineFsDbUsername.equals(dbUser)) {
      return HandlerStatus.skipped("No action needed for online feature store unsharing from " +
          "project " + project.getName() + " for user " + onlineFsDbUsername + ".");
    }
    try {
      return supersetController.deleteDatabaseConnectionIfExists(projectId, hopsworksUserId,
          onlineFsDatabaseName, onlineFsDbUsername);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING,
          "Failed to remove Superset database connection " + onlineFsDatabaseName + " for user with id "
              + hopsworksUserId, e);
    }
  }

  @Override
  public final String getClassName() {
    return SupersetUserAccountHandler.class.getName();
  }

  @Override
  public String getServiceName() {
    return "Superset";
  }

  @Override
  public boolean isServiceEnabled() {
    // Returns a boolean instead of throwing, unlike checkSupersetEnabled, which the event handlers
    // use to abort.
    return supersetController.isSupersetEnabled();
  }

  /**
   * Each handler that calls this aborts before touching the controller; the exception carries INFO
   * level because a disabled Superset is not a failure.
   */
  private void checkSupersetEnabled() throws HandlerException {
    if (!supersetController.isSupersetEnabled()) {
      throw new HandlerException(Level.INFO, "Superset is not enabled, no action taken.");
    }
  }
}
