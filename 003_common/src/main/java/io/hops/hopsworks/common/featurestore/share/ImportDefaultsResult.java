/*
 * Holds the outcome of importing a default project's feature groups: the source project plus three
 * lists that sort each handled feature group into imported, skipped or failed, where each failed
 * entry pairs the feature group with a text reason. importDefaultMaterialisedFeatureGroups fills
 * the lists in its loop and builds one instance at the end, or one with three empty lists when the
 * target is the source project itself.
 */
package io.hops.hopsworks.common.featurestore.share;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.project.Project;

import java.util.List;

/**
 * Outcome of importing the feature groups of the configured default featurestore project
 * into another project.
 */
public class ImportDefaultsResult {
  private final Project sourceProject;
  private final List<Featuregroup> imported;
  private final List<Featuregroup> skipped;
  private final List<FailedFeatureGroup> failed;

  /**
   * The constructor keeps the given list references as they are, so later changes to those lists
   * show through the getters.
   */
  public ImportDefaultsResult(Project sourceProject, List<Featuregroup> imported, List<Featuregroup> skipped,
                              List<ImportDefaultsResult.FailedFeatureGroup> failed) {
    this.sourceProject = sourceProject;
    this.imported = imported;
    this.skipped = skipped;
    this.failed = failed;
  }

  public Project getSourceProject() {
    return sourceProject;
  }

  public List<Featuregroup> getImported() {
    return imported;
  }

  public List<Featuregroup> getSkipped() {
    return skipped;
  }

  public List<FailedFeatureGroup> getFailed() {
    return failed;
  }

  /**
   * A feature group that could not be imported, with the reason it failed.
   */
  public static class FailedFeatureGroup {
    private final Featuregroup featureGroup;
    private final String reason;

    public FailedFeatureGroup(Featuregroup featureGroup, String reason) {
      this.featureGroup = featureGroup;
      this.reason = reason;
    }

    public Featuregroup getFeatureGroup() {
      return featureGroup;
    }

    public String getReason() {
      return reason;
    }
  }
}
