package io.hops.hopsworks.common.featurestore.online;

import io.hops.hopsworks.common.dao.featurestore.metrics.OnlineFeatureStoreTableMetricsFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupController;
import io.hops.hopsworks.common.online_ingestion.OnlineIngestionFacade;
import io.hops.hopsworks.common.online_ingestion.OnlineIngestionResultDTO;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.online_ingestion.OnlineIngestion;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;
import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The names of a project's online feature store in the online database (RonDB, spoken to as MySQL):
 * one database per project, and one database user per project member. The online database is the
 * platform's database server, reached through the application's connection pool; databases, users
 * and grants are made there by SQL.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class OnlineFeaturestoreController {

  @EJB
  private OnlineFeatureStoreTableMetricsFacade onlineFeatureStoreTableMetricsFacade;
  @EJB
  private FeaturegroupController featuregroupController;
  @EJB
  private OnlineIngestionFacade onlineIngestionFacade;
  private static final Logger LOGGER = Logger.getLogger(OnlineFeaturestoreController.class.getName());
  /**
   * The length requested when a member's secret has to be created.
   */
  private static final int ONLINE_DB_PASSWORD_LENGTH = 32;
  /** MySQL's error for a REVOKE of a privilege that was never granted. */
  private static final int ER_NONEXISTING_GRANT = 1141;

  @Resource(lookup = "jdbc/hopsworks")
  private DataSource onlineDb;
  @EJB
  private ProjectUtils projectUtils;
  @EJB
  private SecretsController secretsController;
  @EJB
  private ProjectFacade projectFacade;

  /** The project's online feature store database, named after the project. */
  public String getOnlineFeaturestoreDbName(Project project) {
    // The project name is used unchanged. It reaches SQL only through quoteIdentifier.
    return project.getName();
  }

  /**
   * The member's user in the online database, {@code <project>_<username>}; its password is the
   * member's secret of that name.
   */
  public String onlineDbUsername(Project project, Users user) {
    // The result is always bound as a statement parameter and never spliced into SQL text.
    return project.getName() + "_" + user.getUsername();
  }

  /**
   * Bytes the feature group's online table takes, in memory and on disk; 0 when the online
   * database reports nothing for it.
   */
  public long getTableSize(Featuregroup featuregroup) {
    // Adds the two figures; for example, 1,000 bytes in memory and 4,000 on disk give 5,000.
    return onlineFeatureStoreTableMetricsFacade.getOnlineFSTableMemoryInfo(
        getOnlineFeaturestoreDbName(featuregroup.getFeaturestore().getProject()),
        featuregroupController.getTblName(featuregroup))
      .map(usage -> usage.getInMemoryBytes() + usage.getDiskMemoryBytes())
      .orElse(0L);
  }

  /**
   * The rows the online ingestion has written so far, one result per reported batch.
   */
  public List<OnlineIngestionResultDTO> getOnlineIngestionResult(OnlineIngestion onlineIngestion) {
    // One DTO per stored result, in the order findResults returns them.
    return onlineIngestionFacade.findResults(onlineIngestion).stream()
      .map(result -> new OnlineIngestionResultDTO(result.getRows()))
      .toList();
  }

  /**
   * Makes the project's online feature store unless it is available already: its database, and for
   * each member (not one under removal) a database user with all privileges on it. Marks the
   * project's online feature store available.
   */
  public void setupOnlineFeatureStore(Project project) throws FeaturestoreException {
    // Boolean.TRUE.equals treats a null flag as not available, so setup runs.
    if (Boolean.TRUE.equals(project.getOnlineFeatureStoreAvailable())) {
      return;
    }
    String db = getOnlineFeaturestoreDbName(project);
    try (Connection connection = onlineDb.getConnection()) {
      try (Statement st = connection.createStatement()) {
        // IF NOT EXISTS lets a setup that failed partway run again without error. The flag is set
        // only after every member has been handled.
        st.execute("CREATE DATABASE IF NOT EXISTS " + quoteIdentifier(db));
      }
      for (ProjectTeam member : projectUtils.getProjectTeamCollection(project)) {
        // Members under removal get neither a database user nor a grant.
        if (ProjectRoleTypes.UNDER_REMOVAL.getRole().equals(member.getTeamRole())) {
          continue;
        }
        // The user must exist before the GRANT that names it.
        String dbUser = createUserIfNotExists(connection, project, member.getUser());
        grant(connection, "ALL PRIVILEGES", db, dbUser);
      }
    } catch (SQLException | UserException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ERROR_ONLINE_GENERIC, Level.SEVERE,
        "Could not set up the online feature store of project " + project.getName(), e.getMessage(), e);
    }
    // Reached only when every statement above succeeded.
    project.setOnlineFeatureStoreAvailable(true);
    projectFacade.mergeProject(project);
  }

  /**
   * Lets each member read the feature store's online database, as their database user of their own
   * project (made if missing).
   */
  public void shareOnlineFeatureStore(Featurestore featurestore, Collection<ProjectTeam> members)
    throws FeaturestoreException {
    String db = getOnlineFeaturestoreDbName(featurestore.getProject());
    try (Connection connection = onlineDb.getConnection()) {
      for (ProjectTeam member : members) {
        // The user is the one from the member's own project, not from the feature store's project.
        // The grant below gives read access only.
        String dbUser = createUserIfNotExists(connection, member.getProject(), member.getUser());
        // Granting a privilege the user already holds is accepted, so sharing twice does not fail.
        grant(connection, "SELECT", db, dbUser);
      }
    } catch (SQLException | UserException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ERROR_ONLINE_GENERIC, Level.SEVERE,
        "Could not share the online feature store " + db, e.getMessage(), e);
    }
  }

  /**
   * Takes back the read access {@link #shareOnlineFeatureStore} gave; a member who has none is
   * skipped.
   */
  public void unshareOnlineFeatureStore(Featurestore featurestore, Collection<ProjectTeam> members)
    throws FeaturestoreException {
    String db = getOnlineFeaturestoreDbName(featurestore.getProject());
    try (Connection connection = onlineDb.getConnection()) {
      for (ProjectTeam member : members) {
        String dbUser = onlineDbUsername(member.getProject(), member.getUser());
        try (PreparedStatement st = connection.prepareStatement(
            "REVOKE SELECT ON " + quoteIdentifier(db) + ".* FROM ?@'%'")) {
          st.setString(1, dbUser);
          st.execute();
        } catch (SQLException e) {
          // Any other error ends the loop, and members after it keep their access. Revokes already
          // done are not undone.
          if (e.getErrorCode() != ER_NONEXISTING_GRANT) {
            throw e;
          }
          // A member with no grant is only logged, at FINE.
          LOGGER.log(Level.FINE, "{0} could not read {1}", new Object[]{dbUser, db});
        }
      }
    } catch (SQLException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ERROR_ONLINE_GENERIC, Level.SEVERE,
        "Could not unshare the online feature store " + db, e.getMessage(), e);
    }
  }

  /**
   * The member's database user of the project, made with the member's secret of that name (made
   * too when missing) as password.
   */
  private String createUserIfNotExists(Connection connection, Project project, Users user)
    throws SQLException, UserException {
    String dbUser = onlineDbUsername(project, user);
    String password = secretsController.getOrCreateUserSecret(user, dbUser, ONLINE_DB_PASSWORD_LENGTH);
    // IF NOT EXISTS leaves an existing user's password unchanged, even when the secret now
    // differs.
    try (PreparedStatement st = connection.prepareStatement("CREATE USER IF NOT EXISTS ?@'%' IDENTIFIED BY ?")) {
      st.setString(1, dbUser);
      st.setString(2, password);
      st.execute();
    }
    return dbUser;
  }

  private void grant(Connection connection, String privileges, String db, String dbUser) throws SQLException {
    try (PreparedStatement st = connection.prepareStatement(
        "GRANT " + privileges + " ON " + quoteIdentifier(db) + ".* TO ?@'%'")) {
      st.setString(1, dbUser);
      st.execute();
    }
  }

  private static String quoteIdentifier(String name) {
    // Doubling each backtick keeps the name one identifier; for example, a`b becomes `a``b`.
    return "`" + name.replace("`", "``") + "`";
  }
}
