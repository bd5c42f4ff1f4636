package io.hops.hopsworks.persistence.entity.commands.agent;

/**
 * What a command does to a project member's home directory: create its folders and seed files,
 * rewrite its agent instruction files, or hand the paths the member owns to another member.
 */
public enum AgentHomeCommandOp {
  SCAFFOLD,
  REFRESH_INSTRUCTIONS,
  /**
   * Renaming or reordering constants changes any name or ordinal already stored for them.
   */
  TRANSFER_HOME
}
