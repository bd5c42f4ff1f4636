package io.hops.hopsworks.common.util;

import java.util.Locale;

/**
 * Fixed names and ports of the platform: the datasets every project has, the ports its workloads
 * listen on and the clouds it can run on.
 */
public final class PlatformConstants {

  /** The port of the Spark driver web UI. */
  public static final int SPARK_DRIVER_UI_PORT = 4040;
  /** The port of the Ray dashboard on a Ray head node. */
  public static final int RAY_DASHBOARD_PORT = 8265;
  /** The port Ray clients connect to on a Ray head node. */
  public static final int RAY_CLIENT_PORT = 10001;

  private PlatformConstants() {
  }

  /**
   * The datasets every project is created with, by their directory names under the project.
   */
  public enum BaseDataset {
    /**
     * getName gives the directory name, such as "Logs", which differs from the constant's name().
     */
    LOGS("Logs"),
    RESOURCES("Resources"),
    USERS("Users");

    private final String name;

    BaseDataset(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * The datasets a service of the platform keeps in a project, by their directory names under the
   * project.
   */
  public enum ServiceDataset {
    /**
     * The directory name is "Brewer". The constant is BREWER.
     */
    BREWER("Brewer");

    private final String name;

    ServiceDataset(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * The cloud the platform runs on; NONE when it runs on its own machines.
   */
  public enum CLOUD_TYPES {
    NONE,
    AWS,
    GCP,
    AZURE;

    /**
     * The cloud of a setting value, in any case; a blank or unknown value is NONE.
     */
    public static CLOUD_TYPES fromString(String value) {
      if (value == null || value.isBlank()) {
        return NONE;
      }
      try {
        // Trimmed and upper-cased with Locale.ROOT, so " aws " gives AWS on any server locale.
        return CLOUD_TYPES.valueOf(value.trim().toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException e) {
        return NONE;
      }
    }
  }
}
