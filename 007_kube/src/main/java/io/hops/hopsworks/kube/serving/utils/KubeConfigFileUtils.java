/*
 * Works out the names and paths of a serving's config file and copies that file into the serving's
 * artifact version directory. The file name is the last '/' segment of the serving's config file
 * path, with "configfile-" put in front of it. From that name come the HopsFS path (the artifact
 * version path plus the name) and the in-deployment path (through KubeArtifactUtils). When the
 * serving has no config file, the name and both paths are null, the copy is skipped and the
 * existence check returns false.
 */
package io.hops.hopsworks.kube.serving.utils;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.dataset.DatasetController;
import io.hops.hopsworks.common.dataset.util.DatasetHelper;
import io.hops.hopsworks.common.dataset.util.DatasetPath;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.hdfs.inode.InodeController;
import io.hops.hopsworks.exceptions.DatasetException;
import io.hops.hopsworks.persistence.entity.dataset.DatasetType;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.UnsupportedEncodingException;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeConfigFileUtils {
  /**
   * Put in front of the copied file's name in both HopsFS and the deployment, for example
   * "configfile-predictor.yml".
   */
  protected static final String CONFIGFILE_NAME_PREFIX = "configfile-";

  @EJB
  private DatasetController datasetController;
  @EJB
  private DatasetHelper datasetHelper;
  @EJB
  private InodeController inodeController;
  @EJB
  private KubeArtifactUtils kubeArtifactUtils;
  
  public void copyConfigFileToArtifactDir(Project project, Users user, Serving serving)
      throws DatasetException {
    String sourceFilePath = serving.getConfigFile();
    DatasetPath sourceFileDatasetPath = datasetHelper.getDatasetPath(
        project, sourceFilePath, DatasetType.DATASET);
    String destFilePath = getConfigFilePathInHopsFS(serving);
    // With no config file the destination is null, so no copy is made.
    if (!Strings.isNullOrEmpty(destFilePath)) {
      DatasetPath destFileDatasetPath = datasetHelper.getDatasetPath(
          project, destFilePath, DatasetType.DATASET);
      // Both paths are resolved as DATASET paths in the same project, and datasetController.copy
      // receives each path's dataset.
      datasetController.copy(project, user,
          sourceFileDatasetPath.getFullPath(), destFileDatasetPath.getFullPath(),
          sourceFileDatasetPath.getDataset(), destFileDatasetPath.getDataset());
    }
  }
  
  public String getConfigFileName(Serving serving, Boolean prefix) {
    String configFilePath = serving.getConfigFile();
    if (configFilePath == null) {
      return null;
    }
    String name = configFilePath;
    // For "Resources/conf/predictor.yml" the last segment "predictor.yml" is kept; String.split
    // drops trailing empty strings, so "a/b/" gives "b".
    if (configFilePath.contains("/")) {
      String[] splits = configFilePath.split("/");
      name = splits[splits.length - 1];
    }
    return prefix ? CONFIGFILE_NAME_PREFIX + name: name;
  }
  
  public String getConfigFilePathInHopsFS(Serving serving) {
    String artifactDirPath = serving.getArtifactVersionPath();
    String configFileName = getConfigFileName(serving, true);
    // For artifact version path A and config file "x/predictor.yml", the result is
    // "A/configfile-predictor.yml".
    return !Strings.isNullOrEmpty(configFileName) ? artifactDirPath + "/" + configFileName : null;
  }

  public String getConfigFilePathInDeployment(Serving serving) {
    String filename = getConfigFileName(serving, true);
    // Only the prefixed file name is passed on; KubeArtifactUtils decides where artifact files sit
    // inside the deployment.
    return !Strings.isNullOrEmpty(filename) ? kubeArtifactUtils.getArtifactFilePathInDeployment(filename) : null;
  }
  
  public Boolean checkConfigFileExists(Serving serving) throws UnsupportedEncodingException {
    String hdfsPath = Utils.prepPath(getConfigFilePathInHopsFS(serving));
    // Returns false without a HopsFS lookup when the prepared path is null or empty.
    return !Strings.isNullOrEmpty(hdfsPath) && inodeController.existsPath(hdfsPath);
  }
}
