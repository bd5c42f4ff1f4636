/*
 * Builds cluster-wide views of the purge worker state by resolving RDRS node addresses through
 * service discovery, reading each node over HTTPS in parallel and merging answers or per-node
 * error texts into DTOs. getOverview and getTable each give fanOut a per-node reader and a failure
 * constructor; fanOut returns entries in node order. Both then enrich the entries with container
 * restart data from Kubernetes. The Jersey client is built once in init, shared by all reader
 * threads and closed in destroy. Service-discovery failures propagate as ServiceException, while
 * node failures become error entries.
 */
package io.hops.hopsworks.common.featurestore.online.ttl;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Pod;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.kube.client.KubeClient;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.servicediscovery.HopsworksService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.glassfish.jersey.client.ClientConfig;

/**
 * Talks to the HTTP interface of the RonDB ttl-purge worker that runs inside the RonDB
 * REST Server (RDRS) of each node. Hopsworks only reads the worker's state and caches nothing.
 * <p>
 * Every node is read from its own address and the nodes are read in parallel with a deadline:
 * answers from nodes that made it are shown and the ones that did not answer are reported as such.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TtlPurgeController {

  private static final Logger LOGGER = Logger.getLogger(TtlPurgeController.class.getName());
  private static final String API_VERSION = "0.1.0";
  private static final String TTL_PURGE_PATH = "ttl-purge";
  private static final String TABLES_PATH = "tables";
  /**
   * Per-request client timeouts. Their sum, 7 s, is below the 10 s shared fan-out deadline, so a
   * node that cannot be reached usually reports its own error rather than a plain timeout.
   */
  private static final int CONNECT_TIMEOUT_MS = 2000;
  private static final int READ_TIMEOUT_MS = 5000;
  private static final long FAN_OUT_DEADLINE_MS = 10000;
  /**
   * Label selector used to list the RDRS pods. RDRS_CONTAINER names the container inside them
   * whose restart data is copied.
   */
  private static final String RDRS_POD_LABEL = "rondbService";
  private static final String RDRS_POD_LABEL_VALUE = "rdrs";
  private static final String RDRS_CONTAINER = "rdrs";

  /**
   * Built in init and closed in destroy. Every fan-out task uses this one instance concurrently.
   */
  private Client client;

  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private Settings settings;
  @EJB
  private KubeClient kubeClient;
  @EJB
  private KubeSettings kubeSettings;
  @Resource(lookup = "concurrent/hopsExecutorService")
  private ManagedExecutorService executorService;

  @PostConstruct
  public void init() {
    // Jersey feature lookup is turned off. The timeouts bound each request on its own, apart from
    // the fan-out deadline.
    ClientConfig clientConfig = new ClientConfig()
        .property("jersey.config.client.disableMetainfServicesLookup", true)
        .property("jersey.config.client.disableAutoDiscovery", true)
        .property("jersey.config.client.connectTimeout", CONNECT_TIMEOUT_MS)
        .property("jersey.config.client.readTimeout", READ_TIMEOUT_MS);
    // Nodes are dialled by address, so a custom verifier is needed for TLS to accept their
    // certificates.
    this.client = ClientBuilder.newBuilder().withConfig(clientConfig)
        .hostnameVerifier(serviceFqdnVerifier())
        .build();
  }

  @PreDestroy
  public void destroy() {
    if (client != null) {
      client.close();
    }
  }

  public TtlPurgeClusterDTO getOverview() throws ServiceException {
    // Runs on an executor thread per node. Any ServiceException from get becomes an entry carrying
    // its user message, and TtlPurgeNodeDTO::new is the (node, error) form fanOut uses for
    // timeouts and crashes.
    List<TtlPurgeNodeDTO> nodes = fanOut(node -> {
      String url = node + "/" + API_VERSION + "/" + TTL_PURGE_PATH;
      try {
        return new TtlPurgeNodeDTO(node, TtlPurgeJsonParser.overview(get(url, false)));
      } catch (ServiceException e) {
        return new TtlPurgeNodeDTO(node, e.getUsrMsg());
      }
    }, TtlPurgeNodeDTO::new);
    // Done after the fan-out, so one Kubernetes list call serves every node.
    addRestartTimes(nodes);
    return new TtlPurgeClusterDTO(nodes);
  }

  /**
   * Adds to each node how often its RDRS container has restarted and when the current
   * container started, both read from the Kubernetes API. Best-effort: if the pods cannot be
   * read, the fields stay unset.
   */
  private void addRestartTimes(List<? extends TtlPurgeNodeInfo> nodes) {
    // Without the Kubernetes flag, no lookup is made and the restart fields stay unset.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.KUBE_INSTALLED)) {
      return;
    }
    try {
      String namespace = kubeSettings.get(KubeSettings.KubeSettingKeys.NAMESPACE);
      List<Pod> pods = kubeClient.handleClientOp(client ->
          client.pods().inNamespace(namespace).withLabel(RDRS_POD_LABEL, RDRS_POD_LABEL_VALUE).list())
          .getItems();
      // Pods without a status or IP are skipped. Two pods reporting the same IP leave the later
      // one in the map.
      Map<String, Pod> byIp = new HashMap<>();
      for (Pod pod : pods) {
        if (pod.getStatus() != null && pod.getStatus().getPodIP() != null) {
          byIp.put(pod.getStatus().getPodIP(), pod);
        }
      }
      for (TtlPurgeNodeInfo node : nodes) {
        // The node string is the full URL, and only its host is compared to the pod IPs. A node
        // reached through an address that is not a pod IP gets no restart data.
        Pod pod = byIp.get(URI.create(node.getNode()).getHost());
        if (pod == null) {
          continue;
        }
        // The restart count is copied whatever the state. The start time is set only while the
        // rdrs container is running and reports one.
        for (ContainerStatus container : pod.getStatus().getContainerStatuses()) {
          if (!RDRS_CONTAINER.equals(container.getName())) {
            continue;
          }
          node.setRestartCount(container.getRestartCount());
          if (container.getState() != null && container.getState().getRunning() != null) {
            String startedAt = container.getState().getRunning().getStartedAt();
            if (startedAt != null) {
              // Expects an ISO-8601 instant and stores it as epoch milliseconds.
              node.setStartedAtEpochMs(Instant.parse(startedAt).toEpochMilli());
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure here ends enrichment for the remaining nodes. Nodes already handled keep their
      // values, and the result is still returned.
      LOGGER.log(Level.FINE, "Could not read RDRS pod start times", e);
    }
  }

  /**
   * Asks every node for one table. Nodes that do not track the table are expected. The call
   * fails with TTL_PURGE_TABLE_NOT_FOUND when no node tracks the table and with
   * RDRS_UNAVAILABLE when no node answered at all.
   */
  public TtlPurgeTableClusterDTO getTable(String database, String table) throws ServiceException {
    // Atomic because the flag is set from executor threads while this thread waits in fanOut.
    AtomicBoolean anyNodeAnswered = new AtomicBoolean(false);
    List<TtlPurgeTableNodeDTO> nodes = fanOut(node -> {
      String url = node + "/" + API_VERSION + "/" + TTL_PURGE_PATH + "/" + TABLES_PATH
          + "/" + database + "/" + table;
      try {
        TtlPurgeTableDTO counters = TtlPurgeJsonParser.table(get(url, true));
        anyNodeAnswered.set(true);
        return new TtlPurgeTableNodeDTO(node, counters);
      } catch (ServiceException e) {
        // A 404 from get counts as a real answer, unlike timeouts, transport errors or other HTTP
        // statuses.
        if (RESTCodes.ServiceErrorCode.TTL_PURGE_TABLE_NOT_FOUND.equals(e.getErrorCode())) {
          // A clean answer from a node that simply does not track this table.
          anyNodeAnswered.set(true);
        }
        return new TtlPurgeTableNodeDTO(node, e.getUsrMsg());
      }
    }, TtlPurgeTableNodeDTO::new);
    addRestartTimes(nodes);
    // With three nodes, two answering 404 and one timing out, this gives
    // TTL_PURGE_TABLE_NOT_FOUND. If all three time out, it gives RDRS_UNAVAILABLE listing each
    // node's error.
    if (nodes.stream().noneMatch(node -> node.getTable() != null)) {
      if (!anyNodeAnswered.get()) {
        throw new ServiceException(RESTCodes.ServiceErrorCode.RDRS_UNAVAILABLE, Level.WARNING, null,
            "No RDRS node answered for " + database + "." + table + ": " + nodeErrors(nodes));
      }
      throw new ServiceException(RESTCodes.ServiceErrorCode.TTL_PURGE_TABLE_NOT_FOUND, Level.FINE, null,
          "No RDRS node tracks " + database + "." + table);
    }
    return new TtlPurgeTableClusterDTO(database, table, nodes);
  }

  /**
   * Runs read(url) on every node in parallel under one shared deadline. Reads that failed,
   * did not answer in time or were interrupted yield a node entry built with onFailure.
   */
  private <T> List<T> fanOut(Function<String, T> read,
      BiFunction<String, String, T> onFailure) throws ServiceException {
    // An empty or failed discovery throws here, before any task is submitted.
    List<String> urls = nodeUrls();
    List<Future<T>> futures = new ArrayList<>(urls.size());
    for (String url : urls) {
      Callable<T> task = () -> read.apply(url);
      futures.add(executorService.submit(task));
    }
    // The deadline starts after every task is queued and is shared, not granted per node.
    long deadline = System.currentTimeMillis() + FAN_OUT_DEADLINE_MS;
    List<T> results = new ArrayList<>(urls.size());
    for (int i = 0; i < futures.size(); i++) {
      String url = urls.get(i);
      Future<T> future = futures.get(i);
      try {
        // If node one takes 7 s, node two gets at most the remaining 3 s. Once the deadline has
        // passed, the wait is 0 and only finished results are taken.
        results.add(future.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
      } catch (TimeoutException e) {
        // Cancels with interruption so the abandoned request does not keep running unattended.
        future.cancel(true);
        results.add(onFailure.apply(url, "This RDRS node did not answer in time."));
      } catch (ExecutionException e) {
        LOGGER.log(Level.FINE, "Reading RDRS node " + url + " failed", e);
        results.add(onFailure.apply(url, "Could not read this RDRS node."));
      } catch (InterruptedException e) {
        // Restores the interrupt flag that the blocking wait cleared, so the caller can still see
        // it.
        Thread.currentThread().interrupt();
        results.add(onFailure.apply(url, "Reading this RDRS node was interrupted."));
      }
    }
    // Same size and order as the node URLs, with exactly one entry per node.
    return results;
  }

  private JsonObject get(String url, boolean tableRequest) throws ServiceException {
    try (Response response = client.target(url).request().get()) {
      // Only table requests treat 404 as "not tracked". For the overview a 404 falls through to
      // RDRS_UNAVAILABLE.
      if (tableRequest && response.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
        throw new ServiceException(RESTCodes.ServiceErrorCode.TTL_PURGE_TABLE_NOT_FOUND, Level.FINE,
            "The purge worker does not track this table yet.", "RDRS answered 404 for " + url);
      }
      if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
        throw new ServiceException(RESTCodes.ServiceErrorCode.RDRS_UNAVAILABLE, Level.WARNING,
            "RDRS answered " + response.getStatus() + ".",
            "RDRS answered " + response.getStatus() + " for " + url);
      }
      // A body that is not a JSON object throws here and is wrapped below as RDRS_UNAVAILABLE.
      try (JsonReader reader = Json.createReader(new StringReader(response.readEntity(String.class)))) {
        return reader.readObject();
      }
    } catch (ServiceException e) {
      // Rethrown as is, so the status-based errors above are not rewrapped by the generic handler.
      throw e;
    } catch (Exception e) {
      // Covers connect and read timeouts, TLS and transport errors, and JSON parse failures. The
      // cause is kept in the exception.
      LOGGER.log(Level.FINE, "RDRS request to {0} failed: {1}", new Object[]{url, e.getMessage()});
      throw new ServiceException(RESTCodes.ServiceErrorCode.RDRS_UNAVAILABLE, Level.WARNING,
          "Could not reach this RDRS node: " + e.getMessage(), "Request to " + url + " failed", e);
    }
  }

  private String nodeErrors(List<TtlPurgeTableNodeDTO> nodes) {
    StringBuilder errors = new StringBuilder();
    for (TtlPurgeTableNodeDTO node : nodes) {
      if (errors.length() > 0) {
        errors.append("; ");
      }
      errors.append(node.getNode()).append(" ").append(node.getError());
    }
    return errors.toString();
  }

  /**
   * The RDRS nodes are read by address, which does not match their certificate, so the
   * certificate is verified against the RDRS service FQDN instead.
   */
  private HostnameVerifier serviceFqdnVerifier() {
    HostnameVerifier delegate = new DefaultHostnameVerifier();
    // The hostname argument is ignored. The service FQDN is rebuilt through service discovery on
    // each verification and checked against the peer's certificate.
    return (hostname, sslSession) ->
        delegate.verify(serviceDiscoveryController.constructServiceFQDN(HopsworksService.RDRS.getName()), sslSession);
  }

  private List<String> nodeUrls() throws ServiceException {
    try {
      List<Service> services = serviceDiscoveryController
          .getAddressesOfServiceWithDNS(HopsworksService.RDRS.getName());
      // Treated as unavailability, so fanOut never runs with zero nodes.
      if (services.isEmpty()) {
        throw new ServiceException(RESTCodes.ServiceErrorCode.RDRS_UNAVAILABLE, Level.WARNING,
            null, "Service discovery returned no RonDB REST Server node");
      }
      List<String> urls = new ArrayList<>();
      for (Service service : services) {
        // Addresses and ports are used exactly as service discovery returns them.
        urls.add("https://" + service.getAddress() + ":" + service.getPort());
      }
      return urls;
    } catch (ServiceDiscoveryException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.RDRS_UNAVAILABLE, Level.WARNING,
          null, "Could not resolve the RonDB REST Server through service discovery", e);
    }
  }
}
