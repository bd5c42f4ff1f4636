package io.hops.hopsworks.persistence.entity.jobs.configuration.agent;

import java.util.List;

/**
 * Named sets of tool permissions for an agent, in the permission-rule grammar of the default
 * provider ("Tool" or "Tool(argument pattern)"). They apply when the job lists no permissions of
 * its own.
 */
public enum AgentPermissionPreset {
  /** Reads files and the web; changes nothing. */
  READ_ONLY(List.of("Read", "Glob", "Grep", "LS", "WebFetch", "WebSearch")),
  /** Also edits files and runs Python, but no other shell commands. */
  OPERATOR(List.of("Read", "Glob", "Grep", "LS", "WebFetch", "WebSearch",
    "Edit", "MultiEdit", "Write", "NotebookEdit", "Bash(python:*)", "Bash(python3:*)", "Bash(pip:*)")),
  /** Also runs any shell command. */
  FULL(List.of("Read", "Glob", "Grep", "LS", "WebFetch", "WebSearch",
    "Edit", "MultiEdit", "Write", "NotebookEdit", "Bash"));

  /**
   * List.of lists are unmodifiable, so the lists shared by all callers stay as declared.
   */
  private final List<String> permissions;

  /**
   * Each preset repeats the list before it and adds to it; a rule added to READ_ONLY must also be
   * added to OPERATOR and FULL.
   */
  AgentPermissionPreset(List<String> permissions) {
    this.permissions = permissions;
  }

  /**
   * The permission rules of the preset; the list cannot be changed.
   */
  public List<String> getPermissions() {
    return permissions;
  }
}
