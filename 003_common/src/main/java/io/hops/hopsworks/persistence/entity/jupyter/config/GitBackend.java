package io.hops.hopsworks.persistence.entity.jupyter.config;

/**
 * The git hosting service a repository lives on.
 */
public enum GitBackend {
  GITHUB,
  GITLAB,
  BITBUCKET
}
