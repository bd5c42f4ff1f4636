package io.hops.hopsworks.persistence.entity.dataset;

/**
 * The kind of a dataset: a plain directory of a project (under /Projects/&lt;project&gt;), or the
 * project's feature store, a Hive database directory under the Hive warehouse.
 */
public enum DatasetType {
  DATASET,
  /**
   * Stored by name in dataset_type, at most 20 characters.
   */
  FEATURESTORE
}
