/*
 * Reads the mandatory tag definitions that apply to model registry artifacts, either cluster-wide
 * or for one project. Each lookup can also be narrowed to models or deployments. The typed
 * variants build the named query name by adding a suffix chosen from the artifact type to a base
 * name. Each base query therefore needs matching "AndModel" and "AndDeployment" variants defined
 * on the entity. The project variants then bind the project parameter on whichever query was
 * built.
 */
package io.hops.hopsworks.common.models.tags;

import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryMandatoryTag;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.logging.Level;

@Stateless
public class ModelRegistryMandatoryTagsFacade extends AbstractFacade<ModelRegistryMandatoryTag> {
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public ModelRegistryMandatoryTagsFacade() {
    super(ModelRegistryMandatoryTag.class);
  }
  
  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
  
  public List<ModelRegistryMandatoryTag> getForCluster() {
    return getEntityManager()
        .createNamedQuery("ModelRegistryMandatoryTag.getForCluster", ModelRegistryMandatoryTag.class)
        .getResultList();
  }
  
  /**
   * Passes the same base name as the untyped overload, so with MODEL it runs
   * ModelRegistryMandatoryTag.getForClusterAndModel.
   */
  public List<ModelRegistryMandatoryTag> getForCluster(ModelRegistryArtifactType type)
      throws FeatureStoreMetadataException {
    TypedQuery<ModelRegistryMandatoryTag> query = getMandatoryTagQuery(
        "ModelRegistryMandatoryTag.getForCluster", type);
    return query.getResultList();
  }
  
  public List<ModelRegistryMandatoryTag> getForProject(Project project) {
    TypedQuery<ModelRegistryMandatoryTag> query = getEntityManager()
        .createNamedQuery("ModelRegistryMandatoryTag.getForProject", ModelRegistryMandatoryTag.class);
    // The named query must declare a parameter called project; binding a name the query lacks
    // fails at runtime with an IllegalArgumentException.
    query.setParameter("project", project);
    return query.getResultList();
  }
  
  public List<ModelRegistryMandatoryTag> getForProject(Project project, ModelRegistryArtifactType type)
      throws FeatureStoreMetadataException {
    TypedQuery<ModelRegistryMandatoryTag> query = getMandatoryTagQuery(
        "ModelRegistryMandatoryTag.getForProject", type);
    query.setParameter("project", project);
    return query.getResultList();
  }
  
  /**
   * Example: queryName ModelRegistryMandatoryTag.getForProject with DEPLOYMENT yields the query
   * ModelRegistryMandatoryTag.getForProjectAndDeployment.
   */
  private TypedQuery<ModelRegistryMandatoryTag> getMandatoryTagQuery(String queryName, ModelRegistryArtifactType type)
      throws FeatureStoreMetadataException {
    TypedQuery<ModelRegistryMandatoryTag> query;
    switch (type) {
      case MODEL:
        query = getEntityManager().createNamedQuery(queryName + "AndModel", ModelRegistryMandatoryTag.class);
        break;
      case DEPLOYMENT:
        query = getEntityManager().createNamedQuery(queryName + "AndDeployment", ModelRegistryMandatoryTag.class);
        break;
      // Reached only by an enum constant not handled above; a null type never gets here, because
      // switching on a null enum throws a NullPointerException.
      default:
        throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_MANDATORY_TAG, Level.INFO,
            "Model registry mandatory tags support only artifact types: MODEL or DEPLOYMENT");
    }
    return query;
  }
}
