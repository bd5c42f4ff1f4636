package io.hops.hopsworks.common.kube;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public class KubeResourceNameUtils {

  private KubeResourceNameUtils() {
  }

  /**
   * Joins the non-empty parts with '-' into a Kubernetes name: lower case, other characters than
   * a-z, 0-9, '-' and '.' become '-'. For example ("My_Conn", null, "t1") gives "my-conn-t1".
   */
  public static String buildName(String... parts) {
    // Lower-casing runs before the replace, or capitals would become '-'. No usable parts gives an
    // empty string.
    return Arrays.stream(parts).filter(Objects::nonNull).filter(p -> !p.isEmpty())
      .collect(Collectors.joining("-")).toLowerCase().replaceAll("[^a-z0-9.-]", "-");
  }
}
