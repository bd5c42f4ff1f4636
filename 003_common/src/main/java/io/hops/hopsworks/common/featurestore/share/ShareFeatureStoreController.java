package io.hops.hopsworks.common.featurestore.share;

import com.google.common.annotations.VisibleForTesting;

import io.hops.hopsworks.common.async.service.OperationHandlerHelper;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.service.OperationLogFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.embedding.EmbeddingController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.online.OnlineFeaturestoreController;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.persistence.entity.async.service.Operation;
import io.hops.hopsworks.persistence.entity.async.service.OperationLog;
import io.hops.hopsworks.persistence.entity.dataset.DatasetAccessPermission;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.share.SharedFeatureStore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

/**
 * Controller to handle featurestore sharing
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ShareFeatureStoreController  {
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private FeaturestoreFacade featurestoreFacade;
  @EJB
  private FeaturegroupFacade featuregroupFacade;
  @EJB
  private SharedFeatureStoreFacade sharedFeatureStoreFacade;
  @EJB
  private ShareFeatureGroupController shareFeatureGroupController;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private ProjectUtils projectUtils;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private Settings settings;
  @EJB
  private OnlineFeaturestoreController onlineFeaturestoreController;
  @EJB
  private EmbeddingController embeddingController;
  @EJB
  private OperationLogFacade operationLogFacade;
  @EJB
  private OperationHandlerHelper operationHandlerHelper;


  public ShareFeatureStoreController() { }

  /**
   * Constructors for tests inject only the collaborators a test needs; other fields stay null.
   */
  @VisibleForTesting
  public ShareFeatureStoreController(SharedFeatureStoreFacade sharedFeatureStoreFacade) {
    this.sharedFeatureStoreFacade = sharedFeatureStoreFacade;
  }

  @VisibleForTesting
  public ShareFeatureStoreController(Settings settings, ProjectFacade projectFacade,
                                     FeaturestoreFacade featurestoreFacade,
                                     FeaturegroupFacade featuregroupFacade,
                                     ShareFeatureGroupController shareFeatureGroupController) {
    this.settings = settings;
    this.projectFacade = projectFacade;
    this.featurestoreFacade = featurestoreFacade;
    this.featuregroupFacade = featuregroupFacade;
    this.shareFeatureGroupController = shareFeatureGroupController;
  }

  @VisibleForTesting
  public ShareFeatureStoreController(SharedFeatureStoreFacade sharedFeatureStoreFacade,
                                     DistributedFsService dfs,
                                     ProjectUtils projectUtils,
                                     OnlineFeaturestoreController onlineFeaturestoreController,
                                     HdfsUsersController hdfsUsersController,
                                     OperationLogFacade operationLogFacade,
                                     OperationHandlerHelper operationHandlerHelper,
                                     FeaturegroupFacade featuregroupFacade,
                                     EmbeddingController embeddingController) {
    this.sharedFeatureStoreFacade = sharedFeatureStoreFacade;
    this.dfs = dfs;
    this.projectUtils = projectUtils;
    this.onlineFeaturestoreController = onlineFeaturestoreController;
    this.hdfsUsersController = hdfsUsersController;
    this.operationLogFacade = operationLogFacade;
    this.operationHandlerHelper = operationHandlerHelper;
    this.featuregroupFacade = featuregroupFacade;
    this.embeddingController = embeddingController;
  }

  /**
   * Share featurestore with another project
   *
   * @param featurestore the featurestore to share
   * @param user the user that requested to share the featurestore
   * @param projectId the id of the project to share the featurestore with
   * @throws ProjectException
   * @throws FeaturestoreException
   */
  public void shareFeatureStore(Featurestore featurestore, Users user, int projectId)
    throws ProjectException, FeaturestoreException {

    Project sharedWithProject = projectFacade.find(projectId);

    if (sharedWithProject == null) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.PROJECT_NOT_FOUND, Level.FINE);
    }

    shareFeatureStore(featurestore, user, sharedWithProject);
  }

  /**
   * Share the default featurestore with a specific project. The id of the default featurestore project
   * is retrieved from the settings; nothing is shared if it is not configured.
   *
   * @param sharedWithProject the project to share the default featurestore with
   * @throws FeaturestoreException
   */
  public void shareDefaultFeatureStore(Project sharedWithProject) throws FeaturestoreException {
    Integer defaultFeatureStoreProjectId = settings.getInt(Settings.HopsworksSettingKeys.FEATURE_STORE_PROJECT_ID);

    // A value of -1 is treated the same as an unset setting and silently skips sharing.
    if (defaultFeatureStoreProjectId == null || defaultFeatureStoreProjectId == -1) {
      //Default feature store id not configured
      return;
    }

    // The configured id is not checked here; a missing project or featurestore surfaces as an
    // error from the calls below.
    Project defaultFeatureStoreProject = projectFacade.find(defaultFeatureStoreProjectId);

    Featurestore defaultFeatureStore = featurestoreFacade.findByProject(defaultFeatureStoreProject);
    shareFeatureStore(defaultFeatureStore, defaultFeatureStoreProject.getOwner(), sharedWithProject);
  }

  /**
   * Whether the feature group's data lives in the offline (HopsFS) store: it is not an on-demand
   * feature group and its data source has no connector.
   */
  private boolean isMaterialisedOnHopsfs(Featuregroup fg) {
    // Any on-demand feature group is excluded first, even if its data source has no connector.
    if (fg.getOnDemandFeaturegroup() != null) {
      return false;
    }
    // A data source with no connector counts as HopsFS storage; a feature group without a data
    // source does not qualify.
    return fg.getDataSource() != null && fg.getDataSource().getConnector() == null;
  }

  /**
   * Import the feature groups of the configured default featurestore project into a project.
   *
   * Resolves the default featurestore project from the "default_featurestore_project_name"
   * cluster variable. Shares every feature group whose data lives in its offline (HopsFS) store;
   * other feature groups are ignored. Feature groups already shared with the project are skipped.
   * A feature group that cannot be shared is reported as failed with the underlying reason
   * instead of aborting the import, so the remaining feature groups can still be imported.
   * Nothing is imported if the project is the default featurestore project itself.
   *
   * @param sharedWithProject the project to import the feature groups into
   * @return which feature groups were imported, skipped (already shared) and failed (with a reason)
   * @throws FeaturestoreException if no default project is configured, it doesn't exist, or has no
   *         featurestore
   */
  public ImportDefaultsResult importDefaultMaterialisedFeatureGroups(Project sharedWithProject)
    throws FeaturestoreException, ProjectException {
    String defaultProjectName =
      settings.getString(Settings.HopsworksSettingKeys.DEFAULT_FEATURESTORE_PROJECT_NAME);
    // A blank name such as "  " is treated as not configured.
    if (defaultProjectName == null || defaultProjectName.trim().isEmpty()) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.DEFAULT_FEATURESTORE_NOT_CONFIGURED,
        Level.FINE, "Default featurestore project is not configured. "
        + "Set the cluster variable 'default_featurestore_project_name' to an existing project name.");
    }

    // Trimmed for lookup, while the untrimmed name is used in the messages below.
    Project defaultProject = projectFacade.findByName(defaultProjectName.trim());
    if (defaultProject == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURESTORE_NOT_FOUND, Level.FINE,
        "Default featurestore project '" + defaultProjectName + "' does not exist.");
    }
    // the default featurestore project must not import its own feature groups
    if (defaultProject.getId().equals(sharedWithProject.getId())) {
      // Self-import yields an empty result instead of an error, so the call is harmless from the
      // default project.
      return new ImportDefaultsResult(defaultProject, Collections.emptyList(),
        Collections.emptyList(), Collections.emptyList());
    }

    Featurestore defaultFeatureStore = featurestoreFacade.findByProject(defaultProject);
    if (defaultFeatureStore == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURESTORE_NOT_FOUND, Level.FINE,
        "Default project '" + defaultProjectName + "' has no feature store.");
    }

    // Passing null as the second argument is how every feature group of the store is fetched here.
    List<Featuregroup> sourceFeatureGroups = featuregroupFacade.getByFeatureStore(defaultFeatureStore, null);
    List<Featuregroup> imported = new ArrayList<>();
    List<Featuregroup> skipped = new ArrayList<>();
    List<ImportDefaultsResult.FailedFeatureGroup> failed = new ArrayList<>();
    for (Featuregroup fg : sourceFeatureGroups) {
      // only feature groups whose data lives in the offline (HopsFS) store are imported
      if (!isMaterialisedOnHopsfs(fg)) {
        continue;
      }
      // Checked before sharing so a repeat import reports these as skipped instead of failing on
      // an existing share.
      if (shareFeatureGroupController.checkIfShared(sharedWithProject, fg)) {
        skipped.add(fg);
        continue;
      }
      try {
        // Shared as the default project's owner, with an empty set as the last argument.
        shareFeatureGroupController.shareFeatureGroup(defaultFeatureStore, fg.getId(),
          defaultProject.getOwner(), sharedWithProject.getId(), Collections.emptySet());
        imported.add(fg);
      } catch (FeaturestoreException | ProjectException | RuntimeException e) {
        // undo a partial share so the target project is not left with a half-shared feature group
        try {
          shareFeatureGroupController.unshareFeatureGroup(defaultFeatureStore, fg.getId(),
            sharedWithProject.getId());
        } catch (FeaturestoreException | ProjectException | RuntimeException ignore) {
          // best-effort cleanup; the original failure reason is reported
        }
        // Recorded after the cleanup attempt; a cleanup error never replaces the reason from the
        // share failure.
        failed.add(new ImportDefaultsResult.FailedFeatureGroup(fg, extractFailureReason(e)));
      }
    }
    return new ImportDefaultsResult(defaultProject, imported, skipped, failed);
  }

  /**
   * Build a human-readable reason out of a share failure, using the error code and user or dev
   * message of a RESTException where available.
   */
  private static String extractFailureReason(Exception e) {
    // For a RESTException the form is "code: detail", where detail is the user message or, if that
    // is null, the dev message.
    if (e instanceof RESTException) {
      RESTException re = (RESTException) e;
      String detail = re.getUsrMsg() != null ? re.getUsrMsg() : re.getDevMsg();
      String code = re.getErrorCode() != null ? re.getErrorCode().getMessage() : null;
      if (code != null && detail != null) {
        return code + ": " + detail;
      }
      if (code != null) {
        return code;
      }
      if (detail != null) {
        return detail;
      }
    }
    // Fallback when nothing else is available, e.g. a NullPointerException with no message yields
    // "NullPointerException".
    return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
  }

  @VisibleForTesting
  public void shareFeatureStore(Featurestore featurestore, Users user, Project sharedWithProject)
    throws FeaturestoreException {

    Optional<SharedFeatureStore> optionalSharedFeatureStore =
      sharedFeatureStoreFacade.findByFeatureStoreAndSharedWithProject(featurestore, sharedWithProject);
    // Sharing the same featurestore twice with a project is rejected instead of creating a
    // duplicate record.
    if (optionalSharedFeatureStore.isPresent()) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURE_STORE_ALREADY_SHARED, Level.FINE);
    }

    SharedFeatureStore sharedFeatureStore =
      new SharedFeatureStore(featurestore, user, new Date(), sharedWithProject, true);
    // The share record is saved before ACLs are granted, so an IOException below leaves the record
    // in place with partial ACLs.
    sharedFeatureStoreFacade.save(sharedFeatureStore);

    // grant the members of the other project read access to the featurestore dataset
    Collection<ProjectTeam> sharedWithProjectTeam = projectUtils.getProjectTeamCollection(sharedWithProject);

    // Kept outside the try so the finally block can close the client even when getDfsOps throws
    // and dfso stays null.
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      for (ProjectTeam teamMember : sharedWithProjectTeam) {
        addUserToFeatureStoreACL(featurestore, teamMember, dfso);
        // One operation log entry is written per team member, after that member's ACL has been
        // added.
        operationLogFacade.save(new OperationLog(Operation.SHARE_DATASET, teamMember.getUser(),
          featurestore.getProject(), featurestore.getDataset(), sharedWithProject, DatasetAccessPermission.READ_ONLY,
          operationHandlerHelper.isServiceUser(teamMember.getUser().getUsername())));
      }
    } catch (IOException e) {
      // The IOException's message is kept as the dev message; its cause object is not attached.
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.COULD_NOT_SHARE_FEATURE_STORE, Level.SEVERE,
        "Failed to grant permissions", e.getMessage());
    } finally {
      dfs.closeDfsClient(dfso);
    }
    // setup online feature store for project, in case it has not been setup yet
    onlineFeaturestoreController.setupOnlineFeatureStore(sharedWithProject);
    onlineFeaturestoreController.shareOnlineFeatureStore(featurestore, sharedWithProjectTeam);
    // Every feature group is passed to the embedding share call; the embedding controller decides
    // which ones apply.
    List<Featuregroup> featureGroups = featuregroupFacade.getByFeatureStore(featurestore, null);
    for (Featuregroup featureGroup : featureGroups) {
      embeddingController.shareEmbeddingFeatureGroup(featureGroup, sharedWithProjectTeam, null);
    }
  }

  /**
   * Unshare a featurestore from a specific project
   *
   * @param featurestore the feature store to unshare
   * @param projectId the id of the project to unshare the featurestore from
   * @throws ProjectException
   * @throws FeaturestoreException
   */
  public void unshareFeatureStore(Featurestore featurestore, int projectId)
      throws ProjectException, FeaturestoreException {

    Project sharedWithProject = projectFacade.find(projectId);
    if (sharedWithProject == null) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.PROJECT_NOT_FOUND, Level.FINE);
    }
    unshareFeatureStore(featurestore, sharedWithProject);
  }

  /**
   * Unshare a received feature store from a specific project (which needs to be the receiver).
   * It is responsibility of the caller to make sure the caller is either the producer or consumer of the shared
   * feature store.
   *
   * @param featurestoreId the id of the feature store to unshare
   * @param receivingProject the consumer/receiving project to delete the shared received feature store from
   * @throws FeaturestoreException
   */
  public void unshareReceivedFeatureStore(Integer featurestoreId, Project receivingProject)
    throws FeaturestoreException {
    if (featurestoreId == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURESTORE_ID_NOT_PROVIDED, Level.FINE);
    }
    Featurestore featurestore = featurestoreFacade.findById(featurestoreId);
    if (featurestore == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURESTORE_NOT_FOUND, Level.FINE);
    }
    unshareFeatureStore(featurestore, receivingProject);
  }

  /**
   * Unshare all feature stores that are shared entirely with the given project
   *
   * @throws FeaturestoreException
   */
  public void unshareAllFeatureStores(Project project) throws FeaturestoreException {
    List<SharedFeatureStore> sharedFeatureStores = sharedFeatureStoreFacade.findSharedEntirelyWithProject(project);
    for (SharedFeatureStore sharedFeatureStore : sharedFeatureStores) {
      unshareFeatureStore(sharedFeatureStore.getFeatureStore(), project);
    }
  }

  @VisibleForTesting
  public void unshareFeatureStore(Featurestore featurestore, Project sharedWithProject)
    throws FeaturestoreException {

    // Only an entire-featurestore share can be undone here; a project without one gets
    // FEATURE_STORE_NOT_SHARED.
    SharedFeatureStore sharedFeatureStore =
      sharedFeatureStoreFacade.findByFeatureStoreAndSharedEntirelyWithProject(featurestore, sharedWithProject)
        .orElseThrow(() -> new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURE_STORE_NOT_SHARED,
          Level.FINE));

    Collection<ProjectTeam> sharedWithProjectTeam = projectUtils.getProjectTeamCollection(sharedWithProject);
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      for (ProjectTeam teamMember : sharedWithProjectTeam) {
        removeUserToFeatureStoreACL(featurestore, teamMember, dfso);
        operationLogFacade.save(new OperationLog(Operation.UNSHARE_DATASET, teamMember.getUser(),
          featurestore.getProject(), featurestore.getDataset(), sharedWithProject, DatasetAccessPermission.READ_ONLY,
          operationHandlerHelper.isServiceUser(teamMember.getUser().getUsername())));
      }
    } catch (IOException e) {
      // The same error code as sharing is reused for revocation, logged at INFO.
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.COULD_NOT_SHARE_FEATURE_STORE, Level.INFO,
        "Failed to revoke permissions", e.getMessage());
    } finally {
      dfs.closeDfsClient(dfso);
    }
    // drop shared online featurestore with the project
    onlineFeaturestoreController.unshareOnlineFeatureStore(featurestore, sharedWithProjectTeam);
    List<Featuregroup> featureGroups = featuregroupFacade.getByFeatureStore(featurestore, null);
    for (Featuregroup featureGroup : featureGroups) {
      embeddingController.unshareEmbeddingFeatureGroup(featureGroup, sharedWithProjectTeam);
    }

    // The share record is removed last, so a failure in any earlier step leaves it in place and
    // the unshare can be retried.
    sharedFeatureStoreFacade.remove(sharedFeatureStore);
  }

  /**
   * Gives one new member of a receiving project the same access that shareFeatureStore grants the
   * whole team.
   */
  public void addUserToSharedFeatureStores(ProjectTeam projectTeam, DistributedFileSystemOps dfso)
      throws IOException, FeaturestoreException {
    List<SharedFeatureStore> sharedFeatureStores =
        sharedFeatureStoreFacade.findSharedEntirelyWithProject(projectTeam.getProject());
    for (SharedFeatureStore sharedFeatureStore : sharedFeatureStores) {
      // The ACL is added before the online store and embeddings are shared; an IOException stops
      // the loop midway.
      addUserToFeatureStoreACL(sharedFeatureStore.getFeatureStore(), projectTeam, dfso);
      // Share the online feature store with the user
      onlineFeaturestoreController.shareOnlineFeatureStore(sharedFeatureStore.getFeatureStore(),
        Collections.singleton(projectTeam));
      List<Featuregroup> featureGroups = featuregroupFacade.getByFeatureStore(sharedFeatureStore.getFeatureStore(),
        null);
      for (Featuregroup featureGroup : featureGroups) {
        embeddingController.shareEmbeddingFeatureGroup(featureGroup, Collections.singleton(projectTeam), null);
      }
    }
  }

  /**
   * Mirror of addUserToSharedFeatureStores; unlike unshareFeatureStore it does not touch the
   * online feature store.
   */
  public void removeUserFromSharedFeatureStores(ProjectTeam projectTeam, DistributedFileSystemOps dfso)
      throws IOException, FeaturestoreException {
    List<SharedFeatureStore> sharedFeatureStores =
        sharedFeatureStoreFacade.findSharedEntirelyWithProject(projectTeam.getProject());
    for (SharedFeatureStore sharedFeatureStore : sharedFeatureStores) {
      removeUserToFeatureStoreACL(sharedFeatureStore.getFeatureStore(), projectTeam, dfso);
      List<Featuregroup> featureGroups = featuregroupFacade.getByFeatureStore(sharedFeatureStore.getFeatureStore(),
        null);
      for (Featuregroup featureGroup : featureGroups) {
        embeddingController.unshareEmbeddingFeatureGroup(featureGroup, Collections.singleton(projectTeam));
      }
    }
  }

  public List<SharedFeatureStore> getProjectSharedWith(Featurestore featurestore) {
    return sharedFeatureStoreFacade.findProjectSharedWith(featurestore);
  }

  // used only for feature store sharing
  private void addUserToFeatureStoreACL(Featurestore featurestore, ProjectTeam sharedWithProjectUser,
                                        DistributedFileSystemOps dfso) throws IOException {
    // Access is always read-only; shared projects never get write access to the featurestore
    // dataset.
    hdfsUsersController.addNewMember(featurestore.getDataset(), DatasetAccessPermission.READ_ONLY,
      sharedWithProjectUser, dfso);
  }

  // used only for feature store sharing
  private void removeUserToFeatureStoreACL(Featurestore featurestore, ProjectTeam sharedWithProjectUser,
                                           DistributedFileSystemOps dfso) throws IOException {
    hdfsUsersController.removeMember(featurestore.getDataset(), DatasetAccessPermission.READ_ONLY,
      sharedWithProjectUser, dfso);
  }
}
