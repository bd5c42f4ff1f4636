package io.hops.hopsworks.common.featurestore.featureview;

import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;

@Stateless
public class FeatureViewFacade extends AbstractFacade<FeatureView> {

  /**
   * Joined into every listing and count query, so no filter can widen the result past the given
   * feature store. Each query binds its parameter separately.
   */
  private static final String BY_FEATURESTORE = "fv.featurestore = :featurestore";

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public FeatureViewFacade() {
    super(FeatureView.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Empty when the feature view does not exist or belongs to another feature store.
   */
  public Optional<FeatureView> findByIdAndFeatureStore(Integer id, Featurestore featurestore) {
    // getResultList with findFirst gives an empty Optional when nothing matches, not
    // NoResultException.
    return em.createNamedQuery("FeatureView.findByIdAndFeaturestore", FeatureView.class)
      .setParameter("featurestore", featurestore)
      .setParameter("id", id)
      .getResultList().stream().findFirst();
  }

  public Optional<FeatureView> findByNameVersionAndFeaturestore(String name, Integer version,
                                                               Featurestore featurestore) {
    // As above: no match gives an empty Optional instead of an exception.
    return em.createNamedQuery("FeatureView.findByNameVersionAndFeaturestore", FeatureView.class)
      .setParameter("featurestore", featurestore)
      .setParameter("name", name)
      .setParameter("version", version)
      .getResultList().stream().findFirst();
  }

  /**
   * The feature views of a feature store, ordered by id; with a null query parameter, all of them.
   */
  public List<FeatureView> getByFeatureStore(Featurestore featurestore, QueryParam queryParam) {
    // With no query parameter, no filters, sorts or paging apply.
    if (queryParam == null) {
      return em.createNamedQuery("FeatureView.findByFeaturestore", FeatureView.class)
        .setParameter("featurestore", featurestore)
        .getResultList();
    }
    return itemsQuery(featurestore, queryParam).getResultList();
  }

  /**
   * One page of the feature views of a feature store, with the count of all that match the
   * filters. With a null query parameter the page holds all of them.
   */
  public CollectionInfo<FeatureView> findByFeatureStore(Featurestore featurestore, QueryParam queryParam) {
    if (queryParam == null) {
      List<FeatureView> items = getByFeatureStore(featurestore, null);
      // Without paging the count is just the list size, which saves a second query.
      return new CollectionInfo<>((long) items.size(), items);
    }
    // The count uses the same filters but no sorts and no offset or limit. It therefore counts
    // every match, not just the returned page.
    Query countQuery = em.createQuery(buildQuery("SELECT COUNT(fv.id) FROM FeatureView fv", queryParam.getFilters(),
      null, BY_FEATURESTORE), Long.class);
    countQuery.setParameter("featurestore", featurestore);
    // Must bind the same filter parameters as the items query, or this query runs with unbound
    // parameters and fails.
    setFilterParams(queryParam, countQuery);
    Long count = (Long) countQuery.getSingleResult();
    return new CollectionInfo<>(count, itemsQuery(featurestore, queryParam).getResultList());
  }

  private TypedQuery<FeatureView> itemsQuery(Featurestore featurestore, QueryParam queryParam) {
    TypedQuery<FeatureView> query = em.createQuery(buildQuery("SELECT fv FROM FeatureView fv",
      queryParam.getFilters(), queryParam.getSorts(), BY_FEATURESTORE), FeatureView.class);
    query.setParameter("featurestore", featurestore);
    setFilterParams(queryParam, query);
    // Offset and limit apply only to the items query, never to the count.
    setOffsetAndLim(queryParam.getOffset(), queryParam.getLimit(), query);
    return query;
  }

  /**
   * Each filter's sql names its parameter after the filter's field.
   */
  private void setFilterParams(QueryParam queryParam, Query query) {
    // Null filters mean no extra parameters, only the feature store's.
    if (queryParam.getFilters() == null) {
      return;
    }
    for (FilterBy filter : queryParam.getFilters()) {
      // The parameter name is the filter's field. Two filters on one field therefore bind to the
      // same name, and the second value replaces the first.
      query.setParameter(filter.getField(), filter.getParam());
    }
  }
}
