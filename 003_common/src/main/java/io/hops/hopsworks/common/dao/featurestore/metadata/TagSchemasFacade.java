/*
 * Finds a tag schema by its name, giving null rather than an exception when no schema has that
 * name.
 */
package io.hops.hopsworks.common.dao.featurestore.metadata;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

@Stateless
public class TagSchemasFacade extends AbstractFacade<TagSchemas> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public TagSchemasFacade() {
    super(TagSchemas.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The schema of that name, or null.
   */
  public TagSchemas findByName(String name) {
    // Takes the first element of the list, so neither zero nor several rows throw. With several
    // rows, which one is picked is not fixed, because the query has no ORDER BY.
    return em.createQuery("SELECT s FROM TagSchemas s WHERE s.name = :name", TagSchemas.class)
      .setParameter("name", name)
      .getResultList().stream().findFirst().orElse(null);
  }
}
