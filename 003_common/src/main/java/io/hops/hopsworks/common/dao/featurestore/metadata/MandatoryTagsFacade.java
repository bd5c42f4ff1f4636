/*
 * Loads mandatory tag definitions through named JPA queries, either cluster-wide or for one
 * project, optionally narrowed to one artifact type. The typed variants build the query name by
 * appending a suffix chosen from the artifact type to the base query name. They then bind the
 * project where one is needed, so the untyped and typed variants share one naming scheme.
 */
package io.hops.hopsworks.common.dao.featurestore.metadata;

import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.MandatoryTagDAO;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.logging.Level;

@Stateless
public class MandatoryTagsFacade extends AbstractFacade<MandatoryTagDAO> {
  
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  
  public MandatoryTagsFacade() {
    super(MandatoryTagDAO.class);
  }
  
  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
  
  /**
   * Runs the base cluster query as is, with no artifact suffix.
   */
  public List<MandatoryTagDAO> getForCluster() {
    return getEntityManager()
      .createNamedQuery("MandatoryTagDAO.getForCluster", MandatoryTagDAO.class)
      .getResultList();
  }
  
  public List<MandatoryTagDAO> getForCluster(ArtifactType artifactType) throws FeatureStoreMetadataException {
    TypedQuery<MandatoryTagDAO> query = getMandatoryTagQuery("MandatoryTagDAO.getForCluster", artifactType);
    return query.getResultList();
  }
  
  /**
   * The project parameter must be bound before getResultList, or execution fails.
   */
  public List<MandatoryTagDAO> getForProject(Project project) {
    TypedQuery<MandatoryTagDAO> query = getEntityManager()
        .createNamedQuery("MandatoryTagDAO.getForProject", MandatoryTagDAO.class);
    query.setParameter("project", project);
    return query.getResultList();
  }
  
  public List<MandatoryTagDAO> getForProject(Project project, ArtifactType artifactType)
      throws FeatureStoreMetadataException {
    TypedQuery<MandatoryTagDAO> query = getMandatoryTagQuery("MandatoryTagDAO.getForProject", artifactType);
    // The suffixed project query is bound with the same project parameter as the base one.
    query.setParameter("project", project);
    return query.getResultList();
  }
  
  /**
   * Maps an artifact type to a suffixed query name. Example: FEATURE_VIEW with base
   * MandatoryTagDAO.getForProject yields MandatoryTagDAO.getForProjectAndFV. A null artifactType
   * makes the switch throw NullPointerException, and the default branch is reached only by a
   * constant other than the three listed.
   */
  private TypedQuery<MandatoryTagDAO> getMandatoryTagQuery(String baseQuery, ArtifactType artifactType)
      throws FeatureStoreMetadataException {
    TypedQuery<MandatoryTagDAO> query;
    switch (artifactType) {
      case FEATURE_GROUP:
        query = getEntityManager().createNamedQuery(baseQuery + "AndFG", MandatoryTagDAO.class);
        break;
      case FEATURE_VIEW:
        query = getEntityManager().createNamedQuery(baseQuery + "AndFV", MandatoryTagDAO.class);
        break;
      case TRAINING_DATASET:
        query = getEntityManager().createNamedQuery(baseQuery + "AndTD", MandatoryTagDAO.class);
        break;
      default:
        throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_MANDATORY_TAG, Level.INFO,
          "Mandatory tags support only artifact types: FEATURE_GROUP, FEATURE_VIEW, or TRAINING_DATASET");
    }
    return query;
  }
}
