/*
 * Reads and replaces mandatory-tag settings, either cluster-wide (a null project) or for one
 * project. Entries are split across two stores: MandatoryTagsFacade holds feature group, feature
 * view and training dataset flags, and ModelRegistryMandatoryTagsFacade holds model and deployment
 * flags. Untyped getters concatenate both stores, while the typed getters read only the first.
 * Setters delete the scope's existing entries in both stores and then add each DTO through
 * addMandatoryTag.
 */
package io.hops.hopsworks.tags;

import io.hops.hopsworks.common.dao.featurestore.metadata.ArtifactType;
import io.hops.hopsworks.common.dao.featurestore.metadata.MandatoryTagsFacade;
import io.hops.hopsworks.common.dao.featurestore.metadata.TagSchemasFacade;
import io.hops.hopsworks.common.integrations.EnterpriseStereotype;
import io.hops.hopsworks.common.models.tags.ModelRegistryMandatoryTagsFacade;
import io.hops.hopsworks.common.tags.MandatoryTagDTO;
import io.hops.hopsworks.common.tags.MandatoryTagsControllerIface;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.MandatoryTagDAO;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryMandatoryTag;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.tags.MandatoryTag;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

@Stateless
@EnterpriseStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class MandatoryTagsEEController implements MandatoryTagsControllerIface {
  @EJB
  private MandatoryTagsFacade mandatoryTagsFacade;
  @EJB
  private ModelRegistryMandatoryTagsFacade modelRegistryMandatoryTagsFacade;
  @EJB
  private TagSchemasFacade tagSchemasFacade;

  /**
   * The result lists feature store entries first, then model registry entries.
   */
  public List<MandatoryTag> getForCluster() {
    List<MandatoryTag> tags = new ArrayList<>(mandatoryTagsFacade.getForCluster());
    tags.addAll(modelRegistryMandatoryTagsFacade.getForCluster());
    return tags;
  }


  /**
   * Model and deployment entries are never included here.
   */
  @Override
  public List<MandatoryTagDAO> getForCluster(ArtifactType type) throws FeatureStoreMetadataException {
    return mandatoryTagsFacade.getForCluster(type);
  }

  /**
   * All existing entries are removed before any DTO is validated, so a failing DTO stops the loop
   * after the deletes and any earlier saves; an empty list leaves no cluster entries.
   */
  public void setForCluster(List<MandatoryTagDTO> mandatoryTags) throws FeatureStoreMetadataException {
    mandatoryTagsFacade.removeBatch(mandatoryTagsFacade.getForCluster());
    modelRegistryMandatoryTagsFacade.removeBatch(modelRegistryMandatoryTagsFacade.getForCluster());

    for (MandatoryTagDTO mandatoryTag : mandatoryTags) {
      // A null project is stored on each entry and marks it as cluster-wide.
      addMandatoryTag(mandatoryTag, null);
    }
  }

  @Override
  public List<MandatoryTag> getForProject(Project project) {
    List<MandatoryTag> tags = new ArrayList<>(mandatoryTagsFacade.getForProject(project));
    tags.addAll(modelRegistryMandatoryTagsFacade.getForProject(project));
    return tags;
  }

  /**
   * Reads only the feature store facade.
   */
  @Override
  public List<MandatoryTagDAO> getForProject(Project project, ArtifactType type)
      throws FeatureStoreMetadataException {
    return mandatoryTagsFacade.getForProject(project, type);
  }

  /**
   * Uses the same delete-then-add order as setForCluster, limited to this project's entries.
   */
  public void setForProject(Project project, List<MandatoryTagDTO> mandatoryTags) throws FeatureStoreMetadataException {
    mandatoryTagsFacade.removeBatch(mandatoryTagsFacade.getForProject(project));
    modelRegistryMandatoryTagsFacade.removeBatch(modelRegistryMandatoryTagsFacade.getForProject(project));

    for (MandatoryTagDTO mandatoryTag : mandatoryTags) {
      addMandatoryTag(mandatoryTag, project);
    }
  }

  /**
   * One DTO can produce a row in each store; for example, fgSpecific and modelSpecific set gives a
   * MandatoryTagDAO with fg true and fv/td false, plus a ModelRegistryMandatoryTag with model true
   * and deployment false.
   */
  private void addMandatoryTag(MandatoryTagDTO tag, Project project) throws FeatureStoreMetadataException {
    TagSchemas tagSchema = tagSchemasFacade.findByName(tag.getName());

    if (tagSchema == null) {
      throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.TAG_NOT_FOUND, Level.INFO,
          "Tag schema " + tag.getName() + " is missing.");
    }

    // Rejects a DTO with all five flags false, since it would save nothing.
    if (!tag.isFgSpecific() && !tag.isFvSpecific() && !tag.isTdSpecific() &&
        !tag.isModelSpecific() && !tag.isDeploymentSpecific()) {
      throw new FeatureStoreMetadataException(RESTCodes.SchematizedTagErrorCode.INVALID_MANDATORY_TAG, Level.INFO,
          "The mandatory tag must be specific to at least one of: feature group, feature view, training dataset, " +
              "model, or deployment.");
    }

    // All three feature store flags are copied as given, including false ones.
    if (tag.isFgSpecific() || tag.isFvSpecific() || tag.isTdSpecific()) {
      MandatoryTagDAO dao = new MandatoryTagDAO();
      dao.setTag(tagSchema);
      dao.setProject(project);
      dao.setFgSpecific(tag.isFgSpecific());
      dao.setFvSpecific(tag.isFvSpecific());
      dao.setTdSpecific(tag.isTdSpecific());
      mandatoryTagsFacade.save(dao);
    }

    // A row is saved only when at least one of the two model registry flags is set.
    if (tag.isModelSpecific() || tag.isDeploymentSpecific()) {
      ModelRegistryMandatoryTag dao = new ModelRegistryMandatoryTag();
      dao.setTag(tagSchema);
      dao.setProject(project);
      dao.setModelSpecific(tag.isModelSpecific());
      dao.setDeploymentSpecific(tag.isDeploymentSpecific());
      modelRegistryMandatoryTagsFacade.save(dao);
    }
  }
}
