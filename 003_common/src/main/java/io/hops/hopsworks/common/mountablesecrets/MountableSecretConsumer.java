package io.hops.hopsworks.common.mountablesecrets;

import io.hops.hopsworks.persistence.entity.project.Project;

import java.util.Map;
import java.util.Set;

/**
 * Reports the mountable-secret keys a consumer references.
 */
public interface MountableSecretConsumer {

  /**
   * Returns the consumer's references to mountable-secret keys in the given project.
   */
  Map<String, Set<String>> mountableSecretReferences(Project project);
}
