package io.hops.hopsworks.common.trino;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.cp.lock.FencedLock;

import io.hops.hopsworks.common.async.service.HandlerStatus;
import io.hops.hopsworks.common.async.service.OperationHandlerHelper;
import io.hops.hopsworks.common.dao.dataset.DatasetFacade;
import io.hops.hopsworks.common.dao.dataset.DatasetSharedWithFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.featurestore.share.SharedFeatureStoreFacade;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.security.utils.SecurityUtils;
import io.hops.hopsworks.common.trino.exception.TrinoException;
import io.hops.hopsworks.exceptions.TrinoRestException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.dataset.Dataset;
import io.hops.hopsworks.persistence.entity.dataset.DatasetSharedWith;
import io.hops.hopsworks.persistence.entity.dataset.DatasetType;
import io.hops.hopsworks.persistence.entity.featurestore.share.SharedFeatureStore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.AccessTimeout;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the Trino auth files (<code>password.db</code> and <code>group.db</code>). The files are
 * read and written through TrinoFilesStore; password hashes are generated here. The Trino user/group
 * model: one user per (Hopsworks user, project) pair, project groups <code>{p}__data_owner</code> /
 * <code>{p}__data_scientist</code>, and a group per shared dataset type.
 * <p>
 * Mutations are serialized through a Hazelcast CP lock when a Hazelcast instance is available;
 * without one they run directly (the singleton's container lock still applies).
 * <p>
 * All methods run outside any container transaction. Each public operation wraps its work inside
 * <code>acrossPods()</code>.
 * <p>
 * Project cleanup removes users by <code>{p}__</code> prefix.
 */
@Singleton
@AccessTimeout(value = 60, unit = TimeUnit.SECONDS)
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TrinoController {

  private static final Logger LOGGER = Logger.getLogger(TrinoController.class.getName());

  private static final String AUTH_LOCK = "trinoAuthLock";
  private static final long LOCK_TIMEOUT_SECONDS = 60;
  private static final Level LOG_LEVEL = Level.INFO;
  private static final int PW_LENGTH = 32;
  private static final String DATA_SCIENTIST_GROUP_PATTERN = "%s__data_scientist";
  private static final String DATA_OWNER_GROUP_PATTERN = "%s__data_owner";
  private static final String SHARED_GROUP_PATTERN = "%s__shared_%s";
  private static final String SHARED_ACCESS = "shared";
  private static final String DATA_OWNER_GROUP_SUFFIX = "__data_owner";
  private static final String DATA_SCIENTIST_GROUP_SUFFIX = "__data_scientist";
  private static final String SHARED_GROUP_INFIX = "__shared_";

  @EJB
  private SecretsController secretsController;
  @EJB
  private UserFacade userFacade;

  @EJB
  private ProjectFacade projectFacade;

  @EJB
  private HdfsUsersController hdfsUsersController;

  @EJB
  private SecurityUtils securityUtils;

  @EJB
  private ProjectTeamFacade projectTeamFacade;

  @EJB
  private DatasetFacade datasetFacade;

  @EJB
  private DatasetSharedWithFacade datasetSharedWithFacade;

  @EJB
  private SharedFeatureStoreFacade sharedFeatureStoreFacade;

  @EJB
  private OperationHandlerHelper operationHandlerHelper;

  @EJB
  private TrinoFilesStore trinoFilesStore;

  /** Provides the cluster-wide lock that serializes auth-file mutations; may be absent. */
  @Inject
  private HazelcastInstance hazelcastInstance;

  // ---------------------------------------------------------------------------------------------
  // Cluster-wide serialization. Every public mutation wraps its work in acrossPods(), which acquires
  // the Hazelcast CP lock (if Hazelcast is available) and releases it in finally. Without it,
  // concurrent read-modify-write cycles could overwrite each other.
  // ---------------------------------------------------------------------------------------------

  private HandlerStatus acrossPods(Mutation body) throws TrinoException {
    FencedLock lock = clusterLock();
    if (lock == null) {
      return body.run();
    }
    // acquire sits outside the try block. If it times out, it throws before the finally, so unlock
    // is never called on a lock this caller does not hold.
    acquire(lock);
    try {
      return body.run();
    } finally {
      lock.unlock();
    }
  }

  private HandlerStatus acrossPods(MemberMutation body) throws TrinoException, UserException {
    FencedLock lock = clusterLock();
    if (lock == null) {
      return body.run();
    }
    acquire(lock);
    try {
      return body.run();
    } finally {
      lock.unlock();
    }
  }

  private void acquire(FencedLock lock) throws TrinoException {
    // The 60-second wait matches the bean's @AccessTimeout. On timeout it throws instead of going
    // ahead, so two pods never read, modify and write the same file at once.
    if (!lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
      throw new TrinoException(
          "Another instance is holding the Trino auth files after 60s; the operation log will retry this.");
    }
  }

  private FencedLock clusterLock() {
    if (hazelcastInstance == null) {
      return null;
    }
    // The lock is looked up by its fixed name on every call. All pods get the same CP lock only
    // because they use the same AUTH_LOCK string.
    return hazelcastInstance.getCPSubsystem().getLock(AUTH_LOCK);
  }

  /** Body of a mutation that may only fail with a {@link TrinoException}. */
  @FunctionalInterface
  interface Mutation {
    HandlerStatus run() throws TrinoException;
  }

  /** Body of a mutation that may also throw a {@link UserException}. */
  @FunctionalInterface
  interface MemberMutation {
    HandlerStatus run() throws TrinoException, UserException;
  }

  // ---------------------------------------------------------------------------------------------
  // Operations
  // ---------------------------------------------------------------------------------------------

  /**
   * Add a project member: create their Trino user (reusing the stored secret) and add them to the
   * matching data_owner/data_scientist group.
   */
  public HandlerStatus addProjectMember(Integer projectId, Integer userId) throws TrinoException, UserException {
    // The cast chooses the overload whose body may also throw UserException. getOrCreateUserSecret
    // can throw it.
    return acrossPods((MemberMutation) () -> addProjectMemberImpl(projectId, userId));
  }

  private HandlerStatus addProjectMemberImpl(Integer projectId, Integer userId) throws TrinoException, UserException {
    Users user = getUser(userId);
    Project project = getProject(projectId);

    // The user line is written before group membership, so the user in the group already has a
    // hash. The two statuses are merged, so one result reports both steps.
    HandlerStatus statusCreate = createProjectUserIfNotExists(project, user);
    HandlerStatus statusGroup = addMemberToProjectGroupIfNotExists(project, user);

    return statusCreate.merge(statusGroup);
  }

  /**
   * Update a project member's role: move them from the old role's group to the new role's group.
   */
  public HandlerStatus updateProjectMemberRole(Integer projectId, Integer userId) throws TrinoException {
    return acrossPods((Mutation) () -> updateProjectMemberRoleImpl(projectId, userId));
  }

  private HandlerStatus updateProjectMemberRoleImpl(Integer projectId, Integer userId) throws TrinoException {
    Users user = getUser(userId);
    Project project = getProject(projectId);

    // Moving between roles is the same as adding with removeFromOtherGroups set. The stale
    // opposite-role group is cleared in the same write.
    return addMemberToProjectGroupIfNotExists(project, user);
  }

  /**
   * Give a user access to a shared dataset (idempotent): add them to
   * <code>{sharedProj}__shared_{type}</code>.
   */
  public HandlerStatus giveUserSharedAccessToDataset(Integer projectId, Integer userId, Integer sharedDatasetId,
      Integer sharedWithProjectId) throws TrinoException {
    return acrossPods((Mutation) () -> giveUserSharedAccessToDatasetImpl(projectId, userId, sharedDatasetId,
        sharedWithProjectId));
  }

  private HandlerStatus giveUserSharedAccessToDatasetImpl(Integer projectId, Integer userId, Integer sharedDatasetId,
      Integer sharedWithProjectId) throws TrinoException {
    Users user = getUser(userId);
    Project project = getProject(projectId);
    Project sharedWithProject = getProject(sharedWithProjectId);
    Dataset dataset = getDataset(sharedDatasetId);

    // only feature store datasets have a shared group
    if (DatasetType.FEATURESTORE.equals(dataset.getDsType())) {
      // The member's name is taken in the receiving project, and the group is named after the
      // sharing project ("project"). For example, user "ann" of project "b" receiving from project
      // "a" joins "a__shared_featurestore" as "b__ann".
      String projectUsername = hdfsUsersController.getHdfsUserName(sharedWithProject, user);
      return addMemberToProjectGroupIfNotExists(project, projectUsername, SHARED_ACCESS,
          dataset.getDsType().toString(), false);
    }

    return HandlerStatus.skipped("No action taken for dataset type " + String.valueOf(dataset.getDsType()));
  }

  /**
   * Revoke a user's access to a shared dataset (idempotent): remove them from
   * <code>{sharedProj}__shared_{type}</code>.
   */
  public HandlerStatus revokeUserSharedAccessToDataset(Integer projectId, Integer userId, Integer sharedDatasetId,
      Integer sharedWithProjectId) throws TrinoException {
    return acrossPods((Mutation) () -> revokeUserSharedAccessToDatasetImpl(projectId, userId, sharedDatasetId,
        sharedWithProjectId));
  }

  private HandlerStatus revokeUserSharedAccessToDatasetImpl(Integer projectId, Integer userId,
      Integer sharedDatasetId, Integer sharedWithProjectId) throws TrinoException {
    Users user = getUser(userId);
    Project project = getProject(projectId);
    Project sharedWithProject = getProject(sharedWithProjectId);
    Dataset dataset = getDataset(sharedDatasetId);

    // only feature store datasets have a shared group
    if (DatasetType.FEATURESTORE.equals(dataset.getDsType())) {
      String projectUsername = hdfsUsersController.getHdfsUserName(sharedWithProject, user);
      // The type is lowered before getSharedGroupName, which lowers it again. The name therefore
      // matches the one built when access was granted.
      return removeUserFromGroupIfExists(project, projectUsername,
          getSharedGroupName(project.getName(), dataset.getDsType().toString().toLowerCase()));
    }

    return HandlerStatus.skipped("No action taken for dataset type " + String.valueOf(dataset.getDsType()));
  }

  /**
   * Remove a project member: delete their Trino user (and group memberships).
   */
  public HandlerStatus removeProjectMember(Integer projectId, Integer userId) throws TrinoException {
    return acrossPods((Mutation) () -> removeProjectMemberImpl(projectId, userId));
  }

  private HandlerStatus removeProjectMemberImpl(Integer projectId, Integer userId) throws TrinoException {
    Users user = getUser(userId);
    Project project = getProject(projectId);

    // The user line is removed first, then the same name is removed from every group through the
    // "*" wildcard. If the second step fails, the line is already gone, and a later reconcile
    // rebuilds the groups.
    HandlerStatus removeUserStatus = removeUserIfExists(project, user);
    HandlerStatus removeFromGroupStatus = removeUserFromAllGroupsIfExists(project, user);

    return removeUserStatus.merge(removeFromGroupStatus);
  }

  /**
   * Remove a project: sweep all <code>{p}__</code> users and entries from both auth files.
   */
  public HandlerStatus cleanupProject(String projectName) throws TrinoException {
    return acrossPods((Mutation) () -> cleanupProjectImpl(projectName));
  }

  private HandlerStatus cleanupProjectImpl(String projectName) throws TrinoException {
    // Users and groups are handled as two separate read-then-write cycles. Both run inside a
    // single lock hold, so no other mutation can land between them.
    HandlerStatus userStatus = cleanupUsers(projectName);
    HandlerStatus groupStatus = cleanupGroups(projectName);
    return userStatus.merge(groupStatus);
  }

  /**
   * Full reconcile: rebuild the project-member and shared-dataset users/groups of both auth files from
   * RonDB, keeping the password hashes that are already present and creating a secret (and hash) for
   * any member that has no entry yet.
   *
   * <p>Only project-member ({@code {p}__...}) users and project-derived groups are rebuilt, using the
   * same derivation as the mutating methods. Other users and groups are kept byte-for-byte.
   */
  public HandlerStatus reconcileAll() throws TrinoException {
    return acrossPods((Mutation) this::reconcileAllImpl);
  }

  private HandlerStatus reconcileAllImpl() throws TrinoException {
    String passwordDB = readPasswordDB();
    String groupDB = readGroupDB();

    // Existing project-member users and their hashes (by username), so existing logins keep working.
    Map<String, String> existingUserLines = new LinkedHashMap<>();
    StringBuilder preservedPasswords = new StringBuilder();
    for (String line : passwordDB.split("\n")) {
      if (line.trim().isEmpty()) {
        continue;
      }
      String username = usernameOf(line);
      if (username == null) {
        // A line with no "user:" prefix is used whole as its own key. If it contains "__", it can
        // only survive when a member derives to that exact string.
        username = line;
      }
      // The "__" test is the only rule that splits project users from other users. A non-project
      // username that contains "__" is treated as a project user, and it is dropped unless some
      // current member derives to the same name.
      if (!username.contains("__")) {
        // a user not derived from a project is kept byte-for-byte
        preservedPasswords.append(line).append("\n");
        continue;
      }
      // A project line that has no hash is not carried over. A member who still derives to that
      // name gets a newly hashed line from the stored secret; any other such line disappears from
      // the rebuilt file.
      if (hashOf(line) != null) { // drop project entries without a password hash
        existingUserLines.put(username, line);
      }
    }

    Map<String, String> desiredUserLines = new TreeMap<>(); // username -> "username:hash"
    Map<String, TreeSet<String>> desiredGroups = new TreeMap<>(); // group -> sorted member set

    int errors = 0;
    for (Project project : projectFacade.findAll()) {
      List<ProjectTeam> members = projectTeamFacade.findMembersByProject(project);
      // project members (data_owner / data_scientist groups)
      for (ProjectTeam member : members) {
        Users user = member.getUser();
        if (operationHandlerHelper.isServiceUser(user.getUsername())) {
          continue;
        }
        String role = member.getTeamRole();
        if (ProjectRoleTypes.UNDER_REMOVAL.getRole().equals(role)) {
          continue;
        }
        String trinoUsername = hdfsUsersController.getHdfsUserName(project, user);
        try {
          String existingLine = existingUserLines.get(trinoUsername);
          if (existingLine != null) {
            desiredUserLines.put(trinoUsername, existingLine);
          }
          else {
            String password = secretsController.getOrCreateUserSecret(user, trinoUsername, PW_LENGTH);
            String passwordHash = securityUtils.createPBKDF2Hash(password.toCharArray());
            desiredUserLines.put(trinoUsername, trinoUsername + ":" + passwordHash);
          }
          // The role is passed with a null dataset type, so only "Data owner" and "Data scientist"
          // give a group. Any other role still gets a password line but joins no group.
          String group = getGroup(project, role, null); // no dataset type for data owner / data scientist groups
          if (group != null) {
            desiredGroups.computeIfAbsent(group, k -> new TreeSet<>()).add(trinoUsername);
          }
        } catch (Exception e) {
          errors++;
          LOGGER.log(Level.WARNING, "Trino reconcile failed for user " + trinoUsername
            + " in project " + project.getName(), e);
        }
      }

      // shared dataset groups
      try {
        // The TreeSet merges duplicates. A feature store reached both as a shared dataset and as a
        // shared feature store gives one group, and its members are added once.
        Set<String> sharedGroups = new TreeSet<>();
        // datasets shared with this project
        for (DatasetSharedWith sharedWith : datasetSharedWithFacade.findByProject(project)) {
          DatasetType dsType = sharedWith.getDataset().getDsType();
          if (DatasetType.FEATURESTORE.equals(dsType)) {
            // The type name goes in unlowered here, and getSharedGroupName lowers it. The result
            // therefore matches the "{p}__shared_featurestore" group built by the mutating
            // methods.
            sharedGroups.add(
                getSharedGroupName(sharedWith.getDataset().getProject().getName(), dsType.toString()));
          }
        }
        // feature stores shared with this project
        for (SharedFeatureStore sharedFs : sharedFeatureStoreFacade.findSharedWithProject(project)) {
          sharedGroups.add(getSharedGroupName(sharedFs.getFeatureStore().getProject().getName(),
              DatasetType.FEATURESTORE.toString()));
        }
        for (String sharedGroup : sharedGroups) {
          for (ProjectTeam member : members) {
            Users user = member.getUser();
            if (!operationHandlerHelper.isServiceUser(user.getUsername())
                && !ProjectRoleTypes.UNDER_REMOVAL.getRole().equals(member.getTeamRole())) {
              // Members of the receiving project are added to the sharing project's group, under
              // their own "{project}__{user}" name. This is the same naming
              // giveUserSharedAccessToDataset uses.
              desiredGroups.computeIfAbsent(sharedGroup, k -> new TreeSet<>())
                  .add(hdfsUsersController.getHdfsUserName(project, user));
            }
          }
        }
      } catch (Exception e) {
        errors++;
        LOGGER.log(Level.WARNING, "Trino reconcile failed for shared datasets in project "
          + project.getName(), e);
      }
    }

    // Rebuild both files. Start from the preserved lines; replace the generated lines.
    // Fail closed on a derivation error: some users/groups could not be derived, so the
    // rebuild would drop their entries. Leave both files untouched and retry next time.
    StringBuilder newPasswordDB = new StringBuilder(preservedPasswords);
    for (String line : desiredUserLines.values()) {
      newPasswordDB.append(line).append("\n");
    }
    StringBuilder newGroupDB = new StringBuilder();
    // groups that are not project-derived are kept as they are
    for (String line : groupDB.split("\n")) {
      if (line.trim().isEmpty()) {
        continue;
      }
      // If a line has no colon, split returns the whole line. Such a line is kept unless its text
      // happens to match a project-derived name.
      String groupName = line.split(":")[0];
      if (!isProjectDerivedGroup(groupName)) {
        newGroupDB.append(line).append("\n");
      }
    }
    for (Map.Entry<String, TreeSet<String>> entry : desiredGroups.entrySet()) {
      newGroupDB.append(entry.getKey()).append(":").append(String.join(",", entry.getValue())).append("\n");
    }

    // The check for errors comes only after both new files are built, so nothing at all is written
    // when any project failed. A partial rebuild would silently remove the users and groups that
    // could not be derived.
    if (errors > 0) {
      String msg = String.format("Trino reconcile aborted writes: %d error(s) deriving desired state from RonDB"
        + " (%d project user(s) seen); leaving Secrets unchanged until the next clean tick", errors,
        desiredUserLines.size());
      LOGGER.log(Level.WARNING, msg);
      return HandlerStatus.failure(msg);
    }

    // The comparison ignores spaces and line breaks, so a change to sorting or to blank lines
    // alone does not trigger a write.
    if (!compareIgnoringSpacesAndNewlines(passwordDB, newPasswordDB.toString())) {
      writePasswordDB(newPasswordDB.toString());
    }
    if (!compareIgnoringSpacesAndNewlines(groupDB, newGroupDB.toString())) {
      writeGroupDB(newGroupDB.toString());
    }
    String msg = String.format("Trino reconcile complete: %d project user(s) in RonDB, 0 error(s)",
      desiredUserLines.size());
    LOGGER.log(LOG_LEVEL, msg);
    return HandlerStatus.success(msg);
  }

  /**
   * A group is project-derived (so the reconcile owns it) iff its name ends with a project group
   * suffix or contains the shared group infix.
   */
  private boolean isProjectDerivedGroup(String groupName) {
    // This test is name-based only. A hand-made group whose name ends in a role suffix or contains
    // "__shared_" is owned by the reconcile, so it is replaced or dropped.
    return groupName.endsWith(DATA_OWNER_GROUP_SUFFIX) || groupName.endsWith(DATA_SCIENTIST_GROUP_SUFFIX)
        || groupName.contains(SHARED_GROUP_INFIX);
  }

  // ---------------------------------------------------------------------------------------------
  // User cleanup
  // ---------------------------------------------------------------------------------------------

  /**
   * Sweep and remove all Trino users whose username starts with <code>{p}__</code> from
   * <code>password.db</code>.
   */
  private HandlerStatus cleanupUsers(String projectName) throws TrinoException {
    String trinoPasswordDB = readPasswordDB();
    // The raw project name is used as the prefix with no lowercasing. Usernames are removed only
    // when they start with it exactly, case included.
    String updatedPasswordDB = removeAllUsersByPrefix(projectName, trinoPasswordDB);
    // A plain equals is used here, not the whitespace-insensitive compare, so a change in blank
    // lines alone also causes a write.
    if (!trinoPasswordDB.equals(updatedPasswordDB)) {
      writePasswordDB(updatedPasswordDB);
      LOGGER.log(LOG_LEVEL, "Removed all Trino users for project {0}", projectName);
      return HandlerStatus.success("Removed all Trino users for project " + projectName + ".");
    } else {
      LOGGER.log(LOG_LEVEL, "No Trino users to remove for project {0}", projectName);
      return HandlerStatus.skipped("No Trino users to remove for project " + projectName + ".");
    }
  }

  /**
   * Sweep and remove all Trino group entries for <code>{p}__</code> users from
   * <code>group.db</code>.
   */
  private HandlerStatus cleanupGroups(String projectName) throws TrinoException {
    String trinoGroups = readGroupDB();
    String updatedGroups = removeAllFromGroupsByPrefix(projectName, trinoGroups);
    if (!trinoGroups.equals(updatedGroups)) {
      writeGroupDB(updatedGroups);
      LOGGER.log(LOG_LEVEL, "Removed all Trino groups for project {0}", projectName);
      return HandlerStatus.success("Removed all Trino groups for project " + projectName + "."
      );
    } else {
      LOGGER.log(LOG_LEVEL, "No Trino groups to remove for project {0}", projectName);
      return HandlerStatus.skipped("No Trino groups to remove for project " + projectName + ".");
    }
  }

  private HandlerStatus removeUserIfExists(Project project, Users user) throws TrinoException {
    String trinoUsername = hdfsUsersController.getHdfsUserName(project, user);
    String trinoPasswordDB = readPasswordDB();
    if (trinoUserExists(trinoUsername, trinoPasswordDB)) {
      LOGGER.log(LOG_LEVEL, "Trino user {0} exists, removing...", trinoUsername);
      String[] parts = trinoPasswordDB.split("\n");
      StringBuilder updated = new StringBuilder();
      for (String line : parts) {
        if (line.trim().isEmpty()) {
          continue;
        }
        String[] userParts = line.split(":");
        if (userParts.length < 2) {
          LOGGER.log(Level.WARNING, "Found line in Trino password.db that is invalid: {0}", line);
          updated.append(line).append("\n");
          continue;
        }
        if (!userParts[0].equals(trinoUsername)) {
          updated.append(line).append("\n");
        }
      }
      writePasswordDB(updated.toString());
      LOGGER.log(LOG_LEVEL, "Trino user {0} removed", trinoUsername);
      return HandlerStatus.success("Trino user " + trinoUsername + " removed");
    } else {
      LOGGER.log(LOG_LEVEL, "Trino user {0} does not exist, nothing to remove", trinoUsername);
      return HandlerStatus.skipped("Trino user " + trinoUsername + " does not exist, nothing to remove");
    }
  }

  private HandlerStatus removeUserFromAllGroupsIfExists(Project project, Users user) throws TrinoException {
    String trinoUsername = hdfsUsersController.getHdfsUserName(project, user);
    // "*" makes removeFromGroupIfExists strip this user from every group, including groups of
    // other projects and groups not derived from any project.
    return removeUserFromGroupIfExists(project, trinoUsername, "*");
  }

  private HandlerStatus removeUserFromGroupIfExists(Project project, String projectUsername, String groupName)
      throws TrinoException {
    String oldGroups = readGroupDB();
    String updated = removeFromGroupIfExists(projectUsername, oldGroups, groupName);
    String logGroupDescription = "*".equals(groupName) ? "group(s)" : "group " + groupName;

    // The file is written only when the membership text really changed. That makes repeated calls
    // reported as skipped.
    if (!compareIgnoringSpacesAndNewlines(oldGroups, updated)) {
      writeGroupDB(updated);
      LOGGER.log(LOG_LEVEL, "Trino user {0} removed from {1} of project {2}",
          new Object[]{projectUsername, logGroupDescription, project.getName()});
      return HandlerStatus.success("Trino user " + projectUsername + " removed from group " + groupName);
    } else {
      LOGGER.log(LOG_LEVEL, "Trino user {0} not in {1} of project {2}, nothing to remove",
          new Object[]{projectUsername, logGroupDescription, project.getName()});
      return HandlerStatus.skipped("Trino user " + projectUsername + " not in group " + groupName
          + ", nothing to remove");
    }
  }

  // ---------------------------------------------------------------------------------------------
  // User create / validate
  // ---------------------------------------------------------------------------------------------

  /**
   * Get or create the user secret and make sure there is a <code>{trinoUsername}:{hash}</code> line.
   * An existing entry without a hash gets a newly generated one.
   */
  private HandlerStatus createProjectUserIfNotExists(Project project, Users user)
      throws TrinoException, UserException {
    String trinoUsername = hdfsUsersController.getHdfsUserName(project, user);
    // The secret is fetched or created before the file is read. Even when the line already exists
    // and the method is skipped, a secret for the name is ensured.
    String password = secretsController.getOrCreateUserSecret(user, trinoUsername, PW_LENGTH);
    String trinoPasswordDB = readPasswordDB();
    try {
      if (trinoUserExists(trinoUsername, trinoPasswordDB)) {
        String existingHash = getUserHash(trinoUsername, trinoPasswordDB);
        // An existing line with a hash is left as is. A secret rotated elsewhere would not refresh
        // that hash here.
        if (existingHash != null) {
          LOGGER.log(LOG_LEVEL, "Trino user {0} already exists", trinoUsername);
          return HandlerStatus.skipped("Trino user " + trinoUsername + " already exists");
        } else {
          // Malformed entry: regenerate the hash in place.
          String passwordHash = securityUtils.createPBKDF2Hash(password.toCharArray());
          String updated = replaceUserEntry(trinoUsername, trinoPasswordDB,
              trinoUsername + ":" + passwordHash);
          writePasswordDB(updated);
          LOGGER.log(LOG_LEVEL, "Trino user {0} had a malformed entry; hash regenerated", trinoUsername);
          return HandlerStatus.success("Trino user " + trinoUsername + " hash regenerated");
        }
      } else {
        LOGGER.log(LOG_LEVEL, "Trino user {0} does not exist, creating...", trinoUsername);
        String passwordHash = securityUtils.createPBKDF2Hash(password.toCharArray());
        // Adds a line break only when the file is non-empty and does not already end with one.
        // This stops the new entry from gluing onto the last line. An empty file gets no leading
        // blank line.
        String separator = (!trinoPasswordDB.isEmpty() && !trinoPasswordDB.endsWith("\n")) ? "\n" : "";
        writePasswordDB(trinoPasswordDB + separator + trinoUsername + ":" + passwordHash + "\n");
        LOGGER.log(LOG_LEVEL, "Trino user {0} created", trinoUsername);
        return HandlerStatus.success("Trino user " + trinoUsername + " created");
      }
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      throw new TrinoException("Failed to create password hash", e);
    }
  }

  /**
   * The username at the start of a <code>username:hash</code> line (up to the first colon), or
   * <code>null</code> if there is no username before a colon.
   */
  private static String usernameOf(String line) {
    int colon = line.indexOf(':');
    // colon > 0 also rejects a line that starts with ":", so an empty username is never returned.
    return colon > 0 ? line.substring(0, colon) : null;
  }

  /** The password hash of a line (everything after the first colon), or null if the line has no hash. */
  private static String hashOf(String line) {
    String username = usernameOf(line);
    if (username == null) {
      return null;
    }
    // Everything after the first colon is the hash, including any further colons. For "a__b:x:y"
    // the hash is "x:y".
    String hash = line.substring(username.length() + 1);
    return hash.trim().isEmpty() ? null : hash;
  }

  /** The first <code>username:hash</code> line of {@code trinoUsername}, or <code>null</code>. */
  private String findUserLine(String trinoUsername, String trinoPasswordDB) {
    for (String line : trinoPasswordDB.split("\n")) {
      // Gives the first match only. With duplicate lines, getUserHash reads the first, and
      // replaceUserEntry rewrites all of them.
      if (trinoUsername.equals(usernameOf(line))) {
        return line;
      }
    }
    return null;
  }

  /**
   * The password hash of {@code trinoUsername}, or <code>null</code> if the user is absent or has a
   * malformed entry (no hash).
   */
  private String getUserHash(String trinoUsername, String trinoPasswordDB) {
    String line = findUserLine(trinoUsername, trinoPasswordDB);
    return line == null ? null : hashOf(line);
  }

  /** Replace every entry for {@code trinoUsername} with {@code newEntry}, dropping blank lines. */
  private String replaceUserEntry(String trinoUsername, String trinoPasswordDB, String newEntry) {
    StringBuilder updated = new StringBuilder();
    for (String line : trinoPasswordDB.split("\n")) {
      if (line.trim().isEmpty()) {
        continue;
      }
      // Every duplicate line for the user becomes the same newEntry, so a rewrite keeps one
      // logical entry that may appear more than once.
      updated.append(trinoUsername.equals(usernameOf(line)) ? newEntry : line).append("\n");
    }
    return updated.toString();
  }

  // ---------------------------------------------------------------------------------------------
  // group management
  // ---------------------------------------------------------------------------------------------

  private HandlerStatus addMemberToProjectGroupIfNotExists(Project project, Users user) throws TrinoException {
    String trinoUsername = hdfsUsersController.getHdfsUserName(project, user);
    // The role is read from the current team record, so a caller passes only ids and group choice
    // follows the stored role.
    String role = projectTeamFacade.findCurrentRole(project, user);
    return addMemberToProjectGroupIfNotExists(project, trinoUsername, role, null, true);
  }

  /**
   * Add an existing Trino user to the group for their role and (optionally) dataset type; if
   * {@code removeFromOtherGroups} is set, the user is also removed from the opposite role group.
   */
  private HandlerStatus addMemberToProjectGroupIfNotExists(Project project, String trinoUsername, String role,
      String datasetType, boolean removeFromOtherGroups) throws TrinoException {
    String oldGroups = readGroupDB();
    String updatedGroups = oldGroups;
    String group = getGroup(project, role, datasetType);
    if (group != null) {
      if (removeFromOtherGroups) {
        // Any role other than "Data owner", including "shared", falls into the data_owner group
        // here. Only calls with removeFromOtherGroups set reach this branch, and those pass the
        // team role.
        String oppositeRoleGroup = "Data owner".equals(role)
            ? getGroupName(DATA_SCIENTIST_GROUP_PATTERN, project.getName())
            : getGroupName(DATA_OWNER_GROUP_PATTERN, project.getName());
        updatedGroups = removeFromGroupIfExists(trinoUsername, updatedGroups, oppositeRoleGroup);
      }
      updatedGroups = addToGroupIfNotExist(trinoUsername, updatedGroups, group);
    }

    // The whitespace-insensitive compare treats a file rewritten with only the blank lines changed
    // as unchanged, so no write is made.
    if (!compareIgnoringSpacesAndNewlines(oldGroups, updatedGroups)) {
      writeGroupDB(updatedGroups);
      LOGGER.log(LOG_LEVEL, "Trino user {0} added to groups", trinoUsername);
      return HandlerStatus.success("Trino user " + trinoUsername + " added to group " + group);
    } else {
      if (group != null) {
        LOGGER.log(LOG_LEVEL, "Trino user {0} already in groups", trinoUsername);
        return HandlerStatus.skipped("Trino user " + trinoUsername + " already in group " + group);
      } else {
        LOGGER.log(Level.WARNING, "User {0} with role {1} in project {2}, not adding to any group",
            new Object[]{trinoUsername, role, project.getName()});
        return HandlerStatus.skipped("Trino user " + trinoUsername + " with role " + role
            + " not added to any group");
      }
    }
  }

  private boolean compareIgnoringSpacesAndNewlines(String groups1, String groups2) {
    // Only spaces, LF and CR are removed. Tabs and member order still count as differences.
    String normalized1 = groups1.replaceAll("[ \n\r]", "");
    String normalized2 = groups2.replaceAll("[ \n\r]", "");
    return normalized1.equals(normalized2);
  }

  private String getGroup(Project project, String role, String datasetType) {
    String group = null;
    if ("Data owner".equals(role)) {
      group = getGroupName(DATA_OWNER_GROUP_PATTERN, project.getName());
    } else if ("Data scientist".equals(role)) {
      group = getGroupName(DATA_SCIENTIST_GROUP_PATTERN, project.getName());
    } else if (SHARED_ACCESS.equals(role) && datasetType != null) {
      // The "shared" role has a group only when a dataset type is given. With a null type, no
      // group is made and the call ends as skipped.
      group = getSharedGroupName(project.getName(), datasetType.toLowerCase());
    }
    return group;
  }

  private String getGroupName(String pattern, String projectName) {
    // Project names are lowercased in group names, while usernames and the cleanup user prefix
    // keep their case.
    return String.format(pattern, projectName.toLowerCase());
  }

  private String getSharedGroupName(String projectName, String datasetType) {
    return String.format(SHARED_GROUP_PATTERN, projectName.toLowerCase(), datasetType.toLowerCase());
  }

  private String addToGroupIfNotExist(String trinoUsername, String trinoGroups, String groupName) {
    String[] parts = trinoGroups.split("\n");
    StringBuilder updated = new StringBuilder();
    boolean groupFound = false;
    for (String line : parts) {
      if (line.trim().isEmpty()) {
        continue;
      }
      // split(":") drops trailing empty strings, so "g:" counts as invalid and is kept unchanged.
      // A group line with more than two colons loses everything after the second field when it is
      // rebuilt.
      String[] userParts = line.split(":");
      if (userParts.length < 2) {
        LOGGER.log(Level.WARNING, "Found line in Trino group.db that is invalid: {0}", line);
        updated.append(line).append("\n");
        continue;
      }
      if (userParts[0].equals(groupName)) {
        groupFound = true;
        if (!isUserInGroup(trinoUsername, userParts[1])) {
          // The member is appended at the end, so order follows when members were added. Duplicate
          // checks trim the members, but the appended name is not trimmed.
          userParts[1] = userParts[1] + "," + trinoUsername;
        }
        updated.append(userParts[0]).append(":").append(userParts[1]).append("\n");
      } else {
        updated.append(line).append("\n");
      }
    }
    // If group doesn't exist, create it
    if (!groupFound) {
      // A missing group is created with just this member, so the first add to a group needs no
      // set-up step.
      updated.append(groupName).append(":").append(trinoUsername).append("\n");
    }
    return updated.toString();
  }

  private boolean isUserInGroup(String trinoUsername, String membersPart) {
    String[] members = membersPart.split(",");
    boolean exists = false;
    for (String member : members) {
      if (member.trim().equals(trinoUsername)) {
        exists = true;
        break;
      }
    }
    return exists;
  }

  private String removeFromGroupIfExists(String trinoUsername, String trinoGroups, String groupName) {
    String[] parts = trinoGroups.split("\n");
    StringBuilder updated = new StringBuilder();
    for (String line : parts) {
      if (line.trim().isEmpty()) {
        continue;
      }
      String[] userParts = line.split(":");
      if (userParts.length < 2) {
        LOGGER.log(Level.WARNING, "Found line in Trino group.db that is invalid: {0}", line);
        updated.append(line).append("\n");
        continue;
      }
      if (userParts[0].equals(groupName) || groupName.equals("*")) {
        // Only operate on matching group ("*" matches all groups)
        String[] members = userParts[1].split(",");
        StringBuilder newMembers = new StringBuilder();
        for (String member : members) {
          // This compares exactly, without the trim isUserInGroup uses. A member stored as " name"
          // is reported present when adding but is not removed here.
          if (!member.equals(trinoUsername)) {
            if (!newMembers.isEmpty()) {
              newMembers.append(",");
            }
            newMembers.append(member);
          }
        }
        // A group left with no members is dropped entirely, not written as "group:".
        if (!newMembers.isEmpty()) {
          updated.append(userParts[0]).append(":").append(newMembers).append("\n");
        }
      } else {
        // Not the group, just append the line unchanged
        updated.append(line).append("\n");
      }
    }
    return updated.toString();
  }

  /**
   * Remove every Trino user entry in {@code password.db} whose username starts with {@code {p}__}.
   * Invalid lines are kept.
   */
  private String removeAllUsersByPrefix(String projectName, String trinoPasswordDB) {
    String[] parts = trinoPasswordDB.split("\n");
    StringBuilder updated = new StringBuilder();
    // Unlike the group names, the prefix keeps the project name's case. For "Demo" it matches
    // "Demo__ann" but not "demo__ann".
    String prefix = projectName + "__";
    for (String line : parts) {
      if (line.trim().isEmpty()) {
        continue;
      }
      String[] userParts = line.split(":");
      if (userParts.length < 2) {
        LOGGER.log(Level.WARNING, "Found line in Trino password.db that is invalid: {0}", line);
        updated.append(line).append("\n");
        continue;
      }
      if (!userParts[0].startsWith(prefix)) {
        updated.append(line).append("\n");
      }
    }
    return updated.toString();
  }

  /**
   * Drop the project's own groups ({@code {p}__data_owner}, {@code {p}__data_scientist} and
   * {@code {p}__shared_featurestore}) from {@code group.db} and remove the project's
   * {@code {p}__} users from all other groups; groups left without members are dropped.
   */
  private String removeAllFromGroupsByPrefix(String projectName, String trinoGroups) {
    String[] lines = trinoGroups.split("\n");
    StringBuilder updated = new StringBuilder();
    String dataOwnerGroup = getGroupName(DATA_OWNER_GROUP_PATTERN, projectName);
    String dataScientistGroup = getGroupName(DATA_SCIENTIST_GROUP_PATTERN, projectName);
    // The enum name is lowered by getSharedGroupName, giving "{p}__shared_featurestore". Shared
    // groups of other types are not dropped by this method.
    String sharedFeaturestoreGroup = getSharedGroupName(projectName, DatasetType.FEATURESTORE.name());

    for (String line : lines) {
      if (line.trim().isEmpty()) {
        continue;
      }
      String[] userParts = line.split(":");
      if (userParts.length < 2) {
        LOGGER.log(Level.WARNING, "Found line in Trino group.db that is invalid: {0}", line);
        updated.append(line).append("\n");
        continue;
      }
      if (userParts[0].equals(dataOwnerGroup) || userParts[0].equals(dataScientistGroup)
          || userParts[0].equals(sharedFeaturestoreGroup)) {
        // Remove the entire group
        continue;
      }
      String[] members = userParts[1].split(",");
      StringBuilder newMembers = new StringBuilder();
      for (String member : members) {
        // Members are matched on the raw-case prefix, while the dropped group names above use the
        // lowercased project name.
        if (!member.startsWith(projectName + "__")) {
          if (!newMembers.isEmpty()) {
            newMembers.append(",");
          }
          newMembers.append(member);
        }
      }
      if (!newMembers.isEmpty()) {
        updated.append(userParts[0]).append(":").append(newMembers).append("\n");
      }
    }
    return updated.toString();
  }

  private boolean trinoUserExists(String trinoUsername, String trinoPasswordDB) {
    return findUserLine(trinoUsername, trinoPasswordDB) != null;
  }

  private String readPasswordDB() throws TrinoException {
    return readAuthFile("password.db");
  }

  private void writePasswordDB(String updatedPasswordDB) throws TrinoException {
    writeAuthFile("password.db", updatedPasswordDB);
  }

  private String readGroupDB() throws TrinoException {
    return readAuthFile("group.db");
  }

  private void writeGroupDB(String updatedGroupDB) throws TrinoException {
    writeAuthFile("group.db", updatedGroupDB);
  }

  /** Read an auth file through TrinoFilesStore. */
  private String readAuthFile(String fileName) throws TrinoException {
    try {
      return trinoFilesStore.readAuthFile(fileName);
    } catch (TrinoRestException e) {
      throw new TrinoException("Failed to read the Trino " + fileName + " file.", e);
    }
  }

  /** Write an auth file through TrinoFilesStore. */
  private void writeAuthFile(String fileName, String content) throws TrinoException {
    try {
      trinoFilesStore.writeAuthFile(fileName, content);
    } catch (TrinoRestException e) {
      throw new TrinoException("Failed to write the Trino " + fileName + " file.", e);
    }
  }

  private Users getUser(Integer userId) {
    Users user = userFacade.find(userId);
    if (user == null) {
      // An unknown id throws an unchecked exception, not TrinoException. It passes through
      // acrossPods, where the finally block still releases the lock.
      throw new IllegalArgumentException("User with id " + userId + " does not exist");
    }
    return user;
  }

  private Project getProject(Integer projectId) {
    Project project = projectFacade.find(projectId);
    if (project == null) {
      throw new IllegalArgumentException("Project with id " + projectId + " does not exist");
    }
    return project;
  }

  private Dataset getDataset(Integer datasetId) {
    Dataset dataset = datasetFacade.find(datasetId);
    if (dataset == null) {
      throw new IllegalArgumentException("Dataset with id " + datasetId + " does not exist");
    }
    return dataset;
  }
}
