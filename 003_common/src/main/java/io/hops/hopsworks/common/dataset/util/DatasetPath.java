package io.hops.hopsworks.common.dataset.util;

import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.persistence.entity.dataset.Dataset;
import io.hops.hopsworks.persistence.entity.project.Project;
import org.apache.hadoop.fs.Path;

import java.io.UnsupportedEncodingException;

/**
 * A path given by a user of a project, resolved to a full path of the distributed file system,
 * and the dataset it lies in once that is known. An absolute path ("/Projects/demo/Resources/a.py",
 * or an hdfs URI) is taken as it is; a relative one is taken under the project's folder in the
 * root: "Resources/a.py" with root "Projects" gives "/Projects/demo/Resources/a.py".
 */
public class DatasetPath {

  private final Path fullPath;
  private Dataset dataset;

  /**
   * A null or empty path is refused; the project's name is used only to place a relative path
   * under the root.
   */
  public DatasetPath(Project project, String path, String root) {
    if (path == null || path.isEmpty()) {
      throw new IllegalArgumentException("No path given");
    }
    String absolute = Utils.isHdfsPath(path) ? path
        : "/" + Utils.pathStripSlash(root) + "/" + project.getName() + "/" + path;
    try {
      this.fullPath = new Path(Utils.prepPath(absolute));
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always there
      throw new IllegalStateException(e);
    }
  }

  public Path getFullPath() {
    return fullPath;
  }

  /**
   * The dataset the path lies in; null until {@link DatasetHelper} resolves it.
   */
  public Dataset getDataset() {
    return dataset;
  }

  /**
   * Package-private: only code in this package, such as DatasetHelper, attaches the dataset.
   */
  void setDataset(Dataset dataset) {
    this.dataset = dataset;
  }

  /**
   * Prints the resolved full path, not the path as it was given.
   */
  @Override
  public String toString() {
    return fullPath.toString();
  }
}
