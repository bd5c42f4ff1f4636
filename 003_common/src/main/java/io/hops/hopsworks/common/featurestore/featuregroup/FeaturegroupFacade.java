/*
 * Looks up feature groups by id, by id within a store, or by name and version within a store. It
 * also lists a store's feature groups, either all at once or as a filtered, sorted and paged view
 * with the total count of matches.
 */
package io.hops.hopsworks.common.featurestore.featuregroup;

import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;

@Stateless
public class FeaturegroupFacade extends AbstractFacade<Featuregroup> {

  /**
   * Every list and count query adds this condition, so results never leave one feature store, and
   * each query built with it sets the featurestore parameter.
   */
  private static final String BY_FEATURESTORE = "fg.featurestore = :featurestore";

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public FeaturegroupFacade() {
    super(Featuregroup.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * A null id returns empty without querying the database, because EntityManager.find rejects a
   * null key.
   */
  public Optional<Featuregroup> findById(Integer id) {
    if (id == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(em.find(Featuregroup.class, id));
  }

  /**
   * Empty when the feature group does not exist or belongs to another feature store.
   */
  public Optional<Featuregroup> findByIdAndFeaturestore(Integer id, Featurestore featurestore) {
    // Taking the result list and then its first element, rather than calling getSingleResult,
    // makes no match return an empty Optional instead of throwing NoResultException.
    return em.createNamedQuery("Featuregroup.findByFeaturestoreAndId", Featuregroup.class)
      .setParameter("featurestore", featurestore)
      .setParameter("id", id)
      .getResultList().stream().findFirst();
  }

  /**
   * A name and version present in another feature store does not match here.
   */
  public Optional<Featuregroup> findByNameVersionAndFeaturestore(String name, Integer version,
                                                                Featurestore featurestore) {
    return em.createNamedQuery("Featuregroup.findByFeaturestoreAndNameVersion", Featuregroup.class)
      .setParameter("featurestore", featurestore)
      .setParameter("name", name)
      .setParameter("version", version)
      .getResultList().stream().findFirst();
  }

  /**
   * The feature groups of a feature store, ordered by id; with a null query parameter, all of them.
   */
  public List<Featuregroup> getByFeatureStore(Featurestore featurestore, QueryParam queryParam) {
    if (queryParam == null) {
      // Without query parameters, the named query returns every feature group of the store, with
      // no filters, sorts or paging.
      return em.createNamedQuery("Featuregroup.findByFeaturestore", Featuregroup.class)
        .setParameter("featurestore", featurestore)
        .getResultList();
    }
    return itemsQuery(featurestore, queryParam).getResultList();
  }

  /**
   * One page of the feature groups of a feature store, with the count of all that match the
   * filters. With a null query parameter the page holds all of them.
   */
  public CollectionInfo<Featuregroup> findByFeatureStore(Featurestore featurestore, QueryParam queryParam) {
    if (queryParam == null) {
      List<Featuregroup> items = getByFeatureStore(featurestore, null);
      // In this case the count is simply the size of the full list.
      return new CollectionInfo<>((long) items.size(), items);
    }
    // The count query gets the filters but no sorts and no offset or limit, so it counts every
    // match and not just the page. For example, with 25 matches, offset 20 and limit 10, the count
    // is 25 and the page holds 5 items.
    Query countQuery = em.createQuery(buildQuery("SELECT COUNT(fg.id) FROM Featuregroup fg", queryParam.getFilters(),
      null, BY_FEATURESTORE), Long.class);
    countQuery.setParameter("featurestore", featurestore);
    setFilterParams(queryParam, countQuery);
    // The cast is needed because the count query is held as an untyped Query.
    Long count = (Long) countQuery.getSingleResult();
    return new CollectionInfo<>(count, itemsQuery(featurestore, queryParam).getResultList());
  }

  private TypedQuery<Featuregroup> itemsQuery(Featurestore featurestore, QueryParam queryParam) {
    TypedQuery<Featuregroup> query = em.createQuery(buildQuery("SELECT fg FROM Featuregroup fg",
      queryParam.getFilters(), queryParam.getSorts(), BY_FEATURESTORE), Featuregroup.class);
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
    // With no filters, the store parameter is the only one to set.
    if (queryParam.getFilters() == null) {
      return;
    }
    for (FilterBy filter : queryParam.getFilters()) {
      // Each filter's parameter is bound under its field name, so the filter list must be the same
      // one passed to buildQuery.
      query.setParameter(filter.getField(), filter.getParam());
    }
  }
}
