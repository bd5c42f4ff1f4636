/*
 * Holds the Kueue coordinates used to address LocalQueue and ClusterQueue custom resources through
 * the Kubernetes API, plus the label keys for local queues. The queue client service builds its
 * resource contexts from these values, so they must match what the cluster serves.
 */
package io.hops.hopsworks.kube.kube.kueue.localqueue;

public class Constants {
  //Local Queue Specific
  public final static String SCOPE = "Namespaced";
  public final static String GROUP = "kueue.x-k8s.io";
  public final static String VERSION = "v1beta1";
  public final static String PLURAL = "localqueues";
  public final static String KIND = "LocalQueue";
  public final static String API_VERSION = GROUP + "/" + VERSION;

  //Cluster Queue specific
  public final static String CLUSTER_QUEUE_SCOPE = "Cluster";
  public final static String CLUSTER_QUEUE_GROUP = "kueue.x-k8s.io";
  public final static String CLUSTER_QUEUE_VERSION = "v1beta1";
  public final static String CLUSTER_QUEUE_PLURAL = "clusterqueues";
  public final static String CLUSTER_QUEUE_KIND = "ClusterQueue";
  public final static String CLUSTER_QUEUE_API_VERSION = CLUSTER_QUEUE_GROUP + "/" + CLUSTER_QUEUE_VERSION;

  //Local Queue Labels
  public final static String QUEUE_LABEL_PREFIX = "kueue.hops.works.io";
  /**
   * Each label key is the prefix joined by a slash, for example kueue.hops.works.io/project.
   */
  public final static String PROJECT_LABEL = QUEUE_LABEL_PREFIX + "/project";
  public final static String NAME_LABEL = QUEUE_LABEL_PREFIX + "/name";
  public final static String CREATOR_LABEL = QUEUE_LABEL_PREFIX + "/creator";

}
