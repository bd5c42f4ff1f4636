package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.kube.client.KubeClient;
import io.hops.hopsworks.kube.client.utils.KubeSettings;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Live Trino egress addresses, read from the egress-probe container log of each live Trino pod. The address
 * is cached per pod until the pod disappears.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
// Non-transactional: holds no DB state, only reads live pod logs and keeps an in-memory cache.
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TrinoEgressAddresses {

  private static final Logger LOGGER = Logger.getLogger(TrinoEgressAddresses.class.getName());

  /** Matches the egress-probe container's {@code trino-egress-address=<ip>} line. */
  private static final Pattern EGRESS_LINE = Pattern.compile("^trino-egress-address=(\\S+)$", Pattern.MULTILINE);

  /** Sentinel values that aren't real addresses; filtered out of the returned set. */
  private static final Set<String> NON_ADDRESSES = Set.of("unknown", "disabled");

  /** Number of log lines read from the end of the egress-probe container log. */
  private static final int TAIL_LINES = 10;

  /** Upper bound on cached per-pod entries. */
  private static final int MAX_CACHED_PODS = 256;

  @EJB
  private KubeClient kubeClient;

  @EJB
  private KubeSettings kubeSettings;

  /** Address cache keyed by pod uid. */
  private final Map<String, String> addressByPodUid = new ConcurrentHashMap<>();

  /** Current Trino egress addresses across live pods (deduplicated). */
  public List<String> get() {
    // Gather live pods across every Trino deployment, mapping pod uid -> pod name.
    Map<String, String> livePods = new HashMap<>();
    for (KubeSettings.KubeSettingKeys deployment : trinoDeployments()) {
      try {
        livePods.putAll(kubeClient.getPodUidsByDeployment(kubeSettings.get(deployment)));
      } catch (Exception e) {
        // One Trino deployment being unavailable mustn't fail the whole call, since the rest may be fine.
        LOGGER.log(Level.FINE, "Could not list pods of {0}: {1}", new Object[]{deployment, e.getMessage()});
      }
    }
    // Drop cache entries for pods that no longer exist.
    addressByPodUid.keySet().retainAll(livePods.keySet());

    // Deduplicate while keeping insertion order.
    Set<String> addresses = new LinkedHashSet<>();
    // HashMap iteration order is unspecified, so the output order isn't stable between calls even
    // though duplicates are removed.
    for (Map.Entry<String, String> pod : livePods.entrySet()) {
      String cached = addressByPodUid.get(pod.getKey());
      if (cached == null) {
        cached = read(pod.getValue());
        // Cache only real addresses, so a pod without one is re-read next time.
        if (cached != null && addressByPodUid.size() < MAX_CACHED_PODS) {
          addressByPodUid.put(pod.getKey(), cached);
        }
      }
      if (cached != null) {
        addresses.add(cached);
      }
    }
    return new ArrayList<>(addresses);
  }

  /**
   * Extracts the egress address from a pod's egress-probe container log tail, or {@code null} if there is
   * no log, no matching line, or the value is a sentinel.
   */
  private String read(String podName) {
    String container = kubeSettings.get(KubeSettings.KubeSettingKeys.TRINO_EGRESS_PROBE_CONTAINER);
    // Only the last 10 lines are scanned. With MULTILINE, the last matching line in the tail
    // wins.
    return kubeClient.getContainerLog(podName, container, TAIL_LINES)
        .map(TrinoEgressAddresses::lastAddress)
        // Don't return unknown/disabled: they may later be replaced by a real address.
        .filter(a -> !NON_ADDRESSES.contains(a))
        .orElse(null);
  }

  /** Value of the last egress line in the log, or {@code null} if there is none. */
  private static String lastAddress(String log) {
    Matcher m = EGRESS_LINE.matcher(log);
    String last = null;
    while (m.find()) {
      last = m.group(1);
    }
    return last;
  }

  /** All Trino deployments, so every live egress address is listed. */
  private List<KubeSettings.KubeSettingKeys> trinoDeployments() {
    return List.of(
        KubeSettings.KubeSettingKeys.TRINO_COORDINATOR_DEPLOYMENT,
        KubeSettings.KubeSettingKeys.TRINO_WORKER_DEPLOYMENT,
        KubeSettings.KubeSettingKeys.TRINO_TEST_COORDINATOR_DEPLOYMENT);
  }
}
