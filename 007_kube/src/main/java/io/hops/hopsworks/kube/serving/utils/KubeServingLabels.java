/*
 * Constant Kubernetes label keys for serving resources, almost all formed as "serving.hops.works/"
 * plus a suffix, for example SERVING_ID_LABEL_NAME is "serving.hops.works/id".
 */
package io.hops.hopsworks.kube.serving.utils;

public class KubeServingLabels {
  public static final String LABEL_PREFIX = "serving.hops.works";

  public static final String SERVING_ID_LABEL_NAME = LABEL_PREFIX + "/id";
  public static final String SERVING_NAME_LABEL_NAME = LABEL_PREFIX + "/name";
  public static final String PROJECT_ID_LABEL_NAME = LABEL_PREFIX + "/project-id";
  public static final String CREATOR_LABEL_NAME = LABEL_PREFIX + "/creator";
  public static final String MODEL_NAME_LABEL_NAME = LABEL_PREFIX + "/model-name";
  public static final String MODEL_VERSION_LABEL_NAME = LABEL_PREFIX + "/model-version";
  public static final String MODEL_FRAMEWORK_LABEL_NAME = LABEL_PREFIX + "/model-framework";
  public static final String ARTIFACT_VERSION_LABEL_NAME = LABEL_PREFIX + "/artifact-version";
  public static final String MODEL_SERVER_LABEL_NAME = LABEL_PREFIX + "/model-server";
  public static final String SERVING_TOOL_LABEL_NAME = LABEL_PREFIX + "/tool";
  public static final String REVISION_LABEL_NAME = LABEL_PREFIX + "/revision";
  /**
   * Unlike the other keys, this one has no "serving.hops.works" prefix.
   */
  public static final String COMPONENT_LABEL_NAME = "component";

  public static final String RESERVED_LABEL_NAME = LABEL_PREFIX + "/reserved";

  public static final String SCOPE_LABEL_NAME = LABEL_PREFIX + "/scope";
  /**
   * Value paired with SCOPE_LABEL_NAME to mark an object's scope as serving.
   */
  public static final String SCOPE_SERVING_LABEL_VALUE = "serving";

  /**
   * This key is the same string as SERVING_NAME_LABEL_NAME, "serving.hops.works/name", so the key
   * alone cannot tell an API key name from a serving name.
   */
  public static final String API_KEY_NAME_LABEL_NAME = LABEL_PREFIX + "/name";
  public static final String API_KEY_USER_LABEL_NAME = LABEL_PREFIX + "/user";
  public static final String API_KEY_MODIFIED_LABEL_NAME = LABEL_PREFIX + "/modified";
}
