/*
 * Looks up a project's selected agents, either one by id or a member's default, and pages through
 * them with filters and sorts. The single lookups give an empty Optional when nothing matches and
 * take the first row otherwise. A list runs a page query and a count query built from the same
 * condition and filters.
 */
package io.hops.hopsworks.common.dao.brewer;

import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.persistence.entity.brewer.SelectedAgent;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;

@Stateless
public class SelectedAgentFacade extends AbstractFacade<SelectedAgent> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public SelectedAgentFacade() {
    super(SelectedAgent.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Scoped by project, so an id that belongs to another project gives an empty result.
   */
  public Optional<SelectedAgent> findByProjectAndId(Project project, Integer id) {
    List<SelectedAgent> found = em.createNamedQuery("SelectedAgent.findByProjectAndId", SelectedAgent.class)
      .setParameter("project", project).setParameter("id", id).getResultList();
    return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
  }

  public Optional<SelectedAgent> findDefault(Project project, Users user) {
    List<SelectedAgent> found = em.createNamedQuery("SelectedAgent.findDefault", SelectedAgent.class)
      .setParameter("project", project).setParameter("user", user).getResultList();
    return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
  }

  /**
   * One page of the project's selected agents, filtered and sorted as asked, and the count of all
   * that match the filters.
   */
  public CollectionInfo<SelectedAgent> findByProject(Project project, QueryParam queryParam) {
    // Both queries share this condition, so the page and the total count cover the same rows.
    String condition = "s.project = :project";
    TypedQuery<SelectedAgent> query = em.createQuery(buildQuery("SELECT s FROM SelectedAgent s",
      queryParam.getFilters(), queryParam.getSorts(), condition), SelectedAgent.class);
    // Sorts are left out of the count because they do not change it.
    Query count = em.createQuery(buildQuery("SELECT COUNT(s.id) FROM SelectedAgent s", queryParam.getFilters(), null,
      condition));
    // Both queries need the same bindings. Each filter is bound under its field name, so the built
    // query must name its parameters that way.
    for (Query q : new Query[]{query, count}) {
      q.setParameter("project", project);
      if (queryParam.getFilters() != null) {
        for (FilterBy filter : queryParam.getFilters()) {
          q.setParameter(filter.getField(), filter.getParam());
        }
      }
    }
    // Paging applies only to the page query, so the count still covers every match.
    setOffsetAndLim(queryParam.getOffset(), queryParam.getLimit(), query);
    return new CollectionInfo<>((Long) count.getSingleResult(), query.getResultList());
  }
}
