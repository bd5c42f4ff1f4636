/*
 * Forwards project, membership and dataset-sharing events to Trino through TrinoController and
 * TrinoCatalogController, passing their HandlerStatus back to the caller. Every event method
 * except createProject first calls checkTrinoEnabled, then delegates. Member and sharing events
 * for service users return a skipped status before any controller is called. Any exception raised
 * by a controller is wrapped in a WARNING-level HandlerException whose message carries the
 * project, user or dataset ids involved.
 */
package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.common.async.service.DatasetOperationHandler;
import io.hops.hopsworks.common.async.service.HandlerStatus;
import io.hops.hopsworks.common.async.service.ProjectOperationHandler;
import io.hops.hopsworks.common.async.service.exception.HandlerException;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.dataset.DatasetAccessPermission;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoUserAccountHandler implements ProjectOperationHandler, DatasetOperationHandler {

  @EJB
  private TrinoController trinoController;
  @EJB
  private TrinoCatalogController trinoCatalogController;
  @EJB
  private Settings settings;

  @Override
  public HandlerStatus createProject(Integer projectId) throws HandlerException {
    // Returns skipped without checking the Trino setting, so project creation never fails, even
    // when Trino is disabled.
    return HandlerStatus.skipped("No action taken for project creation in Trino.");
  }

  @Override
  public HandlerStatus deleteProject(Integer projectId, String projectName) throws HandlerException {
    // When Trino is disabled this throws an INFO-level HandlerException instead of returning a
    // skipped status, so the caller sees it as a handler exception.
    checkTrinoEnabled();
    try {
      // Catalogs are cleaned before the project itself; if catalog cleanup throws, project cleanup
      // is never attempted and the error is reported under the project name.
      HandlerStatus catalogs = trinoCatalogController.cleanupProjectCatalogs(projectName);
      // merge combines the catalog and project cleanup outcomes into the single status this method
      // returns.
      return catalogs.merge(trinoController.cleanupProject(projectName));
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING, "Failed to clean up Trino resources for project " + projectName, e);
    }
  }

  @Override
  public HandlerStatus addMember(Integer projectId, Integer userId, ProjectRoleTypes teamRole, boolean serviceUser)
      throws HandlerException {
    checkTrinoEnabled();
    // Service users get a skipped status here, after the enabled check, so a disabled Trino still
    // throws for them.
    if (serviceUser) {
      return HandlerStatus.skipped("No action taken for service user " + userId + " in Trino.");
    }
    try {
      return trinoController.addProjectMember(projectId, userId);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING, "Failed to add Trino user with id " + userId
                                                + " to project with id " + projectId, e);
    }
  }

  @Override
  public HandlerStatus updateMember(Integer projectId, Integer userId, ProjectRoleTypes teamRole, boolean serviceUser)
      throws HandlerException {
    checkTrinoEnabled();
    if (serviceUser) {
      return HandlerStatus.skipped("No action taken for service user " + userId + " in Trino.");
    }
    // Tested after the service-user check, so a service user moved to UNDER_REMOVAL gets the
    // service-user message instead.
    if (ProjectRoleTypes.UNDER_REMOVAL.equals(teamRole)) {
      return HandlerStatus.skipped("No action needed for Trino when updating a member to UNDER_REMOVAL role.");
    }
    try {
      // Only the project and user ids reach the controller; the teamRole argument is used just for
      // the UNDER_REMOVAL test above.
      return trinoController.updateProjectMemberRole(projectId, userId);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING, "Failed to update Trino user with id " + userId
                                                + " role in project with id " + projectId, e);
    }
  }

  @Override
  public HandlerStatus removeMember(Integer projectId, Integer userId, boolean serviceUser) throws HandlerException {
    checkTrinoEnabled();
    if (serviceUser) {
      return HandlerStatus.skipped("No action taken for service user " + userId + " in Trino.");
    }
    try {
      return trinoController.removeProjectMember(projectId, userId);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING, "Failed to remove Trino user with id " + userId
                                                + " from project with id " + projectId, e);
    }
  }

  @Override
  public HandlerStatus unshareDataset(Integer projectId, Integer userId, Integer sharedDatasetId,
      Integer sharedWithProjectId, DatasetAccessPermission permission, boolean serviceUser)
      throws HandlerException {
    checkTrinoEnabled();
    if (serviceUser) {
      return HandlerStatus.skipped("No action taken for service user " + userId + " in Trino.");
    }
    try {
      // The dataset id and the id of the project it was shared with are both passed, so the
      // revocation is scoped to that one share.
      return trinoController.revokeUserSharedAccessToDataset(projectId, userId, sharedDatasetId, sharedWithProjectId);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING, "Failed to revoke access to dataset id: "
                                                + sharedDatasetId + " in project id: " + projectId
                                                + " from user id: " + userId, e);
    }
  }

  @Override
  public HandlerStatus shareDataset(Integer projectId, Integer userId, Integer sharedDatasetId,
      Integer sharedWithProjectId, DatasetAccessPermission permission, boolean serviceUser)
      throws HandlerException {
    checkTrinoEnabled();
    if (serviceUser) {
      return HandlerStatus.skipped("No action taken for service user " + userId + " in Trino.");
    }
    try {
      return trinoController.giveUserSharedAccessToDataset(projectId, userId, sharedDatasetId,
          sharedWithProjectId);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING, "Failed to grant access to dataset id: "
                                                + sharedDatasetId + " in project id: " + projectId
                                                + " to user id: " + userId, e);
    }
  }

  @Override
  public String getClassName() {
    return TrinoUserAccountHandler.class.getName();
  }

  @Override
  public String getServiceName() {
    return "Trino";
  }

  @Override
  public boolean isServiceEnabled() {
    // Reads the same setting as checkTrinoEnabled, so a caller can query it before dispatching,
    // while the event methods still guard themselves.
    return settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_ENABLED);
  }

  private void checkTrinoEnabled() throws HandlerException {
    // A missing or false TRINO_ENABLED value makes every guarded event method throw before
    // touching any controller.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_ENABLED)) {
      throw new HandlerException(Level.INFO, "Trino is not enabled, no action taken.");
    }
  }
}
