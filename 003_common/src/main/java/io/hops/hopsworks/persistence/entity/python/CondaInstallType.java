package io.hops.hopsworks.persistence.entity.python;

/**
 * How a library is installed into an environment.
 */
public enum CondaInstallType {
  /**
   * Stored by name in conda_commands.install_type, so a renamed constant no longer matches
   * existing rows.
   */
  CONDA,
  PIP,
  EGG,
  WHEEL,
  GIT,
  REQUIREMENTS_TXT,
  ENVIRONMENT_YAML,
  CUSTOM_COMMANDS,
  NPM
}
