package io.hops.hopsworks.persistence.entity.commands.search;

/**
 * What a search command does to the artifact's document in the feature store search index.
 */
public enum SearchFSCommandOp {
  REINDEX
}
