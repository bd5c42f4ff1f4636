/*
 * Records what users do in projects as Activity rows, each stamped with the server's current time.
 * Saving goes through the base facade's save, which works on the entity manager that
 * getEntityManager returns.
 */
package io.hops.hopsworks.common.dao.user.activity;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.activity.Activity;
import io.hops.hopsworks.persistence.entity.user.activity.ActivityFlag;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Date;

@Stateless
public class ActivityFacade extends AbstractFacade<Activity> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public ActivityFacade() {
    super(Activity.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Logs that the user did something in the project, now.
   */
  public void persistActivity(String activity, Project project, Users user, ActivityFlag flag) {
    // The time is taken here at the call, so the row carries the moment it was logged and the
    // caller cannot pass a time of its own.
    save(new Activity(activity, user, project, new Date(), flag));
  }
}
