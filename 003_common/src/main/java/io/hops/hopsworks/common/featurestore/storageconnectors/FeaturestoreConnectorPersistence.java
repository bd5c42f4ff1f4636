/*
 * Saves a storage connector and logs a project activity entry about it in one container
 * transaction, so both writes commit or roll back together.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors;

import io.hops.hopsworks.common.dao.user.activity.ActivityFacade;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.activity.ActivityFlag;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

@Stateless
public class FeaturestoreConnectorPersistence {
  
  @EJB
  private FeaturestoreConnectorFacade featurestoreConnectorFacade;
  @EJB
  private ActivityFacade activityFacade;
  
  /**
   * REQUIRED joins the caller's transaction if one is active, otherwise the container starts one.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public FeaturestoreConnector persistConnectorWithActivity(FeaturestoreConnector featurestoreConnector,
                                                            Project activeProject,
                                                            Users user) {
    
    // The connector returned by update replaces the argument, so the logged name and the returned
    // object both come from that result.
    featurestoreConnector = featurestoreConnectorFacade.update(featurestoreConnector);
    activityFacade.persistActivity(" added a storage connector for the featurestore with name: "
      + featurestoreConnector.getName(), activeProject, user, ActivityFlag.SERVICE);
    return featurestoreConnector;
  }
}
