/*
 * Lists the alert rows of one job.
 */
package io.hops.hopsworks.common.dao.jobs.description;

import io.hops.hopsworks.persistence.entity.jobs.description.JobAlert;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.util.List;

@Stateless
public class JobAlertsFacade extends AbstractFacade<JobAlert> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public JobAlertsFacade() {
    super(JobAlert.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Gives an empty list, not null, when the job has no alerts.
   */
  public List<JobAlert> findByJob(Jobs job) {
    return em.createNamedQuery("JobAlert.findByJob", JobAlert.class).setParameter("job", job).getResultList();
  }
}
