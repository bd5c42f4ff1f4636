package io.hops.hopsworks.persistence.entity.project.service;

/**
 * The services that can be enabled on a project.
 */
public enum ProjectServiceEnum {
  /**
   * Stored by constant name in project_services, so renaming a constant orphans the existing rows.
   */
  FEATURESTORE,
  SUPERSET
}
