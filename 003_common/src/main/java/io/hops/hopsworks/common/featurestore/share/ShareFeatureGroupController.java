package io.hops.hopsworks.common.featurestore.share;

import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.CachedFeature;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.ondemand.OnDemandFeature;
import io.hops.hopsworks.persistence.entity.featurestore.share.SharedFeature;
import io.hops.hopsworks.persistence.entity.featurestore.share.SharedFeatureStore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Shares single feature groups of a feature store with another project: each shared feature is a
 * shared_feature row, and the feature store is recorded as shared in part with the project (a
 * shared_feature_store row that is not an entire share) while any of its features is. Each call
 * runs in one transaction.
 */
@Stateless
public class ShareFeatureGroupController {

  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private FeaturegroupFacade featuregroupFacade;
  @EJB
  private SharedFeatureStoreFacade sharedFeatureStoreFacade;
  @EJB
  private SharedFeatureFacade sharedFeatureFacade;

  /**
   * Whether any feature of the feature group is shared with the project.
   */
  public boolean checkIfShared(Project project, Featuregroup featuregroup) {
    // This is true as soon as one shared_feature row exists for the group and the project.
    return !sharedFeatureFacade.findByFeatureGroupAndSharedWithProject(featuregroup, project).isEmpty();
  }

  /**
   * Shares the named features of the feature group with the project; an empty set shares all of its
   * features.
   *
   * @throws ProjectException PROJECT_NOT_FOUND when there is no project with that id
   * @throws FeaturestoreException FEATUREGROUP_NOT_FOUND when the feature store has no such feature group
   */
  public void shareFeatureGroup(Featurestore featurestore, Integer featuregroupId, Users user, Integer projectId,
                                Set<String> features) throws FeaturestoreException, ProjectException {
    // Both lookups run before any write, so nothing is saved when either one is missing.
    Project sharedWithProject = findProject(projectId);
    Featuregroup featuregroup = findFeaturegroup(featurestore, featuregroupId);
    // Any existing share, entire or partial, counts. This call never adds a partial row next to an
    // entire share.
    if (sharedFeatureStoreFacade.findByFeatureStoreAndSharedWithProject(featurestore, sharedWithProject).isEmpty()) {
      sharedFeatureStoreFacade.save(new SharedFeatureStore(featurestore, user, new Date(), sharedWithProject, false));
    }
    // A null set is treated like an empty one: every feature of the group is shared.
    Collection<String> names = features == null || features.isEmpty() ? featureNames(featuregroup) : features;
    List<SharedFeature> sharedFeatures = new ArrayList<>();
    for (String name : names) {
      sharedFeatures.add(new SharedFeature(featuregroup, name, sharedWithProject));
    }
    sharedFeatureFacade.save(sharedFeatures);
  }

  /**
   * Takes back every shared feature of the feature group from the project, and the partial share of
   * the feature store once none of its features is shared with the project any more. Nothing
   * happens when the feature group is not shared.
   *
   * @throws ProjectException PROJECT_NOT_FOUND when there is no project with that id
   * @throws FeaturestoreException FEATUREGROUP_NOT_FOUND when the feature store has no such feature group
   */
  public void unshareFeatureGroup(Featurestore featurestore, Integer featuregroupId, Integer projectId)
    throws FeaturestoreException, ProjectException {
    Project sharedWithProject = findProject(projectId);
    Featuregroup featuregroup = findFeaturegroup(featurestore, featuregroupId);
    // The rows are removed before the check below, so the check no longer counts this group's
    // features.
    sharedFeatureFacade.removeByFeatureGroupAndSharedWithProject(featuregroup, sharedWithProject);
    // Only features of this feature store keep its share; features shared from other stores do not
    // count.
    boolean anyFeatureLeft = sharedFeatureFacade.findSharedWithProject(sharedWithProject).stream()
      .anyMatch(shared -> shared.getFeatureGroup().getFeaturestore().equals(featurestore));
    if (!anyFeatureLeft) {
      // Only partial shares are removed, so an entire share of the store with the project stays.
      for (SharedFeatureStore share : sharedFeatureStoreFacade.findProjectSharedWith(featurestore)) {
        if (share.getSharedWithProject().equals(sharedWithProject) && !share.isEntireFeatureStore()) {
          sharedFeatureStoreFacade.remove(share);
        }
      }
    }
  }

  private Project findProject(Integer projectId) throws ProjectException {
    // A null id is reported as not found rather than passed to find.
    Project project = projectId == null ? null : projectFacade.find(projectId);
    if (project == null) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.PROJECT_NOT_FOUND, Level.FINE);
    }
    return project;
  }

  private Featuregroup findFeaturegroup(Featurestore featurestore, Integer featuregroupId)
    throws FeaturestoreException {
    // The group must belong to this feature store, so another store's group id is reported as not
    // found.
    return featuregroupFacade.findByIdAndFeaturestore(featuregroupId, featurestore).orElseThrow(() ->
      new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.FEATUREGROUP_NOT_FOUND, Level.FINE,
        "Feature group " + featuregroupId + " not found in feature store " + featurestore.getName()));
  }

  private List<String> featureNames(Featuregroup featuregroup) {
    List<String> names = new ArrayList<>();
    // Only one kind is read, in the order cached, stream, on-demand. A group of none of these
    // kinds gives no names, and then nothing is shared.
    if (featuregroup.getCachedFeaturegroup() != null) {
      featuregroup.getCachedFeaturegroup().getCachedFeatures().stream().map(CachedFeature::getName)
        .forEach(names::add);
    } else if (featuregroup.getStreamFeatureGroup() != null) {
      featuregroup.getStreamFeatureGroup().getCachedFeatures().stream().map(CachedFeature::getName)
        .forEach(names::add);
    } else if (featuregroup.getOnDemandFeaturegroup() != null) {
      featuregroup.getOnDemandFeaturegroup().getFeatures().stream().map(OnDemandFeature::getName)
        .forEach(names::add);
    }
    return names;
  }
}
