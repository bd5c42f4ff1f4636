/*
 * Declares two constants, SECRETS_TOML and CONFIG_TOML, with no fields or behavior.
 */
package io.hops.hopsworks.jobs.dlt.config;

public enum ConfigFile {
  SECRETS_TOML,
  CONFIG_TOML
}
