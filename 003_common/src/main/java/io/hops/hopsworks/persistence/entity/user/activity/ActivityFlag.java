package io.hops.hopsworks.persistence.entity.user.activity;

/**
 * What part of the platform an activity of a project comes from.
 */
public enum ActivityFlag {
  /**
   * Stored by name in activity.flag, so renaming it breaks rows already written.
   */
  SERVICE
}
