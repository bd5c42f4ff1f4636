package io.hops.hopsworks.common.python.library;

public enum PackageSource {
  @Deprecated CONDA, // a package from a Conda channel
  PIP, // a package from PyPI
  @Deprecated EGG, // a package from an egg file
  WHEEL, // a package from a wheel file
  GIT, // a package from a git repository URL
  REQUIREMENTS_TXT, // packages listed in a requirements.txt file
  @Deprecated ENVIRONMENT_YAML, // a conda environment YAML definition
  NPM; // a package from an npm registry

  /**
   * Whether this source can be used to install or remove a package.
   * The deprecated values (CONDA, EGG, ENVIRONMENT_YAML) are kept in the enum but are not
   * installable.
   */
  public boolean isInstallable() {
    // Keep in step with the @Deprecated markers: a newly deprecated value must be added here to
    // stop it being installed.
    return this != CONDA && this != EGG && this != ENVIRONMENT_YAML;
  }

  /**
   * The names of the sources that are actually accepted, for error messages.
   */
  public static String installableNames() {
    StringBuilder out = new StringBuilder();
    for (PackageSource s : PackageSource.values()) {
      if (s.isInstallable()) {
        // A separator goes only before the second and later names, giving e.g. "PIP, WHEEL, GIT,
        // REQUIREMENTS_TXT, NPM".
        out.append(out.length() == 0 ? "" : ", ").append(s.name());
      }
    }
    return out.toString();
  }

  public static PackageSource fromString(String param) {
    // Case-insensitive via toUpperCase; unknown names throw IllegalArgumentException and null
    // throws NullPointerException. Deprecated values are still returned.
    return PackageSource.valueOf(param.toUpperCase());
  }
}
