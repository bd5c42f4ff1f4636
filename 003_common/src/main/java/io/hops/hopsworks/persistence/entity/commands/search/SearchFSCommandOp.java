package io.hops.hopsworks.persistence.entity.commands.search;

/**
 * What a search command does to the artifact's document in the feature store search index.
 */
public enum SearchFSCommandOp {
  /**
   * Stored by name in command_search_fs.op, at most 32 characters.
   */
  REINDEX,
  /** Only the tags of the artifact changed. */
  UPDATE_TAGS
}
