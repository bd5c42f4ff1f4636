/*
 * Keeps Airflow's cached authorization in step with project team changes by asking the auth
 * manager client to invalidate each affected user, keyed by email. Add, update and remove all feed
 * the same private loop, which does nothing when Airflow is disabled or the list is null.
 */
package io.hops.hopsworks.common.airflow;

import io.hops.hopsworks.common.project.ProjectTeamRoleHandler;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class AirflowMembershipSync implements ProjectTeamRoleHandler {

  private static final Logger LOGGER = Logger.getLogger(AirflowMembershipSync.class.getName());

  @EJB
  private AirflowAuthManagerClient authManagerClient;
  @EJB
  private Settings settings;

  @Override
  public void addMembers(Project project, List<Users> members, ProjectRoleTypes teamRole, boolean serviceUsers)
    throws Exception {
    // The project, role and service-user flag are ignored, so every listed member is invalidated
    // whatever changed.
    invalidateAll(members);
  }

  @Override
  public void updateMembers(Project project, List<Users> members, ProjectRoleTypes teamRole) throws Exception {
    invalidateAll(members);
  }

  @Override
  public void removeMembers(Project project, List<Users> members) throws Exception {
    invalidateAll(members);
  }

  private void invalidateAll(List<Users> members) {
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.AIRFLOW_ENABLED)) {
      return;
    }
    if (members == null) {
      return;
    }
    for (Users u : members) {
      // The email is the invalidation key, so entries without one are skipped rather than failing
      // the loop.
      if (u == null || u.getEmail() == null) {
        continue;
      }
      try {
        authManagerClient.invalidateUser(u.getEmail());
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Failed to invalidate airflow auth cache for {0}: {1}",
          new Object[]{u.getEmail(), e.getMessage()});
      }
    }
  }

  @Override
  public String getClassName() {
    return AirflowMembershipSync.class.getName();
  }
}
