package io.hops.hopsworks.common.featurestore;

import java.util.List;

/**
 * Constants of the feature store.
 */
public final class FeaturestoreConstants {

  /** The metadata columns Hudi adds to every table it writes; they are not features. */
  public static final List<String> HUDI_SPEC_FEATURE_NAMES = List.of("_hoodie_commit_time", "_hoodie_commit_seqno",
    "_hoodie_record_key", "_hoodie_partition_path", "_hoodie_file_name");

  /**
   * The private constructor keeps this holder of constants from being instantiated.
   */
  private FeaturestoreConstants() {
  }
}
