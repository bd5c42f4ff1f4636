/*
 * Holds the coordinates used to address the Knative Service custom resource (group, version, kind,
 * plural, scope) and the shared hopsfs volume name.
 */
package io.hops.hopsworks.kube.apps;

public class Constants {
  public static final String SCOPE = "Namespaced";
  public static final String KIND = "Service";
  public static final String GROUP = "serving.knative.dev";
  public static final String VERSION = "v1";
  public static final String PLURAL = "services";
  public static final String API_VERSION = GROUP + "/" + VERSION;
  public static final String HOPSFS = "hopsfs";
}
