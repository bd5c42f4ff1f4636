package io.hops.hopsworks.common.python.environment;

/**
 * Shell commands run against a Python environment.
 *
 * Each command branches on whether the conda binary exists: conda for
 * conda environments, uv for venv ones. Callers detect which from the output
 * itself (the {@code ===HOPSWORKS_ENV_KIND} marker the listing prepends).
 */
public final class EnvironmentCommands {

  private EnvironmentCommands() {
  }

  private static String conda() {
    return "/srv/hops/anaconda/bin/conda";
  }

  private static String python(String envDir) {
    return envDir + "/bin/python";
  }

  private static String ifConda() {
    // The trailing "then " is left open, so every caller must append an else branch and close with
    // "fi".
    return "if [ -x " + conda() + " ]; then ";
  }

  /** list the environment's packages, first line is the {@code ===HOPSWORKS_ENV_KIND} marker. */
  public static String listPackages(String envName, String envDir) {
    // The conda and venv outputs differ in format (table versus JSON), and the marker line is what
    // lets parsers tell them apart. The npm section is appended after "fi", so it runs for both
    // kinds.
    return ifConda()
        + "echo '===HOPSWORKS_ENV_KIND:conda'; " + conda() + " list -n " + envName
        + "; else echo '===HOPSWORKS_ENV_KIND:venv'; uv pip list --python " + python(envDir)
        + " --format=json 2>/dev/null; fi; " + npmList();
  }

  public static String npmList() {
    // The npm marker is always printed first. An empty npm listing prints a sentinel line and a
    // missing npm prints "{}", so a caller can tell "no npm" from "npm printed nothing".
    return "echo '===HOPSWORKS_NPM_LIST:'; "
        + "if command -v npm >/dev/null 2>&1; then "
        + "npm_out=$(npm ls -g --depth=0 --json 2>/dev/null); "
        + "if [ -n \"$npm_out\" ]; then printf '%s\\n' \"$npm_out\"; "
        + "else echo 'HOPSWORKS_NPM_LS_PRODUCED_NO_OUTPUT'; fi; "
        + "else echo '{}'; fi";
  }

  /** export the environment definition, conda export yaml or pip freeze wrapped in a yaml. */
  public static String exportEnvironment(String envName, String envDir) {
    // The venv branch builds a conda-style YAML with a pip list. sed indents each frozen
    // requirement four spaces under "  - pip:".
    return ifConda()
        + conda() + " env export -n " + envName
        + "; else echo 'name: " + envName + "'; echo 'dependencies:'; echo '  - pip:'; "
        + "uv pip freeze --python " + python(envDir) + " 2>/dev/null | sed 's/^/    - /'; fi";
  }

  public static String checkEnvironment(String envDir) {
    return ifConda()
        + python(envDir) + " -m pip check; else uv pip check --python " + python(envDir) + "; fi";
  }

  /**
   * Strip the {@code ===HOPSWORKS_ENV_KIND} marker line from a listing, returning
   * the backend's output unchanged when no marker is present.
   */
  public static String stripKindMarker(String listing) {
    int marker = markerIndex(listing);
    if (marker < 0) {
      return listing;
    }
    int newline = listing.indexOf('\n', marker);
    // When the marker is the last line with no newline, nothing follows it, so the result is
    // empty.
    return newline < 0 ? "" : listing.substring(newline + 1);
  }

  private static int markerIndex(String listing) {
    if (listing == null) {
      return -1;
    }
    if (listing.startsWith("===HOPSWORKS_ENV_KIND:")) {
      return 0;
    }
    // Searching for "\n" plus the marker matches it only at the start of a line. Adding 1 skips
    // that newline so the index points at the marker itself.
    int at = listing.indexOf("\n===HOPSWORKS_ENV_KIND:");
    return at < 0 ? -1 : at + 1;
  }

  public static String pythonSection(String listing) {
    if (listing == null) {
      return null;
    }
    int at = npmMarkerIndex(listing);
    // Everything before the npm marker is the Python part. Without a marker, the whole listing is
    // returned.
    return at < 0 ? listing : listing.substring(0, at);
  }

  public static String npmSection(String listing) {
    int at = npmMarkerIndex(listing);
    if (at < 0) {
      return null;
    }
    int newline = listing.indexOf('\n', at);
    // Returns only what follows the marker line, empty if nothing follows it, and null when the
    // listing has no npm marker at all.
    return newline < 0 ? "" : listing.substring(newline + 1);
  }

  private static int npmMarkerIndex(String listing) {
    if (listing == null) {
      return -1;
    }
    if (listing.startsWith("===HOPSWORKS_NPM_LIST:")) {
      return 0;
    }
    int at = listing.indexOf("\n===HOPSWORKS_NPM_LIST:");
    return at < 0 ? -1 : at + 1;
  }

  /** True when the listing's kind marker says the environment is a venv. */
  public static boolean isVenvListing(String listing) {
    int marker = markerIndex(listing);
    // A missing marker counts as not venv, so listings without a marker are treated like conda
    // output.
    return marker >= 0 && listing.startsWith("===HOPSWORKS_ENV_KIND:venv", marker);
  }
}
