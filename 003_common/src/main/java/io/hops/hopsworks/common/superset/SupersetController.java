/*
 * Creates and manages Superset users, database connections and dashboards for Hopsworks users and
 * projects, through SupersetClient. Each Hopsworks user maps to a Superset username: the HDFS user
 * name for a project member, or the plain username for an admin, with "_superset" appended. The
 * password is the stored user secret of that same name, so every dashboard call first reads that
 * secret and then passes the credentials on. Provisioning methods turn "already exists" and "not
 * found" client errors into skipped HandlerStatus results and merge the statuses of multi-step
 * operations, so running them again does no harm. Database connections point at the online feature
 * store MySQL or at Trino; the host and port of each are discovered when the bean is built and
 * looked up again on demand while they are missing.
 */
package io.hops.hopsworks.common.superset;

import com.google.common.base.Strings;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.hops.hopsworks.common.async.service.HandlerStatus;
import io.hops.hopsworks.common.async.service.exception.HandlerException;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.dao.user.security.secrets.SecretsFacade;
import io.hops.hopsworks.common.featurestore.online.OnlineFeaturestoreController;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.superset.client.SupersetClient;
import io.hops.hopsworks.common.superset.client.dto.Database;
import io.hops.hopsworks.common.superset.database.DatabaseConnection;
import io.hops.hopsworks.common.superset.exception.SupersetClientException;
import io.hops.hopsworks.common.superset.exception.SupersetException;
import io.hops.hopsworks.common.trino.client.TrinoClient;
import io.hops.hopsworks.common.user.UsersController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.persistence.entity.user.security.secrets.SecretId;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.MysqlTags;
import io.hops.hopsworks.servicediscovery.tags.TrinoTags;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.tuple.Pair;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class SupersetController {

  private static final Logger LOGGER = Logger.getLogger(SupersetController.class.getName());

  /**
   * Routine provisioning messages go out at INFO; failed discovery goes out at SEVERE.
   */
  private static final Level LOG_LEVEL = Level.INFO;
  /**
   * Appended to usernames by both getUsername overloads and by deleteUserIfExists. Because the
   * Superset username also names the password secret, the three must keep the same format.
   */
  private static final String SUPERSET_SECRET_SUFFIX = "superset";
  private static final String SUPERSET_PROJECT_USER_EMAIL = "%s@superset.ai";
  /**
   * Length passed to getOrCreateUserSecret for Superset passwords.
   */
  private static final int SUPERSET_PW_LENGTH = 32;
  /**
   * Fixed connection name used for every per-user Trino connection. Combined with the Superset
   * username, it gives names such as "Trino__p1__u1_superset".
   */
  private static final String TRINO_DB_CONNECTION_NAME = "Trino";

  /**
   * Discovered addresses are kept as strings because Database.Builder takes host and port as
   * strings. They stay null when discovery fails in init, and checkMysqlInit and checkTrinoInit
   * then retry.
   */
  private String mysqlHost;
  private String mysqlPort;
  private String trinoHost;
  private String trinoPort;

  @EJB
  private SecretsController secretsController;
  @EJB
  private SupersetClient supersetClient;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private UserFacade userFacade;
  @EJB
  private UsersController usersController;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private OnlineFeaturestoreController onlineFeaturestoreController;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private SecretsFacade secretsFacade;
  @EJB
  private TrinoClient trinoClient;
  @EJB
  private Settings settings;

  @PostConstruct
  public void init() {
    if (settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_ENABLED)) {
      try {
        setTrinoHostAndPort();
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Could not get Trino service address", e);
      }
    } else {
      LOGGER.log(LOG_LEVEL, "Trino is disabled; skipping Trino service discovery");
    }
    try {
      setOnlineFsHostAndPort();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Could not get OnlineFS MySQL service address", e);
    }
  }

  public boolean isSupersetEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.SUPERSET_ENABLED);
  }

  /**
   * Logs in as the project-scoped Superset user (HDFS user name plus suffix). The password comes
   * from the user's secret of that same name, so the user must already have been provisioned
   * through createProjectUserIfNotExists.
   */
  public String doLogin(Project project, Users user) throws LoginException, SupersetException, UserException {
    String supersetUsername = getUsername(project, user);
    String password = secretsController.get(user, supersetUsername).getPlaintext();
    return supersetClient.getSessionToken(supersetUsername, password);
  }

  /**
   * Logs in as the global Superset user, which createUserIfNotExists(Integer) creates only for
   * HOPS_ADMIN users.
   */
  public String doLogin(Users user) throws LoginException, SupersetException, UserException {
    String supersetUsername = getUsername(user);
    String password = secretsController.get(user, supersetUsername).getPlaintext();
    return supersetClient.getSessionToken(supersetUsername, password);
  }

  /**
   * Like every dashboard method below, this resolves the project-scoped Superset credentials from
   * the stored secret and passes them to SupersetClient with the remaining arguments unchanged.
   * Paging, filtering and ordering are left to the client.
   */
  public String getDashboards(Project project, Users user, String titleFilter, int page, int pageSize,
                              String orderColumn, String orderDirection)
      throws SupersetException, UserException {
    String supersetUsername = getUsername(project, user);
    String password = secretsController.get(user, supersetUsername).getPlaintext();
    return supersetClient.getDashboards(supersetUsername, password, titleFilter, page, pageSize,
        orderColumn, orderDirection);
  }

  /**
   * Same credentials as getDashboards. It differs only in asking the client to fetch through a
   * UI-style session.
   */
  public String getDashboardsViaUiLogin(Project project, Users user, String titleFilter, int page, int pageSize,
                                        String orderColumn, String orderDirection)
      throws SupersetException, UserException {
    String supersetUsername = getUsername(project, user);
    String password = secretsController.get(user, supersetUsername).getPlaintext();
    return supersetClient.getDashboardsViaUiSession(supersetUsername, password, titleFilter,
        page, pageSize, orderColumn, orderDirection);
  }

  public String createDashboardPermalink(Project project, Users user, int dashboardId)
      throws SupersetException, UserException {
    String supersetUsername = getUsername(project, user);
    String password = secretsController.get(user, supersetUsername).getPlaintext();
    return supersetClient.createDashboardPermalink(supersetUsername, password, dashboardId);
  }

  public void setDashboardPublicRole(Project project, Users user, int dashboardId, boolean enable)
      throws SupersetException, UserException {
    String supersetUsername = getUsername(project, user);
    String password = secretsController.get(user, supersetUsername).getPlaintext();
    supersetClient.setDashboardPublicRole(supersetUsername, password, dashboardId, enable);
  }

  public DashboardDeleteStatus deleteDashboard(Project project, Users user, int dashboardId, boolean deleteCharts,
                                               boolean deleteDatasets) throws SupersetException, UserException {
    String supersetUsername = getUsername(project, user);
    String password = secretsController.get(user, supersetUsername).getPlaintext();
    return supersetClient.deleteDashboard(supersetUsername, password, dashboardId, deleteCharts, deleteDatasets);
  }

  public DashboardDeleteImpact getDashboardDeleteImpact(Project project, Users user, int dashboardId)
      throws SupersetException, UserException {
    String supersetUsername = getUsername(project, user);
    String password = secretsController.get(user, supersetUsername).getPlaintext();
    return supersetClient.getDashboardDeleteImpact(supersetUsername, password, dashboardId);
  }

  /**
   * The project whose public role is toggled is the same project the acting user is scoped to.
   */
  public void setDashboardProjectPublicRole(Project project, Users user, int dashboardId, boolean enable)
      throws SupersetException, UserException {
    String supersetUsername = getUsername(project, user);
    String password = secretsController.get(user, supersetUsername).getPlaintext();
    supersetClient.setDashboardProjectPublicRole(supersetUsername, password, dashboardId, project.getName(), enable);
  }

  /**
   * Authenticates as the user's Superset identity in the source project, but passes the target
   * project's name, so the dashboard is opened to or withdrawn from another project.
   */
  public void shareDashboardWithProject(Project project, Users user, int dashboardId,
                                        Project targetProject, boolean enable)
      throws SupersetException, UserException {
    String supersetUsername = getUsername(project, user);
    String password = secretsController.get(user, supersetUsername).getPlaintext();
    supersetClient.shareDashboardWithProject(supersetUsername, password, dashboardId,
        targetProject.getName(), enable);
  }

  /**
   * The project must exist, or getProject throws. The role is created only when createIfMissing is
   * set. A false result from the client means there was no role to sync, which is reported as
   * skipped rather than as an error.
   */
  public HandlerStatus syncProjectPublicRole(Integer projectId, boolean createIfMissing)
      throws SupersetException {
    Project project = getProject(projectId);
    if (createIfMissing) {
      supersetClient.ensureProjectPublicRole(project.getName());
    }
    if (supersetClient.syncProjectPublicRoleUsers(project.getName())) {
      return HandlerStatus.success("Synced Superset project public role users for project "
          + project.getName() + ".");
    }
    return HandlerStatus.skipped("Superset project public role does not exist for project "
        + project.getName() + "; nothing to sync.");
  }

  public AccessStatus getAccessStatus() throws SupersetException {
    return supersetClient.getAccessStatus();
  }

  /**
   * Only HOPS_ADMIN users get a global Superset account, created as an admin with their real
   * email. Anyone else gets a skipped status and no account.
   */
  public HandlerStatus createUserIfNotExists(Integer userId) throws SupersetException, UserException {
    Users user = getUser(userId);
    if (usersController.isUserInRole(user, "HOPS_ADMIN")) {
      String supersetUsername = getUsername(user);
      String password = secretsController.getOrCreateUserSecret(user, supersetUsername, SUPERSET_PW_LENGTH);
      String email = getEmail(null, user);
      LOGGER.log(LOG_LEVEL, "Creating Superset admin user {0}", supersetUsername);
      return createUser(supersetUsername, password, email, user, true);
    }
    return HandlerStatus.skipped("No Superset user created for non-admin user " + user.getUsername());
  }

  /**
   * Makes the Superset account follow the Hopsworks role. An admin gets the account created, which
   * is skipped if it already exists. Anyone else loses the password secret and then the account.
   * Both removal statuses are merged, so a user who never had an account ends up with two skipped
   * results.
   */
  public HandlerStatus updateUserRole(Integer userId) throws SupersetException, UserException {
    Users user = getUser(userId);
    String supersetUsername = getUsername(user);

    if(usersController.isUserInRole(user, "HOPS_ADMIN")) {
      String email = getEmail(null, user);
      String password = secretsController.getOrCreateUserSecret(user, supersetUsername, SUPERSET_PW_LENGTH);
      LOGGER.log(LOG_LEVEL, "Updating Superset admin user {0}", supersetUsername);
      return createUser(supersetUsername, password, email, user, true);
    } else {
      HandlerStatus deleteSecretStatus = deleteUserSecret(user, supersetUsername);
      HandlerStatus deleteUserStatus = deleteUser(supersetUsername);
      LOGGER.log(LOG_LEVEL, "Deleted Superset admin user {0}", supersetUsername);
      return deleteSecretStatus.merge(deleteUserStatus);
    }
  }

  /**
   * The password secret is fetched or created before the Superset user is created, so the account
   * and the stored password always share the Superset username as their key. If the user already
   * exists, the result is skipped and the existing secret is not pushed to Superset.
   */
  public HandlerStatus createProjectUserIfNotExists(Project project, Users user)
      throws SupersetException, UserException {
    String supersetUsername = getUsername(project, user);
    String password = secretsController.getOrCreateUserSecret(user, supersetUsername, SUPERSET_PW_LENGTH);
    String email = getEmail(project, user);
    LOGGER.log(LOG_LEVEL, "Created Superset user {0} for project {1}", new Object[]{supersetUsername, project.getName()});
    return createUser(supersetUsername, password, email, user, false);
  }

  /**
   * Steps run in order: secret, user, the role named after the user, the online feature store
   * connection, then the Trino connection. Each step tolerates a missing target. If a step throws
   * for another reason, the later steps do not run and the earlier ones are not undone.
   */
  public HandlerStatus removeProjectUserIfExists(Integer projectId, Integer userId)
      throws SupersetException, UserException {
    Users user = getUser(userId);
    Project project = getProject(projectId);
    String supersetUsername = getUsername(project, user);
    HandlerStatus deleteSecretStatus = deleteUserSecret(user, supersetUsername);
    HandlerStatus deleteUserStatus = deleteUser(supersetUsername);
    HandlerStatus removeRoleStatus = removeRoleIfExists(supersetUsername);
    String database = onlineFeaturestoreController.getOnlineFeaturestoreDbName(project);
    HandlerStatus deleteOnlineFsDatabaseStatus = deleteDatabaseIfExists(database, supersetUsername);
    HandlerStatus deleteTrinoDatabaseStatus = deleteDatabaseIfExists(TRINO_DB_CONNECTION_NAME, supersetUsername);
    LOGGER.log(LOG_LEVEL, "Deleted Superset user {0} for project {1}", new Object[]{supersetUsername, project.getName()});
    return deleteSecretStatus
        .merge(deleteUserStatus)
        .merge(removeRoleStatus)
        .merge(deleteOnlineFsDatabaseStatus)
        .merge(deleteTrinoDatabaseStatus);
  }

  /**
   * Takes a bare username instead of a Users entity, so it can run after the Hopsworks user row is
   * gone. It rebuilds the same name getUsername(Users) would give, e.g. "alice" becomes
   * "alice_superset".
   */
  public HandlerStatus deleteUserIfExists(String username) throws SupersetException {
    String supersetUsername = String.format("%s_%s", username, SUPERSET_SECRET_SUFFIX);
    LOGGER.log(LOG_LEVEL, "Deleted Superset user {0}", supersetUsername);
    return deleteUser(supersetUsername);
  }

  /**
   * The connection password is read from the user's secret named after the database username, not
   * the Superset one. checkUserExists runs before anything is created, so if it throws, no
   * connection or permission is added. The connection is then created and the Superset user is
   * granted access to it; each step is skipped when already done.
   */
  public HandlerStatus createDatabaseConnectionIfNotExists(Project project, Users user, String connectionName,
      String database, String dbUsername, DatabaseConnection connectionType) throws SupersetException, UserException {
    String password = secretsController.get(user, dbUsername).getPlaintext();
    String supersetUsername = getUsername(project, user);
    supersetClient.checkUserExists(supersetUsername);
    HandlerStatus status = createDatabaseIfNotExists(supersetUsername, connectionName, database, dbUsername,
        password, connectionType);
    HandlerStatus permissionStatus = addPermissionsIfNotExist(connectionName, supersetUsername);
    LOGGER.log(LOG_LEVEL, "Ensured Superset database connection for database {0} and user {1} exists.",
        new Object[]{database, dbUsername});
    return status.merge(permissionStatus);
  }

  public HandlerStatus deleteOnlineFsDbConnectionIfExists(Integer projectId, Integer userId,
      String dbUsername) throws SupersetException {
    Users user = getUser(userId);
    Project project = projectFacade.find(projectId);
    if (project == null) {
      return HandlerStatus.skipped("Project with id " + projectId
          + " does not exist, skipping deletion of Superset database connection for user with id " + userId);
    }
    String database = onlineFeaturestoreController.getOnlineFeaturestoreDbName(project);
    String supersetUsername = getUsername(project, user);
    LOGGER.log(LOG_LEVEL, "Deleting Superset database {0} for user {1} if it existed",
        new Object[]{database, dbUsername});
    return deleteDatabaseIfExists(database, supersetUsername);
  }

  /**
   * Unlike the online feature store variant, both the project and the user must still exist,
   * because getUser and getProject throw otherwise.
   */
  public HandlerStatus deleteDatabaseConnectionIfExists(
      Integer projectId, Integer userId, String connectionName, String dbUsername)
      throws SupersetException {
    Users user = getUser(userId);
    Project project = getProject(projectId);
    String supersetUsername = getUsername(project, user);
    LOGGER.log(LOG_LEVEL, "Deleting Superset database {0} for user {1} if it existed",
        new Object[]{connectionName, dbUsername});
    return deleteDatabaseIfExists(connectionName, supersetUsername);
  }

  /**
   * The shared connection of a project: one database connection named after the connection, and a
   * role of that name with access to it. Members get the access through the role
   * ({@link #syncSharedConnectionMembers}), not through connections of their own.
   */
  public HandlerStatus ensureSharedDatabaseConnection(Project project, String connectionName, String database,
      String dbUsername, String password, DatabaseConnection connectionType) throws SupersetException {
    // The connection name is passed in the Superset username slot as well.
    // getDatabaseConnectionName therefore resolves to the bare connection name, giving one
    // connection per name rather than one per user.
    HandlerStatus status = createDatabaseIfNotExists(connectionName, connectionName, database, dbUsername,
        password, connectionType);
    supersetClient.ensureRole(connectionName);
    LOGGER.log(LOG_LEVEL, "Ensured the shared Superset database connection {0} of project {1}",
        new Object[]{connectionName, project.getName()});
    // The permission is granted to the role named after the connection, not to a user.
    return status.merge(addPermissionsIfNotExist(connectionName, connectionName));
  }

  /**
   * Gives the shared connection the current credentials, in place, so the datasets and charts built
   * on it stay.
   */
  public HandlerStatus rotateSharedDatabaseCredentials(Project project, String connectionName, String database,
      String dbUsername, String password, DatabaseConnection connectionType) throws SupersetException {
    // Passing the connection name twice gives the same resolved name as
    // ensureSharedDatabaseConnection, so the client updates that existing connection instead of
    // creating a second one.
    supersetClient.updateDatabase(buildDatabase(connectionName, connectionName, database, dbUsername, password,
        connectionType));
    return HandlerStatus.success("Rotated the credentials of the shared Superset database connection "
        + connectionName + " of project " + project.getName() + ".");
  }

  /** Gives the shared connection's role exactly the Superset users of these project members. */
  public HandlerStatus syncSharedConnectionMembers(Project project, String connectionName, Set<Users> members)
      throws SupersetException {
    // Every member is mapped to their project-scoped Superset username. The role's user list is
    // then replaced with exactly this set, so users missing from it lose access and an empty set
    // leaves the role with no users.
    Set<String> usernames = new HashSet<>();
    for (Users member : members) {
      usernames.add(getUsername(project, member));
    }
    supersetClient.setRoleUsernames(connectionName, usernames);
    return HandlerStatus.success("Synced the members of the shared Superset database connection "
        + connectionName + ".");
  }

  /**
   * Takes the shared connection away from every user of its role who is not the Superset user of an
   * eligible project member.
   */
  public HandlerStatus withdrawSharedConnectionMembers(Project project, String connectionName, Set<Users> eligible)
      throws SupersetException {
    // Unlike syncSharedConnectionMembers, this only removes users and never adds one. A role
    // missing in Superset means there is nothing to withdraw, so that case is skipped rather than
    // thrown.
    Set<String> current;
    try {
      current = supersetClient.getRoleUsernames(connectionName);
    } catch (SupersetException e) {
      if (exceptionContains(e, "not found", "not found")) {
        return HandlerStatus.skipped("Superset role " + connectionName + " does not exist.");
      }
      throw e;
    }
    Set<String> keep = new HashSet<>();
    for (Users member : eligible) {
      keep.add(getUsername(project, member));
    }
    // After the intersection, keep is a subset of current, so equal sizes mean the sets are equal.
    // Example: current {a,b,c} and eligible {a,c,d} give keep {a,c}; 2 differs from 3, so the role
    // becomes {a,c} and the message reports 1 withdrawn.
    keep.retainAll(current);
    if (keep.size() == current.size()) {
      return HandlerStatus.skipped("No member to withdraw from the shared Superset database connection "
          + connectionName + ".");
    }
    supersetClient.setRoleUsernames(connectionName, keep);
    return HandlerStatus.success("Withdrew " + (current.size() - keep.size())
        + " user(s) from the shared Superset database connection " + connectionName + ".");
  }

  /**
   * The whole cleanup is done by the client. Its returned text becomes the success message.
   */
  public HandlerStatus cleanupProject(String projectName) throws SupersetException {
    LOGGER.log(LOG_LEVEL, "Cleaning up Superset users and databases for project {0}", projectName);
    String status = supersetClient.cleanupProject(projectName);
    return HandlerStatus.success(status);
  }

  /**
   * Any failure, runtime ones included, is wrapped as a WARNING HandlerException naming the user
   * and project.
   */
  public HandlerStatus createUserIfNotExists(Project project, Users user) throws HandlerException {
    try {
      return createProjectUserIfNotExists(project, user);
    } catch (Exception e) {
      throw new HandlerException(Level.WARNING, "Failed to add Superset user account for user " + user.getUsername()
          + " to project " + project.getName(), e);
    }
  }

  /**
   * There are three outcomes before any work starts: skipped when Trino is off, pending while
   * Trino does not yet accept the user's HDFS user name, and otherwise an attempt to create the
   * connection. The HDFS user name doubles as the Trino login and as the name of the secret that
   * holds its password.
   */
  public HandlerStatus createTrinoDatabaseConnectionIfNotExists(Project project, Users user) throws HandlerException {
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_ENABLED)) {
      return HandlerStatus.skipped("Trino is not enabled, skipping Trino database connection creation.");
    }
    String hdfsUserName = hdfsUsersController.getHdfsUserName(project, user);
    if (!trinoClient.acceptsUser(project, user)) {
      return HandlerStatus.pending("Trino does not accept user " + hdfsUserName + " yet, "
          + "deferring creation of the Superset database connection to Trino.");
    }
    try {
      // The configured default catalog is used as the connection's database.
      String catalog = settings.getString(Settings.HopsworksSettingKeys.TRINO_DEFAULT_CATALOG);
      return createDatabaseConnectionIfNotExists(project, user, TRINO_DB_CONNECTION_NAME,
          catalog, hdfsUserName, DatabaseConnection.TRINO);
    } catch (Exception e) {
      throw new HandlerException(Level.INFO, "Failed to create Database connection to Trino for user "
          + user.getUsername(), e);
    }
  }

  /**
   * A client error whose body or message contains "already exists" counts as skipped. Any other
   * SupersetException is rethrown unchanged.
   */
  private HandlerStatus createUser(String username, String password, String email, Users user, boolean isAdmin)
      throws SupersetException {
    try {
      supersetClient.createUser(username, password, email, user.getFname(), user.getLname(), isAdmin);
    } catch (SupersetException e) {
      if (exceptionContains(e, "already exists", "already exists")) {
        return HandlerStatus.skipped("Superset user " + username + " already exists.");
      }
      throw e;
    }
    return HandlerStatus.success("Created Superset user " + username + ".");
  }

  /**
   * A "not found" error means the user was already gone and is reported as skipped, which lets
   * removal run more than once.
   */
  private HandlerStatus deleteUser(String supersetUsername) throws SupersetException {
    try {
      supersetClient.deleteUser(supersetUsername);
    } catch (SupersetException e) {
      if (exceptionContains(e, "not found", "not found")) {
        return HandlerStatus.skipped("Superset user " + supersetUsername + " did not exist.");
      }
      throw e;
    }
    return HandlerStatus.success("Deleted Superset user " + supersetUsername + ".");
  }

  /**
   * Duplicate detection is left to Superset: the create is attempted, and an "already exists"
   * error becomes a skipped status. Discovery problems raised while building the request
   * propagate, because buildDatabase runs outside the try.
   */
  private HandlerStatus createDatabaseIfNotExists(String supersetUsername, String connectionName, String database,
      String dbUsername, String password, DatabaseConnection connectionType) throws SupersetException {
    Database db = buildDatabase(supersetUsername, connectionName, database, dbUsername, password, connectionType);
    try {
      supersetClient.createDatabase(db);
    } catch (SupersetException e) {
      if (exceptionContains(e, "already exists", "already exists")) {
        return HandlerStatus.skipped("Superset database connection for database " + database + " and user " +
            dbUsername + " already exists.");
      }
      throw e;
    }
    return HandlerStatus.success("Created Superset database connection for database " + database + " and user "
        + dbUsername + ".");
  }

  /**
   * Host and port come from discovery for the connection type, which may trigger a fresh lookup.
   * Trino connections use HTTPS with the configured CA certificate path, turn off parameter
   * support and allow multiple catalogs. MySQL connections turn parameter support on.
   */
  private Database buildDatabase(String supersetUsername, String connectionName, String database,
      String dbUsername, String password, DatabaseConnection connectionType) throws SupersetException {
    Pair<String, String> hostAndPort = getDatabaseHostAndPort(connectionType);
    Database.Builder dbBuilder = new Database.Builder()
        .databaseName(getDatabaseConnectionName(connectionName, supersetUsername))
        .engine(connectionType.getEngine())
        .driver(connectionType.getDriver())
        .host(hostAndPort.getLeft())
        .port(hostAndPort.getRight())
        .database(database)
        .username(dbUsername)
        .password(password);
    if (connectionType == DatabaseConnection.TRINO) {
      dbBuilder.https(true)
          .caCertPath(settings.getString(Settings.HopsworksSettingKeys.SUPERSET_CA_CERT_PATH))
          .suportsParameters(false)
          .allowMultiCatalog(true);
    } else {
      dbBuilder.suportsParameters(true);
    }
    return dbBuilder.build();
  }

  /**
   * Checks for the secret through the facade before deleting, so a missing secret gives a skipped
   * status instead of reaching secretsController.delete.
   */
  private HandlerStatus deleteUserSecret(Users user, String secretName) throws UserException {
    SecretId secretId = new SecretId(user.getUid(), secretName);
    Secret secret = secretsFacade.findById(secretId);
    if (secret != null) {
      secretsController.delete(user, secretName);
      return HandlerStatus.success("Deleted user secret " + secretName + " for user " + user.getUsername() + ".");
    }
    return HandlerStatus.skipped("User secret " + secretName + " for user " + user.getUsername() + " did not exist.");
  }

  /**
   * The name is resolved exactly as it was at creation, so deleting "Trino" for user
   * "p1__u1_superset" targets "Trino__p1__u1_superset".
   */
  private HandlerStatus deleteDatabaseIfExists(String connectionName, String supersetUsername)
      throws SupersetException {
    try {
      supersetClient.deleteDatabase(getDatabaseConnectionName(connectionName, supersetUsername));
    } catch (SupersetException e) {
      if (exceptionContains(e, "not found", "not found")) {
        return HandlerStatus.skipped("Superset database connection for database " + connectionName
            + " and user " + supersetUsername + " does not exist.");
      }
      throw e;
    }
    return HandlerStatus.success("Deleted Superset database connection for database " + connectionName
        + " and user " + supersetUsername + ".");
  }

  /**
   * The role removed here is named after the Superset username itself.
   */
  private HandlerStatus removeRoleIfExists(String supersetUsername) throws SupersetException {
    try {
      supersetClient.removeRole(supersetUsername);
    } catch (SupersetException e) {
      if (exceptionContains(e, "not found", "not found")) {
        return HandlerStatus.skipped("Superset role for user " + supersetUsername + " does not exist.");
      }
      throw e;
    }
    return HandlerStatus.success("Deleted Superset role for user " + supersetUsername + ".");
  }

  /**
   * The target passed to the client is the user name, or the role name for shared connections. The
   * two match texts differ: "No new permissions to add" is checked on plain messages, and "already
   * exists" on client error bodies.
   */
  private HandlerStatus addPermissionsIfNotExist(String connectionName, String supersetUsername)
      throws SupersetException {
    try {
      supersetClient.addPermissions(supersetUsername,
          getDatabaseConnectionName(connectionName, supersetUsername));
    } catch (SupersetException e) {
      if (exceptionContains(e, "No new permissions to add", "already exists")) {
        return HandlerStatus.skipped("Superset database permissions for user " + supersetUsername
            + " already exist.");
      }
      throw e;
    }
    return HandlerStatus.success("Added database permissions for user " + supersetUsername + ".");
  }

  // Client exceptions carry the Superset error body; other exceptions are matched on their message
  private boolean exceptionContains(SupersetException e, String msg, String errorText) {
    // Client exceptions are matched only on their error body and plain ones only on their message.
    // A null body or null message never matches, so such errors are rethrown.
    if (e instanceof SupersetClientException) {
      String errors = ((SupersetClientException) e).getErrors();
      return errors != null && errors.contains(errorText);
    }
    return e.getMessage() != null && e.getMessage().contains(msg);
  }

  /**
   * The Superset name depends on the project through the HDFS user name, so the same Hopsworks
   * user has a separate Superset account and password secret in each project. A null project is
   * rejected early instead of failing inside hdfsUsersController.
   */
  public String getUsername(Project project, Users user) {
    if (project == null) {
      throw new IllegalArgumentException("Project cannot be null.");
    }
    String username = hdfsUsersController.getHdfsUserName(project, user);
    return String.format("%s_%s", username, SUPERSET_SECRET_SUFFIX);
  }

  /**
   * The global form used for admin accounts. It is built from the Hopsworks username alone, e.g.
   * "alice" gives "alice_superset".
   */
  public String getUsername(Users user) {
    if (user == null) {
      throw new IllegalArgumentException("User cannot be null.");
    }
    return String.format("%s_%s", user.getUsername(), SUPERSET_SECRET_SUFFIX);
  }

  /**
   * A null project selects the user's real email, as the admin paths do. A project selects the
   * made-up address built from the HDFS user name.
   */
  private String getEmail(Project project, Users user) {
    if (project != null) {
      return String.format(SUPERSET_PROJECT_USER_EMAIL, hdfsUsersController.getHdfsUserName(project, user));
    } else {
      return user.getEmail();
    }
  }

  // Connection names are scoped per Superset user unless the username already carries the connection name
  private String getDatabaseConnectionName(String connectionName, String supersetUsername) {
    // The prefix test makes shared connections resolve to their own name, since there the username
    // equals the connection name. Otherwise the name is "connection__user", e.g. "Trino" and
    // "p1__u1_superset" give "Trino__p1__u1_superset".
    if (supersetUsername.startsWith(connectionName)) {
      return supersetUsername;
    } else {
      return String.format("%s__%s", connectionName, supersetUsername);
    }
  }

  private void setOnlineFsHostAndPort() throws SupersetException {
    // The host is set before the port lookup. If the lookup fails, mysqlPort stays empty, so
    // checkMysqlInit still sees the address as incomplete and retries.
    mysqlHost = serviceDiscoveryController.constructServiceFQDN(HopsworksService.MYSQL.getNameWithTag(MysqlTags.onlinefs));
    Service service;
    try {
      service = serviceDiscoveryController.getAnyAddressOfServiceWithDNS(
          HopsworksService.MYSQL.getNameWithTag(MysqlTags.onlinefs));
    } catch (ServiceDiscoveryException e) {
      throw new SupersetException("Failed to get onlinefs port", e);
    }
    // The port comes from whichever address DNS discovery returned, while the host is the
    // service's fully qualified name.
    mysqlPort = Integer.toString(service.getPort());
  }

  /**
   * Same two-step lookup as for MySQL, against the Trino coordinator. A failed port lookup again
   * leaves only the port empty.
   */
  private void setTrinoHostAndPort() throws SupersetException {
    trinoHost = serviceDiscoveryController.constructServiceFQDN(HopsworksService.TRINO.getNameWithTag(TrinoTags.coordinator));
    Service service;
    try {
      service = serviceDiscoveryController.getAnyAddressOfServiceWithDNS(
          HopsworksService.TRINO.getNameWithTag(TrinoTags.coordinator));
    } catch (ServiceDiscoveryException e) {
      throw new SupersetException("Failed to get Trino port", e);
    }
    trinoPort = Integer.toString(service.getPort());
  }

  /**
   * Retries discovery at most once per call. A discovery failure propagates as SupersetException.
   * The IllegalStateException covers a lookup that returned without filling both values.
   */
  private void checkMysqlInit() throws SupersetException {
    if (Strings.isNullOrEmpty(mysqlHost) || Strings.isNullOrEmpty(mysqlPort)) {
      setOnlineFsHostAndPort();
    }
    if (Strings.isNullOrEmpty(mysqlHost) || Strings.isNullOrEmpty(mysqlPort)) {
      throw new IllegalStateException("SupersetController not initialized properly");
    }
  }

  /**
   * A disabled Trino fails before any lookup, even if an address was found earlier. This keeps
   * Trino connections from being built when the setting is off.
   */
  private void checkTrinoInit() throws SupersetException {
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_ENABLED)) {
      throw new IllegalStateException("Trino is not enabled");
    }
    if (Strings.isNullOrEmpty(trinoHost) || Strings.isNullOrEmpty(trinoPort)) {
      setTrinoHostAndPort();
    }

    if (Strings.isNullOrEmpty(trinoHost) || Strings.isNullOrEmpty(trinoPort)) {
      throw new IllegalStateException("SupersetController not initialized properly");
    }
  }

  /**
   * Dispatches on the connection type so each engine's address is checked, and discovered if
   * needed, only when a connection of that type is actually built. Any type other than MYSQL or
   * TRINO is rejected.
   */
  private Pair<String, String> getDatabaseHostAndPort(DatabaseConnection connectionType) throws SupersetException {
    switch (connectionType) {
      case MYSQL:
        checkMysqlInit();
        return Pair.of(mysqlHost, mysqlPort);
      case TRINO:
        checkTrinoInit();
        return Pair.of(trinoHost, trinoPort);
      default:
        throw new IllegalArgumentException("Unsupported connection type: " + connectionType);
    }
  }

  /**
   * Id-based handlers depend on this. A missing user becomes an IllegalArgumentException instead
   * of a null that would fail later.
   */
  public Users getUser(Integer userId) {
    Users user = userFacade.find(userId);
    if (user == null) {
      throw new IllegalArgumentException("User with id " + userId + " does not exist");
    }
    return user;
  }

  /**
   * Used by the id-based handlers that need the project to exist.
   * deleteOnlineFsDbConnectionIfExists does not use it, so that a missing project can be skipped
   * there.
   */
  public Project getProject(Integer projectId) {
    Project project = projectFacade.find(projectId);
    if (project == null) {
      throw new IllegalArgumentException("Project with id " + projectId + " does not exist");
    }
    return project;
  }
}
