/*
 * Kueue stop policies, each written to JSON as its exact string value through getPolicy.
 */
package io.hops.hopsworks.kube.kube.kueue.localqueue;

import com.fasterxml.jackson.annotation.JsonValue;

public enum StopPolicy {

  NONE("None"),
  HOLD("Hold"),
  HOLDANDDRAIN("HoldAndDrain");

  private String policy;

  StopPolicy(String policy) {
    this.policy = policy;
  }

  @JsonValue
  public String getPolicy() {
    return policy;
  }

  /**
   * Case-insensitive match on the string value. It returns null when nothing matches, including
   * when the input is null.
   */
  public static StopPolicy fromString(String policy) {
    for (StopPolicy sp : StopPolicy.values()) {
      if (sp.policy.equalsIgnoreCase(policy)) {
        return sp;
      }
    }

    return null;
  }

}
