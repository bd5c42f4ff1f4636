/*
 * Fixed API coordinates for the Kueue LocalQueue and ClusterQueue custom resources, plus label
 * keys that share one prefix.
 */
package io.hops.hopsworks.kube.kube.kueue.localqueue;

public class Constants {

  /**
   * LocalQueue group, version, plural, scope and kind feed the namespaced CRD context. API_VERSION
   * must stay equal to GROUP + "/" + VERSION.
   */
  public static final String SCOPE = "Namespaced";
  public static final String GROUP = "kueue.x-k8s.io";
  public static final String VERSION = "v1beta2";
  public static final String PLURAL = "localqueues";

  public static final String KIND = "LocalQueue";
  public static final String API_VERSION = "kueue.x-k8s.io/v1beta2";

  /**
   * ClusterQueue coordinates use Cluster scope, so lookups against them take no namespace.
   */
  public static final String CLUSTER_QUEUE_SCOPE = "Cluster";
  public static final String CLUSTER_QUEUE_GROUP = "kueue.x-k8s.io";
  public static final String CLUSTER_QUEUE_VERSION = "v1beta2";
  public static final String CLUSTER_QUEUE_PLURAL = "clusterqueues";
  public static final String CLUSTER_QUEUE_KIND = "ClusterQueue";
  public static final String CLUSTER_QUEUE_API_VERSION = "kueue.x-k8s.io/v1beta2";

  public static final String QUEUE_LABEL_PREFIX = "kueue.hops.works.io";
  public static final String PROJECT_LABEL = QUEUE_LABEL_PREFIX + "/project";
  public static final String NAME_LABEL = QUEUE_LABEL_PREFIX + "/name";
  public static final String CREATOR_LABEL = QUEUE_LABEL_PREFIX + "/creator";

}
