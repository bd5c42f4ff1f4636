package io.hops.hopsworks.common.analytics;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.async.service.OperationHandlerHelper;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.dao.user.BbcGroupFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreConnectorFacade;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.sql.FeaturestoreSqlConnectorDTO;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.common.project.ProjectDTO;
import io.hops.hopsworks.common.superset.SupersetController;
import io.hops.hopsworks.common.superset.database.DatabaseConnection;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.hdfs.inode.Inode;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.service.ProjectServiceEnum;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.BbcGroup;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.ua.UserAccountStatus;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Manages the Hopsworks Analytics system project: its creation, membership, read-only metadata
 * data source and shared Superset dashboard access.
 *
 * <p>The project is owned by one active cluster administrator, and its membership is every active
 * HOPS_ADMIN. When the owning administrator is demoted, ownership is handed to another active
 * admin and the old owner is then removed like any other member. State is derived on every call
 * from the database and the settings, so the reconcile is idempotent.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class HopsworksAnalyticsController {
  
  public static final String ANALYTICS_PROJECT_NAME = "hopsworks_analytics";
  public static final String RO_CONNECTOR_NAME = "hopsworks_analytics";
  
  private static final String HOPSWORKS_DB = "hopsworks";
  private static final int DEFAULT_MYSQL_PORT = 3306;
  private static final String HOPS_ADMIN = "HOPS_ADMIN";
  private static final String HOPS_USER = "HOPS_USER";
  
  private static final Logger LOGGER = Logger.getLogger(HopsworksAnalyticsController.class.getName());
  
  @EJB
  private Settings settings;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ProjectController projectController;
  @EJB
  private UserFacade userFacade;
  @EJB
  private BbcGroupFacade bbcGroupFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @EJB
  private FeaturestoreFacade featurestoreFacade;
  @EJB
  private FeaturestoreConnectorFacade featurestoreConnectorFacade;
  @EJB
  private FeaturestoreStorageConnectorController storageConnectorController;
  @EJB
  private SupersetController supersetController;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private OperationHandlerHelper operationHandlerHelper;
  
  /** True when the analytics feature is enabled in the settings (read on each call). */
  public boolean isEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.HOPSWORKS_ANALYTICS);
  }
  
  /**
   * Converges the Analytics project to its desired state. Idempotent.
   */
  public void reconcile() {
    if (!isEnabled()) {
      return;
    }
    try {
      Map<Integer, Users> admins = activeAdmins();
      Users owner = resolveOwner(admins);
      if (owner == null) {
        LOGGER.log(Level.SEVERE, "{0} is enabled but no active HOPS_ADMIN exists to own the project; skipping "
          + "reconciliation.", ANALYTICS_PROJECT_NAME);
        // With no active admin, everyone attached to a project of that name loses Superset access.
        Project existing = projectFacade.findByName(ANALYTICS_PROJECT_NAME);
        if (existing != null) {
          // The eligible set is empty, so the shared connection is withdrawn from everyone, the
          // owner included. Membership itself is not changed.
          revokeSupersetAccess(existing, currentMembers(existing), Collections.emptySet());
        }
        return;
      }
      Project analytics = ensureAnalyticsProject(owner, admins);
      if (analytics == null) {
        // pre-existing unmanaged project, or creation failed -- already logged; nothing to converge.
        return;
      }
      ensureServices(analytics);
      reconcileAdminMembership(analytics, admins);
      // A credential change on the existing read-only connector is only written to the connector
      // once the shared Superset connection has been reconciled successfully.
      boolean rotationPending = attachReadOnlyConnector(analytics);
      boolean supersetSettled = reconcileSupersetConnections(analytics, rotationPending, admins);
      // If Superset is disabled or the password is missing, reconcileSupersetConnections returns
      // true, so the rotation is applied straight away.
      if (rotationPending && supersetSettled) {
        applyConnectorRotation(analytics);
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "hopsworks_analytics reconciliation failed", e);
    }
  }
  
  /** True if the given project is the (self-managed) Analytics project, by its stored id. */
  public boolean isAnalyticsProject(Project project) {
    return project != null && project.getId() != null
        && project.getId().equals(settings.getHopsworksAnalyticsProjectId());
  }
  
  /**
   * Event-driven membership maintenance. An admin that was just promoted joins; a user that was
   * just demoted leaves. Other roles are ignored here.
   */
  public void syncAdminMembership(Users user, String role) {
    if (isEnabled() && user != null) {
      // Nothing to do when the analytics project does not exist.
      Project analytics = managedAnalyticsProject();
      if (analytics == null) {
        return;
      }
      if (HOPS_ADMIN.equals(role)) {
        addMemberIfAbsent(analytics, user);
      } else if (HOPS_USER.equals(role)) {
        // A fresh admin map is read so the ownership transfer only chooses a user who is still
        // active.
        removeMemberIfPresent(analytics, user, activeAdmins());
      }
    }
  }
  
  /** The analytics project by its stored id, or null if no id is stored or the project no longer
   *  exists. */
  private Project managedAnalyticsProject() {
    Integer id = settings.getHopsworksAnalyticsProjectId();
    return id == null ? null : projectFacade.find(id);
  }
  
  /** Records a created analytics project's id so it can be found again by id, not by name. */
  private void claimAnalyticsProject(Project project) {
    // Only writes the setting when the id has changed, so repeated calls don't rewrite it. The
    // project is assumed to have an id here.
    if (project != null && !project.getId().equals(settings.getHopsworksAnalyticsProjectId())) {
      settings.updateHopsworksAnalyticsProjectId(project.getId());
      LOGGER.log(Level.INFO, "{0} is now managed as project id {1}", new Object[] { ANALYTICS_PROJECT_NAME,
          project.getId() });
    }
  }
  
  /**
   * Picks the project owner: the lowest-uid active admin, a deterministic choice.
   */
  private Users resolveOwner(Map<Integer, Users> admins) {
    // The keys are sorted because HashMap order is not stable. This keeps the owner choice the
    // same across calls. An empty map gives null.
    List<Integer> uids = new ArrayList<>(admins.keySet());
    Collections.sort(uids);
    for (Integer uid : uids) {
      Users u = admins.get(uid);
      if (u != null) {
        return u;
      }
    }
    return null;
  }
  
  /** HOPS_ADMIN users whose account is activated, keyed by uid. */
  private Map<Integer, Users> activeAdmins() {
    BbcGroup adminGroup = bbcGroupFacade.findByGroupName(HOPS_ADMIN);
    if (adminGroup == null) {
      return Collections.emptyMap();
    }
    Map<Integer, Users> active = new HashMap<>();
    for (Integer uid : userFacade.findAllInGroup(adminGroup.getGid())) {
      Users u = userFacade.find(uid);
      if (u != null && UserAccountStatus.ACTIVATED_ACCOUNT.equals(u.getStatus())) {
        active.put(uid, u);
      }
    }
    return active;
  }
  
  /** Finds the self-managed Analytics project by its stored id, or creates one with the given owner.
   *  A project named hopsworks_analytics that this feature did not create is not adopted: anyone
   *  attached to it who is not an active admin has their Superset access withdrawn and null is
   *  returned. Membership is otherwise left to reconcileAdminMembership. */
  private Project ensureAnalyticsProject(Users owner, Map<Integer, Users> admins) {
    Project managed = managedAnalyticsProject();
    if (managed != null) {
      return managed;
    }
    // A project already carrying the name was not created by this feature; leave it alone apart
    // from withdrawing Superset access from non-admins.
    Project adopted = projectFacade.findByName(ANALYTICS_PROJECT_NAME);
    // Once an id is stored, a name lookup is never done again, so a later rename does not change
    // which project is managed.
    if (adopted != null) {
      LOGGER.log(Level.SEVERE, "A project named {0} already exists and was not created by this feature "
        + "(owner {1}). It is NOT adopted: rename or remove it and the feature will create and manage its "
        + "own. Superset access is withdrawn from everyone attached to it who is not an active admin; "
        + "nothing else about it is changed.",
        new Object[] { ANALYTICS_PROJECT_NAME, adopted.getOwner().getEmail() });
      revokeIneligible(adopted, admins);
      return null;
    }
    try {
      ProjectDTO dto = new ProjectDTO();
      dto.setProjectName(ANALYTICS_PROJECT_NAME);
      dto.setDescription("Hopsworks Analytics system project. Members are the cluster administrators "
              + "(HOPS_ADMIN).");
      List<String> services = new ArrayList<>();
      services.add(ProjectServiceEnum.FEATURESTORE.name());
      if (supersetController.isSupersetEnabled()) {
        services.add(ProjectServiceEnum.SUPERSET.name());
      }
      dto.setServices(services);
      // System project with DISABLED meta.
      Project created = projectController.createProject(dto, owner, Inode.MetaStatus.DISABLED, true);
      claimAnalyticsProject(created);
      return created;
    } catch (Exception e) {
      // Creation may have failed because the project was created concurrently; pick up the managed
      // one if it exists now.
      Project raced = managedAnalyticsProject();
      if (raced != null) {
        return raced;
      }
      Project existing = projectFacade.findByName(ANALYTICS_PROJECT_NAME);
      if (existing != null) {
        LOGGER.log(Level.SEVERE, "Failed to create the {0} project, and a project under that name exists that "
          + "this feature did not create (owner {1}); leaving it untouched.",
          new Object[] { ANALYTICS_PROJECT_NAME, existing.getOwner().getEmail() });
        // The project is not managed, but its ineligible users still lose Superset access.
        revokeIneligible(existing, admins);
        return null;
      }
      LOGGER.log(Level.SEVERE, "Failed to create the " + ANALYTICS_PROJECT_NAME + " project", e);
      return null;
    }
  }
  
  /** Converges membership to the active HOPS_ADMIN set: add missing admins, remove demoted or
   *  deactivated users. If the owner is to be removed, ownership is first transferred to another
   *  active admin (see {@link #transferOwnershipToAnotherAdmin}). Service (system) users are never
   *  managed here. */
  private void reconcileAdminMembership(Project analytics, Map<Integer, Users> admins) {
    // With no active admin, removing every non-admin would empty the team, so nobody is added or
    // removed.
    if (admins.isEmpty()) {
      return; // never strand the project team empty
    }
    
    // add any admin not yet attached
    for (Users u : admins.values()) {
      addMemberIfAbsent(analytics, u);
    }
    
    // remove any user that is neither an active admin nor a service user
    for (ProjectTeam member : projectTeamFacade.findMembersByProject(analytics)) {
      Users u = member.getUser();
      // Removing the owner goes through removeMemberIfPresent, which transfers ownership first.
      // Service users are skipped so platform-managed members stay.
      if (u != null && !admins.containsKey(u.getUid()) && !operationHandlerHelper.isServiceUser(u.getUsername())) {
        removeMemberIfPresent(analytics, u, admins);
      }
    }
  }
  
  private void addMemberIfAbsent(Project project, Users user) {
    // The owner is never added as a team member. Adding only happens when the user has no current
    // role.
    if (!project.getOwner().equals(user) && projectTeamFacade.findCurrentRole(project, user) == null) {
      try {
        projectController.addMember(user, ProjectRoleTypes.DATA_OWNER.getRole(), project);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Failed to add user " + user.getEmail() + " to " + project.getName(), e);
      }
    }
  }
  
  private void removeMemberIfPresent(Project project, Users user, Map<Integer, Users> admins) {
    // If the user being removed is the project owner, move ownership to a remaining active admin
    // first; if that is not possible, leave the project alone rather than orphan it.
    if (project.getOwner().equals(user) && !transferOwnershipToAnotherAdmin(project, user, admins)) {
      return;
    }
    // Checked after the transfer, so a former owner with no team row is left as is.
    if (projectTeamFacade.findCurrentRole(project, user) == null) {
      return;
    }
    try {
      projectController.removeMemberFromTeam(project, user, false);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to remove user " + user.getEmail() + " from " + project.getName(), e);
    }
  }
  
  /**
   * Hands the project over to another active admin so a demoted administrator can leave like any
   * other member. Returns true once the demoted user is no longer the owner.
   *
   * <p>The new owner is added as a member only when they are not one already.
   */
  private boolean transferOwnershipToAnotherAdmin(Project project, Users demoted, Map<Integer, Users> admins) {
    Users target = eligibleOwner(demoted, admins);
    if (target == null) {
      LOGGER.log(Level.SEVERE, "{0} is owned by {1}, who is no longer an active HOPS_ADMIN, and no other active "
        + "admin exists to take it. They remain the owner and keep the read-only data source until an admin is "
        + "promoted or the project is re-owned by hand.",
        new Object[] { ANALYTICS_PROJECT_NAME, demoted.getEmail() });
      return false;
    }
    try {
      // The target is added first, so the new owner already has a team role when ownership moves.
      if (projectTeamFacade.findCurrentRole(project, target) == null) {
        projectController.addMember(target, ProjectRoleTypes.DATA_OWNER.getRole(), project);
      }
      project.setOwner(target);
      // Ownership is only written after the add succeeds. Any exception leaves the old owner in
      // place and returns false.
      projectFacade.mergeProject(project);
      LOGGER.log(Level.INFO, "{0} ownership transferred from demoted admin {1} to active admin {2}; the demoted "
        + "user is now removed like any other member.",
        new Object[] { ANALYTICS_PROJECT_NAME, demoted.getEmail(), target.getEmail() });
      return true;
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to transfer " + ANALYTICS_PROJECT_NAME + " ownership away from demoted "
        + "admin " + demoted.getEmail() + "; they remain the owner and keep access until this succeeds", e);
      return false;
    }
  }
  
  /**
   * Chooses the admin that should inherit the project: the configured admin email when it names
   * another active admin, otherwise the lowest-uid active admin other than the one being demoted.
   */
  private Users eligibleOwner(Users demoted, Map<Integer, Users> admins) {
    Users preferred = userFacade.findByEmail(settings.getString(Settings.HopsworksSettingKeys.ADMIN_EMAIL));
    // The configured admin email is only used if that user is an active admin and is not the one
    // being demoted.
    if (preferred != null && !preferred.equals(demoted) && admins.containsKey(preferred.getUid())) {
      return preferred;
    }
    List<Integer> uids = new ArrayList<>(admins.keySet());
    Collections.sort(uids);
    for (Integer uid : uids) {
      Users candidate = admins.get(uid);
      if (candidate != null && !candidate.equals(demoted)) {
        return candidate;
      }
    }
    return null;
  }
  
  private FeaturestoreSqlConnectorDTO readOnlyConnectorDto() {
    Pair<String, Integer> hostPort = mysqlHostAndPort();
    FeaturestoreSqlConnectorDTO dto = new FeaturestoreSqlConnectorDTO();
    dto.setName(RO_CONNECTOR_NAME);
    dto.setDescription("Read-only MySQL connection to the local Hopsworks metadata database "
        + "(for dashboards and DLT ingestion into feature groups).");
    dto.setStorageConnectorType(FeaturestoreConnectorType.SQL);
    dto.setHost(hostPort.getLeft());
    dto.setPort(hostPort.getRight());
    dto.setDatabase(HOPSWORKS_DB);
    dto.setUser(settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_ANALYTICS_RO_USER));
    // The password comes from the environment and the user from a setting.
    // readOnlyCredentialsDrifted compares both.
    dto.setPassword(settings.getEnvString(Settings.HopsworksSettingKeys.HOPSWORKS_ANALYTICS_RO_PASS));
    dto.setDatabaseType("MYSQL");
    return dto;
  }
  
  /**
   * Creates the read-only connector if it does not exist yet. If it exists, returns whether its
   * stored credentials differ from the desired ones, without applying them; the caller re-applies
   * them once the shared Superset connection has been reconciled.
   */
  private boolean attachReadOnlyConnector(Project project) {
    Featurestore featurestore = featurestoreFacade.findByProject(project);
    if (featurestore == null) {
      LOGGER.log(Level.WARNING, "Project {0} has no feature store; cannot attach the " + RO_CONNECTOR_NAME
        + " data source.", project.getName());
      return false;
    }
    String password = settings.getEnvString(Settings.HopsworksSettingKeys.HOPSWORKS_ANALYTICS_RO_PASS);
    // Without a password, no connector is created and no rotation is reported.
    if (Strings.isNullOrEmpty(password) || password.startsWith("${env:")) {
      LOGGER.log(Level.WARNING, "hopsworks_analytics read-only DB password is not configured (env "
        + "HOPSWORKS_ANALYTICS_RO_PASS); skipping data source creation in {0}.", project.getName());
      return false;
    }
    FeaturestoreSqlConnectorDTO dto = readOnlyConnectorDto();
    // Only the name is checked here. An existing connector of another type is caught by the drift
    // check as an unexpected shape.
    if (featurestoreConnectorFacade.findByFeaturestoreName(featurestore, RO_CONNECTOR_NAME).isPresent()) {
      // Connector exists -- detect a credential change without applying it.
      return readOnlyCredentialsDrifted(project, featurestore, password);
    }
    try {
      storageConnectorController.createStorageConnector(project.getOwner(), project, featurestore, dto);
      LOGGER.log(Level.INFO, "Created the " + RO_CONNECTOR_NAME + " read-only MySQL data source in project {0}.",
        project.getName());
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to create the " + RO_CONNECTOR_NAME + " read-only MySQL data source in "
        + project.getName(), e);
    }
    // A new connector already has the current credentials, so there is nothing to rotate whether
    // creation worked or failed.
    return false;
  }
  
  /**
   * True when the desired password (env) or user (setting) differs from the ones stored on the
   * connector, or the connector is not a SQL connector. False if the connector cannot be read.
   */
  private boolean readOnlyCredentialsDrifted(Project project, Featurestore featurestore, String password) {
    String user = settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_ANALYTICS_RO_USER);
    try {
      FeaturestoreStorageConnectorDTO current = storageConnectorController.getConnectorDTOWithName(
          project.getOwner(), project, featurestore, RO_CONNECTOR_NAME);
      if (!(current instanceof FeaturestoreSqlConnectorDTO sql)) {
        return true; // unexpected shape -> rewrite it to the desired state
      }
      // The password is known to be non-null from the caller. Objects.equals is used for the user
      // because the setting may be null.
      return !password.equals(sql.getPassword()) || !Objects.equals(user, sql.getUser());
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to read the " + RO_CONNECTOR_NAME + " data source credentials in "
        + project.getName() + "; assuming no rotation is pending", e);
      // If the connector can't be read, the result is false, so it is never overwritten.
      return false;
    }
  }
  
  /** Re-applies the read-only connector definition with the current credentials. Runs after the
   *  shared Superset connection has been reconciled in the same tick. */
  private void applyConnectorRotation(Project project) {
    Featurestore featurestore = featurestoreFacade.findByProject(project);
    // The feature store is looked up again because this runs later in the tick, after the Superset
    // steps.
    if (featurestore == null) {
      return;
    }
    try {
      storageConnectorController.updateStorageConnector(project.getOwner(), project, featurestore,
          readOnlyConnectorDto(), RO_CONNECTOR_NAME);
      LOGGER.log(Level.INFO, "Rotated the " + RO_CONNECTOR_NAME + " read-only MySQL data source password in "
        + "project {0}.", project.getName());
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to rotate the " + RO_CONNECTOR_NAME + " read-only MySQL data source in "
        + project.getName(), e);
    }
  }
  
  /** Resolves the MySQL host and port from the FEATURESTORE_JDBC_URL setting, defaulting the port
   *  to 3306. */
  private Pair<String, Integer> mysqlHostAndPort() {
    String jdbcUrl = settings.getString(Settings.HopsworksSettingKeys.FEATURESTORE_JDBC_URL);
    // jdbc:mysql://HOST:PORT/dbname[?params] -> "HOST:PORT"
    String hostPort = jdbcUrl.replaceFirst("^jdbc:mysql://", "").replaceAll("/.*$", "");
    // lastIndexOf, not indexOf, so only the text after the final colon is read as the port.
    int colon = hostPort.lastIndexOf(':');
    // With no colon, for example "db.local", the whole string is the host and the port falls back
    // to 3306.
    if (colon < 0) {
      return Pair.of(hostPort, DEFAULT_MYSQL_PORT);
    }
    int port = DEFAULT_MYSQL_PORT;
    try {
      // A non-numeric tail such as "db.local:abc" still yields host "db.local"; only the port
      // falls back to 3306.
      port = Integer.parseInt(hostPort.substring(colon + 1));
    } catch (NumberFormatException e) {
      LOGGER.log(Level.WARNING, "Could not parse MySQL port from FEATURESTORE_JDBC_URL; defaulting to "
        + DEFAULT_MYSQL_PORT);
    }
    return Pair.of(hostPort.substring(0, colon), port);
  }
  
  /** True if the project's owner is an active HOPS_ADMIN. */
  private boolean isOwnerAdmin(Project project, Map<Integer, Users> admins) {
    return admins.containsKey(project.getOwner().getUid());
  }
  
  /**
   * Ensures the Feature Store service, and the Superset service when Superset is enabled, are
   * enabled on the self-managed project.
   */
  private void ensureServices(Project analytics) {
    ensureService(analytics, ProjectServiceEnum.FEATURESTORE);
    if (supersetController.isSupersetEnabled()) {
      ensureService(analytics, ProjectServiceEnum.SUPERSET);
    }
  }
  
  private void ensureService(Project analytics, ProjectServiceEnum service) {
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      // DISABLED meta, as at project creation; wait for any asynchronous setup to finish.
      List<Future<?>> futures = projectController.addService(analytics, service, analytics.getOwner(), dfso, dfso,
          Inode.MetaStatus.DISABLED);
      if (futures != null) {
        for (Future<?> f : futures) {
          if (f != null) {
            // Blocks until each background setup finishes. A failed future raises an exception
            // here, which is logged and not passed on.
            f.get();
          }
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to ensure service " + service + " on project " + analytics.getName(), e);
    } finally {
      if (dfso != null) {
        dfs.closeDfsClient(dfso);
      }
    }
  }
  
  /** Converges the shared Superset connection for the eligible members. When {@code rebuild} is
   *  set, the shared connection's credentials are rotated as well. Returns false only if the
   *  Superset calls failed. */
  private boolean reconcileSupersetConnections(Project analytics, boolean rebuild, Map<Integer, Users> admins) {
    if (!supersetController.isSupersetEnabled()) {
      return true;
    }
    // Revoke before anything else, so a failure below does not extend an ineligible user's access.
    Set<Users> eligible = revokeIneligible(analytics, admins);
    String password = settings.getEnvString(Settings.HopsworksSettingKeys.HOPSWORKS_ANALYTICS_RO_PASS);
    // A value that still starts with "${env:" is treated the same as an unset password.
    if (Strings.isNullOrEmpty(password) || password.startsWith("${env:")) {
      LOGGER.log(Level.WARNING, "The {0} read-only password is not configured; skipping the shared Superset "
        + "connection.", RO_CONNECTOR_NAME);
      // Returns true, not false, so a drifted connector is still rotated even though no shared
      // connection was made.
      return true;
    }
    String roUser = settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_ANALYTICS_RO_USER);
    try {
      for (Users member : eligible) {
        // Every eligible member needs a Superset account before the shared connection's members
        // are synced.
        supersetController.createUserIfNotExists(analytics, member);
      }
      supersetController.ensureSharedDatabaseConnection(analytics, ANALYTICS_PROJECT_NAME, HOPSWORKS_DB, roUser,
          password, DatabaseConnection.MYSQL);
      if (rebuild) {
        // Only when the connector drifted. The shared connection is reconciled first, then its
        // credentials are rotated.
        supersetController.rotateSharedDatabaseCredentials(analytics, ANALYTICS_PROJECT_NAME, HOPSWORKS_DB, roUser,
            password, DatabaseConnection.MYSQL);
      }
      // This runs after the credential update, so members are never given access to a connection
      // that still holds the old credentials.
      supersetController.syncSharedConnectionMembers(analytics, ANALYTICS_PROJECT_NAME, eligible);
      return true;
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to reconcile the shared " + ANALYTICS_PROJECT_NAME + " Superset connection", e);
      return false;
    }
  }
  
  /** Who is currently attached to the project: the owner plus every member that is not a service
   *  (system) user. Not filtered on eligibility. */
  private Set<Users> currentMembers(Project analytics) {
    Set<Users> members = new HashSet<>();
    // The owner is added without the service-user filter, so the owner is counted even when they
    // have no team row.
    members.add(analytics.getOwner());
    for (ProjectTeam member : projectTeamFacade.findMembersByProject(analytics)) {
      Users u = member.getUser();
      if (u != null && !operationHandlerHelper.isServiceUser(u.getUsername())) {
        members.add(u);
      }
    }
    return members;
  }
  
  /** The attached users that are active admins. The owner is held to the same bar as everyone
   *  else. */
  private Set<Users> eligibleMembers(Project analytics, Map<Integer, Users> admins) {
    Set<Users> eligible = new HashSet<>();
    for (Users member : currentMembers(analytics)) {
      // Eligibility is membership in the active-admin map by uid, whatever project role the user
      // holds.
      if (admins.containsKey(member.getUid())) {
        eligible.add(member);
      }
    }
    return eligible;
  }
  
  /** Revokes the Superset access of every attached user who is not an active admin, and returns
   *  the eligible set. */
  private Set<Users> revokeIneligible(Project project, Map<Integer, Users> admins) {
    Set<Users> eligible = eligibleMembers(project, admins);
    Set<Users> ineligible = new HashSet<>(currentMembers(project));
    // The ineligible set is everyone attached minus the eligible set, so the two sets never
    // overlap.
    ineligible.removeAll(eligible);
    revokeSupersetAccess(project, ineligible, eligible);
    return eligible;
  }
  
  /** Restricts the shared Superset connection to the eligible users and removes the legacy
   *  per-user connection of every ineligible user. Does nothing when Superset is disabled. */
  private void revokeSupersetAccess(Project project, Set<Users> ineligible, Set<Users> eligible) {
    if (!supersetController.isSupersetEnabled()) {
      return;
    }
    try {
      // Called even when the ineligible set is empty. The shared role is narrowed to the eligible
      // set each time, including when it is empty after all admins are gone.
      supersetController.withdrawSharedConnectionMembers(project, ANALYTICS_PROJECT_NAME, eligible);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to withdraw shared " + ANALYTICS_PROJECT_NAME
        + " Superset role membership", e);
    }
    if (ineligible.isEmpty()) {
      return;
    }
    String roUser = settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_ANALYTICS_RO_USER);
    for (Users member : ineligible) {
      try {
        supersetController.deleteDatabaseConnectionIfExists(project.getId(), member.getUid(), ANALYTICS_PROJECT_NAME,
            roUser);
        LOGGER.log(Level.INFO, "Removed the legacy per-user {0} Superset connection for {1}, who is no longer "
          + "an active HOPS_ADMIN.", new Object[] { ANALYTICS_PROJECT_NAME, member.getEmail() });
      } catch (Exception e) {
        // Logged at FINE because a missing per-user connection is expected for most users. One
        // user's failure does not stop the loop.
        LOGGER.log(Level.FINE, "No legacy per-user " + ANALYTICS_PROJECT_NAME + " Superset connection to remove "
          + "for user " + member.getUsername(), e);
      }
    }
  }
}
