/*
 * Copies files between datasets while the file system checks permissions. copy first confirms with
 * requireInside that each path lies in its dataset's directory, which getDatasetPath gives. It
 * then opens a client as the project user, checks that the source exists and the destination does
 * not, copies, and closes the client even on failure. With TransactionAttributeType.NEVER, the
 * container rejects a call made inside a transaction.
 */
package io.hops.hopsworks.common.dataset;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.DatasetException;
import io.hops.hopsworks.persistence.entity.dataset.Dataset;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.AccessControlException;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Operations on the files of datasets, done as the acting project user so that the file system's
 * permissions and ACLs decide what is allowed.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class DatasetController {

  @EJB
  private DistributedFsService dfs;
  @EJB
  private Settings settings;

  /**
   * The dataset's directory: /Projects/&lt;project&gt;/&lt;name&gt; for a plain dataset, the Hive
   * warehouse's &lt;name&gt; directory for a feature store.
   */
  public Path getDatasetPath(Dataset dataset) {
    // The switch expression has no default, so it compiles only while every dataset type has a
    // case here.
    return switch (dataset.getDsType()) {
      case DATASET -> new Path(Utils.getProjectPath(dataset.getProject().getName()), dataset.getName());
      case FEATURESTORE -> new Path(settings.getString(Settings.HopsworksSettingKeys.HIVE_WAREHOUSE),
          dataset.getName());
    };
  }

  /**
   * Copies a file, or a directory with its content, from one dataset to another as the user's
   * project user. The destination must not exist yet.
   */
  public void copy(Project project, Users user, Path sourcePath, Path destPath, Dataset sourceDataset,
      Dataset destDataset) throws DatasetException {
    // Both paths are checked before any file system client is opened, so a path outside its
    // dataset fails without touching the file system.
    requireInside(sourcePath, sourceDataset);
    requireInside(destPath, destDataset);
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(project, user);
      if (!udfso.exists(sourcePath)) {
        throw new DatasetException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.FINE,
            "The file to copy does not exist: " + sourcePath, null, null);
      }
      if (udfso.exists(destPath)) {
        throw new DatasetException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.FINE,
            "The destination already exists: " + destPath, null, null);
      }
      udfso.copyInHdfs(sourcePath, destPath, false);
    } catch (AccessControlException e) {
      throw new DatasetException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.FINE,
          "Not permitted to copy " + sourcePath + " to " + destPath, e.getMessage(), e);
    } catch (IOException e) {
      throw new DatasetException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.WARNING,
          "Could not copy " + sourcePath + " to " + destPath, e.getMessage(), e);
    } finally {
      // Runs on every exit, so the client is released after errors too; udfso is still null if
      // getDfsOps threw.
      dfs.closeDfsClient(udfso);
    }
  }

  private void requireInside(Path path, Dataset dataset) throws DatasetException {
    if (dataset == null) {
      throw new DatasetException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.FINE,
          "The path is not in a dataset: " + path, null, null);
    }
    // Only the URI path is compared, so a scheme or authority on either side does not matter.
    String datasetDir = getDatasetPath(dataset).toUri().getPath();
    String plain = path.toUri().getPath();
    // Needing the "/" after the directory keeps prefixes from matching: with datasetDir
    // /Projects/p/ds, /Projects/p/ds/a and /Projects/p/ds pass, but /Projects/p/ds2/a fails.
    if (!plain.equals(datasetDir) && !plain.startsWith(datasetDir + "/")) {
      throw new DatasetException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.FINE,
          "The path is not in the dataset " + dataset.getName() + ": " + path, null, null);
    }
  }
}
