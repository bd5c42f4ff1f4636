package io.hops.hopsworks.common.tags;

import io.hops.hopsworks.common.dataset.util.DatasetPath;
import io.hops.hopsworks.exceptions.DatasetException;
import io.hops.hopsworks.exceptions.MetadataException;

import java.util.Map;

/**
 * The legacy tags kept on a file or directory of the distributed file system, read and removed as
 * the file system's superuser.
 */
public interface TagControllerIface {

  /**
   * The tags of the path, name to value; empty when it has none.
   */
  Map<String, String> getAllAsSuperUser(DatasetPath path) throws DatasetException, MetadataException;

  /**
   * Removes every tag of the path at once; this interface has no call that removes a single tag.
   */
  void deleteAllAsSuperUser(DatasetPath path) throws DatasetException, MetadataException;
}
