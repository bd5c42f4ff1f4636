package io.hops.hopsworks.common.featurestore;

import io.hops.hopsworks.common.dao.dataset.DatasetSharedWithFacade;
import io.hops.hopsworks.common.featurestore.share.SharedFeatureStoreFacade;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.logging.Level;

/**
 * Resolves the feature stores a project can reach: its own, and those shared with it.
 */
@Stateless
public class FeaturestoreController {

  @EJB
  private FeaturestoreFacade featurestoreFacade;
  @EJB
  private SharedFeatureStoreFacade sharedFeatureStoreFacade;
  @EJB
  private DatasetSharedWithFacade datasetSharedWithFacade;

  /**
   * @return the feature store of the project
   * @throws FeaturestoreException FEATURESTORE_NOT_FOUND when the project has no feature store
   */
  public Featurestore getProjectFeaturestore(Project project) throws FeaturestoreException {
    // The facade gives null for a null project too, so that case also ends in
    // FEATURESTORE_NOT_FOUND.
    Featurestore featurestore = featurestoreFacade.findByProject(project);
    if (featurestore == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURESTORE_NOT_FOUND, Level.FINE,
        "No feature store for project " + (project == null ? null : project.getName()));
    }
    return featurestore;
  }

  /**
   * The feature store with the given id, if the project can reach it.
   *
   * @param project the project asking
   * @param includeShared also accept a feature store of another project that is shared with this
   *                      one, entirely, through some of its feature groups, or through its dataset
   * @param featurestoreId the id of the feature store
   * @throws FeaturestoreException FEATURESTORE_ID_NOT_PROVIDED for a null id; FEATURESTORE_NOT_FOUND
   *         when no such feature store exists or the project cannot reach it
   */
  public Featurestore getFeaturestoreForProjectWithId(Project project, boolean includeShared, Integer featurestoreId)
    throws FeaturestoreException {
    // Checked first so a missing id gets its own error code instead of reading as not found.
    if (featurestoreId == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURESTORE_ID_NOT_PROVIDED, Level.FINE);
    }
    Featurestore featurestore = featurestoreFacade.findById(featurestoreId);
    // Ownership is checked first; with includeShared false a store of another project is refused
    // even when shared.
    if (featurestore != null && (isOwnFeaturestore(project, featurestore)
        || (includeShared && isSharedWith(project, featurestore)))) {
      return featurestore;
    }
    // A store the project cannot reach is reported as missing, so its existence is not disclosed.
    throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATURESTORE_NOT_FOUND, Level.FINE,
      "Feature store " + featurestoreId + " was not found in project " + project.getName());
  }

  private boolean isOwnFeaturestore(Project project, Featurestore featurestore) {
    // Projects are compared by id, so two entity instances of one project count as the same.
    return featurestore.getProject().getId().equals(project.getId());
  }

  private boolean isSharedWith(Project project, Featurestore featurestore) {
    // An explicit share of the feature store with the project is checked first; failing that, a
    // share of the store's dataset also grants access.
    if (sharedFeatureStoreFacade.findByFeatureStoreAndSharedWithProject(featurestore, project).isPresent()) {
      return true;
    }
    // A store without a dataset can be reached only through an explicit share.
    return featurestore.getDataset() != null && datasetSharedWithFacade.findByProject(project).stream()
      .anyMatch(sharedWith -> featurestore.getDataset().equals(sharedWith.getDataset()));
  }
}
