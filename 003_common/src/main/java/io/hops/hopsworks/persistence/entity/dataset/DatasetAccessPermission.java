package io.hops.hopsworks.persistence.entity.dataset;

/**
 * The access the members of another project get to a dataset shared with it.
 */
public enum DatasetAccessPermission {
  /** They may list and read the dataset's files, not change them. */
  READ_ONLY
}
