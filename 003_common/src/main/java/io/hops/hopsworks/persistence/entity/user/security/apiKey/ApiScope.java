package io.hops.hopsworks.persistence.entity.user.security.apiKey;

/**
 * What an API key may be used for; a resource names the scopes it accepts.
 */
public enum ApiScope {
  /**
   * Stored by name in api_key_scope, so renaming a constant breaks grants already stored.
   */
  ADMIN,
  BREWER,
  DATASET_CREATE,
  DATASET_DELETE,
  DATASET_VIEW,
  FEATURESTORE,
  GIT,
  JOB,
  KAFKA,
  MODELREGISTRY,
  PROJECT,
  PYTHON_LIBRARIES,
  SERVING,
  SUPERSET,
  TERMINAL,
  TRINO,
  USER
}
