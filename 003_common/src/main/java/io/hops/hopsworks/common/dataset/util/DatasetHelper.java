package io.hops.hopsworks.common.dataset.util;

import io.hops.hopsworks.common.dao.dataset.DatasetFacade;
import io.hops.hopsworks.common.dao.dataset.DatasetSharedWithFacade;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.DatasetException;
import io.hops.hopsworks.persistence.entity.dataset.Dataset;
import io.hops.hopsworks.persistence.entity.dataset.DatasetSharedWith;
import io.hops.hopsworks.persistence.entity.dataset.DatasetType;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.util.logging.Level;

/**
 * Resolves the paths users give to the dataset they lie in.
 */
@Stateless
public class DatasetHelper {

  private static final String PROJECTS_ROOT = "Projects";

  @EJB
  private DatasetFacade datasetFacade;
  @EJB
  private DatasetSharedWithFacade datasetSharedWithFacade;
  @EJB
  private Settings settings;

  /**
   * The path, relative to the project or absolute, with the dataset it lies in: one of the
   * project's own datasets of that type, or one of that type shared with the project. A plain
   * dataset path is /Projects/&lt;owner&gt;/&lt;dataset&gt;/…; a feature store path is
   * &lt;Hive warehouse&gt;/&lt;dataset&gt;/….
   *
   * @throws IllegalArgumentException if the path is empty
   * @throws DatasetException if the path is in no dataset the project can reach
   */
  public DatasetPath getDatasetPath(Project project, String path, DatasetType datasetType)
      throws DatasetException {
    // The warehouse setting is stripped of slashes so it can be wrapped as "/<root>/" below, the
    // same shape as "/Projects/".
    String root = datasetType == DatasetType.FEATURESTORE
        ? Utils.pathStripSlash(settings.getString(Settings.HopsworksSettingKeys.HIVE_WAREHOUSE))
        : PROJECTS_ROOT;
    DatasetPath datasetPath = new DatasetPath(project, path, root);
    String plain = datasetPath.getFullPath().toUri().getPath();
    // The trailing slash keeps "/ProjectsOld/..." from matching and refuses the bare root.
    String rootDir = "/" + root + "/";
    if (!plain.startsWith(rootDir)) {
      throw notFound(datasetPath);
    }
    // "/Projects/demo/Resources/a.py" gives ["demo", "Resources", "a.py"]; "/Projects/" alone
    // gives [""], which find treats as no dataset.
    String[] segments = plain.substring(rootDir.length()).split("/");
    Dataset dataset;
    if (datasetType == DatasetType.FEATURESTORE) {
      // A feature store path has no owner folder, so the first segment is the dataset name and any
      // owning project is accepted.
      dataset = find(project, null, segments[0], datasetType);
    } else if (segments.length >= 2) {
      dataset = find(project, segments[0], segments[1], datasetType);
    } else {
      // A path naming just a project folder, such as "/Projects/demo", lies in no dataset.
      dataset = null;
    }
    if (dataset == null) {
      throw notFound(datasetPath);
    }
    datasetPath.setDataset(dataset);
    return datasetPath;
  }

  /**
   * The dataset of that name and type that the project owns or that is shared with it; owner, when
   * given, is the name of the project it must belong to.
   */
  private Dataset find(Project project, String owner, String name, DatasetType datasetType) {
    // An empty segment, from a doubled slash or a bare root, matches no dataset.
    if (name.isEmpty()) {
      return null;
    }
    // The project's own dataset wins over a shared one of the same name; shared ones are searched
    // only when it is missing or of another type.
    if (owner == null || owner.equals(project.getName())) {
      Dataset own = datasetFacade.findByProjectAndName(project, name);
      if (own != null && own.getDsType() == datasetType) {
        return own;
      }
    }
    for (DatasetSharedWith shared : datasetSharedWithFacade.findByProject(project)) {
      Dataset dataset = shared.getDataset();
      if (dataset.getName().equals(name) && dataset.getDsType() == datasetType
          && (owner == null || owner.equals(dataset.getProject().getName()))) {
        return dataset;
      }
    }
    return null;
  }

  private DatasetException notFound(DatasetPath datasetPath) {
    return new DatasetException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.FINE,
        "Dataset not found for path " + datasetPath.getFullPath(), null, null);
  }
}
