package io.hops.hopsworks.common.dao.jobs.description;

import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class JobFacade extends AbstractFacade<Jobs> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public JobFacade() {
    super(Jobs.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Saves the job with the configuration and environment given, and returns the saved job.
   */
  public Jobs put(Users user, Project project, JobConfiguration jobConfig, Jobs job, Environment environment) {
    // The config and environment are set on the caller's object before merging, so the passed job
    // carries them as well.
    job.setJobConfig(jobConfig);
    job.setEnvironment(environment);
    // merge returns the managed copy and a job without an id is inserted. Callers must use the
    // returned job, because later changes to the argument are not tracked.
    return em.merge(job);
  }

  /**
   * The job of that name in the project, or null.
   */
  public Jobs findByProjectAndName(Project project, String name) {
    try {
      return em.createNamedQuery("Jobs.findByProjectAndName", Jobs.class)
        .setParameter("project", project)
        .setParameter("name", name)
        .getSingleResult();
    } catch (NoResultException e) {
      // getSingleResult throws when no job has the name, and that becomes null here. Two jobs with
      // the same name in a project would still throw NonUniqueResultException.
      return null;
    }
  }

  /**
   * The project's jobs of that type, by id.
   */
  public List<Jobs> findByProjectAndType(Project project, JobType jobType) {
    return em.createNamedQuery("Jobs.findByProjectAndType", Jobs.class)
      .setParameter("project", project)
      .setParameter("jobType", jobType)
      .getResultList();
  }

  /**
   * All jobs of the project, by id.
   */
  public List<Jobs> findForProject(Project project) {
    return em.createNamedQuery("Jobs.findByProject", Jobs.class)
      .setParameter("project", project)
      .getResultList();
  }

  /**
   * One page of all jobs, for walking them in id order: at most {@code limit} jobs whose id is
   * greater than {@code id}, in ascending id order.
   */
  public List<Jobs> findWithIdGreaterThan(int id, int limit) {
    // To walk every job, pass the largest id of the previous page as id to get the next page. An
    // empty page ends the walk.
    return em.createNamedQuery("Jobs.findWithIdGreaterThan", Jobs.class)
      .setParameter("id", id)
      .setMaxResults(limit)
      .getResultList();
  }
}
