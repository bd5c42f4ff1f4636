/*
 * Names the two kinds of model registry artifact that tags attach to.
 */
package io.hops.hopsworks.common.models.tags;

public enum ModelRegistryArtifactType {
  MODEL,
  DEPLOYMENT
}
