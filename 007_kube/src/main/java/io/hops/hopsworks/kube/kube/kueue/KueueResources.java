package io.hops.hopsworks.kube.kube.kueue;

import java.util.Locale;

/**
 * The resources a Kueue cluster queue can set quotas on, by their Kubernetes resource names.
 */
public enum KueueResources {
  CPU("cpu"),
  MEMORY("memory"),
  GPU("nvidia.com/gpu"),
  PODS("pods");

  private final String value;

  KueueResources(String value) {
    this.value = value;
  }

  /** The Kubernetes resource name, e.g. "nvidia.com/gpu". */
  public String getValue() {
    return value;
  }

  /**
   * The resource of a Kubernetes resource name, in any case.
   *
   * @throws IllegalArgumentException when the name is not one of these resources
   */
  public static KueueResources fromValue(String value) {
    if (value != null) {
      // All values are lower case, so " Memory " and "NVIDIA.com/GPU" both match after trimming
      // and lower-casing.
      String name = value.trim().toLowerCase(Locale.ROOT);
      for (KueueResources resource : values()) {
        if (resource.value.equals(name)) {
          return resource;
        }
      }
    }
    // Null and unknown names both throw; this never answers null.
    throw new IllegalArgumentException("Unknown Kueue resource: " + value);
  }
}
