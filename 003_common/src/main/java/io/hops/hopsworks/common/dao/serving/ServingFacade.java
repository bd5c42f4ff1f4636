package io.hops.hopsworks.common.dao.serving;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class ServingFacade extends AbstractFacade<Serving> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public ServingFacade() {
    super(Serving.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The serving of that id, or null.
   */
  public Serving findById(Integer id) {
    // The id goes straight to em.find, which throws IllegalArgumentException for a null key.
    return em.find(Serving.class, id);
  }

  /**
   * The project's serving of that name, or null.
   */
  public Serving findByProjectAndName(Project project, String name) {
    List<Serving> servings = em.createQuery("SELECT s FROM Serving s WHERE s.project = :project AND s.name = :name",
      Serving.class).setParameter("project", project).setParameter("name", name).getResultList();
    // getResultList is used so that no match gives null instead of an exception. If a name occurs
    // twice, the first row is taken, in no fixed order.
    return servings.isEmpty() ? null : servings.get(0);
  }

  /**
   * The project's servings that serve a model.
   */
  public List<Serving> findForProjectWithModel(Project project) {
    // A model name that is null and a model name that is empty both count as serving no model.
    return em.createQuery("SELECT s FROM Serving s WHERE s.project = :project AND s.modelName IS NOT NULL "
      + "AND s.modelName <> ''", Serving.class).setParameter("project", project).getResultList();
  }

  /**
   * One page of all servings, for walking them in id order: at most {@code limit} servings whose id
   * is greater than {@code id}, in ascending id order.
   */
  public List<Serving> findWithIdGreaterThan(int id, int limit) {
    // To walk every serving, pass the last id of a page to fetch the next page. An empty list ends
    // the walk.
    return em.createQuery("SELECT s FROM Serving s WHERE s.id > :id ORDER BY s.id", Serving.class)
      .setParameter("id", id)
      .setMaxResults(limit)
      .getResultList();
  }
}
