package io.hops.hopsworks.kube.serving.utils;

import jakarta.ejb.Stateless;

/**
 * Where a serving's artifact files are found inside its pods.
 */
@Stateless
public class KubeArtifactUtils {

  private static final String ARTIFACT_DIR = "/mnt/artifacts";

  /**
   * For example, "model.zip" gives "/mnt/artifacts/model.zip".
   */
  public String getArtifactFilePathInDeployment(String filename) {
    return ARTIFACT_DIR + "/" + filename;
  }
}
