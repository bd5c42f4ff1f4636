package io.hops.hopsworks.common.featurestore.online;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

/**
 * The names of a project's online feature store in the online database (RonDB, spoken to as MySQL):
 * one database per project, and one database user per project member.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class OnlineFeaturestoreController {

  /** The project's online feature store database, named after the project. */
  public String getOnlineFeaturestoreDbName(Project project) {
    return project.getName();
  }

  /**
   * The member's user in the online database, {@code <project>_<username>}; its password is the
   * member's secret of that name.
   */
  public String onlineDbUsername(Project project, Users user) {
    return project.getName() + "_" + user.getUsername();
  }
}
