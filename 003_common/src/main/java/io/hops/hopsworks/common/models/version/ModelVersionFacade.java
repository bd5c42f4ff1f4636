package io.hops.hopsworks.common.models.version;

import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.List;

/**
 * The facade of the model registry's model versions.
 */
@Stateless
public class ModelVersionFacade extends AbstractFacade<ModelVersion> {

  /**
   * The page query and the count query share this filter, so the count covers exactly the rows
   * being paged.
   */
  private static final String BY_PROJECT = "mv.model.project = :project";

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public ModelVersionFacade() {
    super(ModelVersion.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * One page (the query parameter's offset and limit) of the model versions of the project's models,
   * ordered by id, with the count of all of them. With a null query parameter the page holds all of
   * them.
   */
  public CollectionInfo<ModelVersion> findByProject(Project project, QueryParam queryParam) {
    TypedQuery<ModelVersion> query = em.createQuery("SELECT mv FROM ModelVersion mv WHERE " + BY_PROJECT
      + " ORDER BY mv.id", ModelVersion.class).setParameter("project", project);
    // Without paging, the count is the list size, which spares a second query.
    if (queryParam == null) {
      List<ModelVersion> items = query.getResultList();
      return new CollectionInfo<>((long) items.size(), items);
    }
    // The count is taken without offset or limit, so it is the total. For example, with 25
    // versions, offset 20 and limit 10, the page holds 5 and the count is 25.
    Long count = em.createQuery("SELECT COUNT(mv.id) FROM ModelVersion mv WHERE " + BY_PROJECT, Long.class)
      .setParameter("project", project).getSingleResult();
    setOffsetAndLim(queryParam.getOffset(), queryParam.getLimit(), query);
    return new CollectionInfo<>(count, query.getResultList());
  }

  /**
   * The version of the model, or null.
   */
  public ModelVersion findByProjectAndMlId(Integer modelId, Integer version) {
    return em.createQuery("SELECT mv FROM ModelVersion mv WHERE mv.model.id = :modelId AND mv.version = :version",
        ModelVersion.class)
      .setParameter("modelId", modelId)
      .setParameter("version", version)
      .getResultList().stream().findFirst().orElse(null);
  }

  /**
   * One page of all model versions, for walking them in id order: at most {@code limit} model
   * versions whose id is greater than {@code id}, in ascending id order.
   */
  public List<ModelVersion> findWithIdGreaterThan(int id, int limit) {
    // To walk every version, pass the last id of each page to get the next one; an empty list ends
    // the walk.
    return em.createNamedQuery("ModelVersion.findWithIdGreaterThan", ModelVersion.class)
      .setParameter("id", id)
      .setMaxResults(limit)
      .getResultList();
  }
}
