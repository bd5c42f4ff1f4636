// Stand-in for the Kubernetes API server the application manages its workloads through: fabric8's
// mock API server in CRUD mode, over plain HTTP on localhost. It stores what it is sent and answers
// gets, label-selected lists, watches (so informers work), JSON and merge patches, status
// subresources and the custom resources of the operators the application drives. Nothing runs the
// pods: a test writes the statuses it needs itself. It has no strategic-merge or server-side-apply
// patch, no set-based label selectors, no cascade on namespace delete and empty metrics. Pod logs
// are answered from the pod's annotations (see LOG_ANNOTATION). A Job is created with an empty
// status, as the API server creates it.
package io.hops.stubs.kube;

import com.fasterxml.jackson.databind.node.ObjectNode;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.fabric8.kubernetes.client.server.mock.KubernetesMixedDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;
import io.fabric8.mockwebserver.ServerRequest;
import io.fabric8.mockwebserver.ServerResponse;
import io.fabric8.mockwebserver.dsl.HttpMethod;
import io.fabric8.mockwebserver.http.Buffer;
import io.fabric8.mockwebserver.http.Headers;
import io.fabric8.mockwebserver.http.MockResponse;
import io.fabric8.mockwebserver.http.RecordedRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Kubernetes API stand-in. {@code new KubernetesStandIn(port).start()} serves
 * {@code http://localhost:<port>} until {@link #stop()}.
 *
 * <p>Pod logs: {@code GET /api/v1/namespaces/{ns}/pods/{name}/log} answers the pod's annotation
 * {@value #LOG_ANNOTATION}{@code .<container>} for the container asked for, else
 * {@value #LOG_ANNOTATION}; with {@code previous=true}, {@value #PREVIOUS_LOG_ANNOTATION} in the same
 * way. {@code tailLines} and {@code limitBytes} are applied; an unknown pod is a 404, a pod without
 * the annotation has an empty log.
 */
public class KubernetesStandIn {

  /** The port the application's KUBE_API_SERVER_URL setting points at by default. */
  public static final int PORT = 18190;

  /** Pod annotation holding a container's log; suffix ".&lt;container&gt;" for a named container. */
  public static final String LOG_ANNOTATION = "kubernetes-stand-in/log";
  /** Pod annotation holding the log of a container's previous run (logs with previous=true). */
  public static final String PREVIOUS_LOG_ANNOTATION = "kubernetes-stand-in/previous-log";

  /** The mock server logs every request at INFO; kept here so the level set on it stays. */
  private static final Logger REQUEST_LOG = Logger.getLogger(MockWebServer.class.getName());

  static {
    REQUEST_LOG.setLevel(Level.WARNING);
  }

  private final int port;
  private final KubernetesMockServer server;

  public KubernetesStandIn(int port) {
    this.port = port;
    Map<ServerRequest, Queue<ServerResponse>> responses = new HashMap<>();
    this.server = new KubernetesMockServer(new Context(Serialization.jsonMapper()), new MockWebServer(), responses,
      new LogDispatcher(responses, customResources()), false);
  }

  public KubernetesStandIn start() throws UnknownHostException {
    server.init(InetAddress.getByName("127.0.0.1"), port);
    return this;
  }

  public void stop() {
    server.destroy();
  }

  public int getPort() {
    return port;
  }

  /** The API server URL a client takes, e.g. http://localhost:18190. */
  public String getUrl() {
    return "http://localhost:" + port;
  }

  /** A client of the stand-in on the port. */
  public static KubernetesClient client(int port) {
    return new KubernetesClientBuilder().withConfig(new ConfigBuilder(Config.empty())
      .withMasterUrl("http://localhost:" + port).build()).build();
  }

  public KubernetesClient client() {
    return client(port);
  }

  /**
   * The custom resources the application reads and writes, with their scope; those whose operator
   * writes a status have the status subresource, so their status is written with
   * {@code updateStatus()}/{@code editStatus()} as on a cluster.
   */
  public static List<CustomResourceDefinitionContext> customResources() {
    return new ArrayList<>(Arrays.asList(
      // Kueue
      crd("kueue.x-k8s.io", "v1beta1", "ClusterQueue", "clusterqueues", false, true),
      crd("kueue.x-k8s.io", "v1beta1", "LocalQueue", "localqueues", true, true),
      crd("kueue.x-k8s.io", "v1beta1", "ResourceFlavor", "resourceflavors", false, false),
      crd("kueue.x-k8s.io", "v1beta1", "Workload", "workloads", true, true),
      crd("kueue.x-k8s.io", "v1alpha1", "Cohort", "cohorts", false, true),
      crd("kueue.x-k8s.io", "v1alpha1", "Topology", "topologies", false, false),
      // Spark operator
      crd("sparkoperator.k8s.io", "v1beta2", "SparkApplication", "sparkapplications", true, true),
      // Ray operator
      crd("ray.io", "v1", "RayJob", "rayjobs", true, true),
      crd("ray.io", "v1", "RayCluster", "rayclusters", true, true),
      // Knative serving and KServe
      crd("serving.knative.dev", "v1", "Service", "services", true, true),
      crd("serving.kserve.io", "v1alpha1", "ClusterServingRuntime", "clusterservingruntimes", false, false),
      // Velero
      crd("velero.io", "v1", "Backup", "backups", true, false),
      crd("velero.io", "v1", "Schedule", "schedules", true, false),
      crd("velero.io", "v1", "BackupStorageLocation", "backupstoragelocations", true, false)));
  }

  private static CustomResourceDefinitionContext crd(String group, String version, String kind, String plural,
    boolean namespaced, boolean statusSubresource) {
    return new CustomResourceDefinitionContext.Builder()
      .withGroup(group)
      .withVersion(version)
      .withKind(kind)
      .withPlural(plural)
      .withScope(namespaced ? "Namespaced" : "Cluster")
      .withStatusSubresource(statusSubresource)
      .build();
  }

  /** The CRUD dispatcher, answering pod logs from the stored pods. */
  static class LogDispatcher extends KubernetesMixedDispatcher {

    private static final Pattern POD_LOG = Pattern.compile("^(/api/v1/namespaces/[^/]+/pods/[^/?]+)/log(?:\\?(.*))?$");
    private static final Pattern JOBS = Pattern.compile("^/apis/batch/v1/namespaces/[^/]+/jobs(?:\\?.*)?$");

    LogDispatcher(Map<ServerRequest, Queue<ServerResponse>> responses, List<CustomResourceDefinitionContext> crds) {
      super(responses, crds);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
      if (request.method() == HttpMethod.POST && JOBS.matcher(request.getPath()).matches()) {
        return super.dispatch(withEmptyStatus(request));
      }
      Matcher log = POD_LOG.matcher(request.getPath());
      if (request.method() != HttpMethod.GET || !log.matches()) {
        return super.dispatch(request);
      }
      MockResponse podResponse = super.dispatch(new RecordedRequest(request.getHttpVersion(), HttpMethod.GET,
        log.group(1), Headers.builder().build(), new Buffer()));
      if (podResponse.code() != 200) {
        return podResponse;
      }
      Pod pod = Serialization.unmarshal(podResponse.getBody().readUtf8(), Pod.class);
      Map<String, String> query = query(log.group(2));
      String annotation = "true".equals(query.get("previous")) ? PREVIOUS_LOG_ANNOTATION : LOG_ANNOTATION;
      Map<String, String> annotations = pod.getMetadata().getAnnotations() == null
        ? Map.of() : pod.getMetadata().getAnnotations();
      // A container the pod lacks, or no container on a pod with several, falls back to the
      // default annotation here; the real API server answers 400 for both.
      String text = query.get("container") == null ? null : annotations.get(annotation + "." + query.get("container"));
      if (text == null) {
        text = annotations.getOrDefault(annotation, "");
      }
      // follow, sinceSeconds and timestamps are ignored: the stored text is answered at once,
      // where the real API server keeps streaming on follow=true.
      text = tail(text, query.get("tailLines"));
      byte[] body = text.getBytes(StandardCharsets.UTF_8);
      if (query.get("limitBytes") != null) {
        body = Arrays.copyOf(body, Math.min(body.length, Integer.parseInt(query.get("limitBytes"))));
      }
      return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain").setBody(body);
    }

    /** The created Job with an empty status, unless it brings one. */
    private static RecordedRequest withEmptyStatus(RecordedRequest request) {
      ObjectNode job;
      try {
        job = (ObjectNode) Serialization.jsonMapper().readTree(request.getBody().readUtf8());
      } catch (IOException | ClassCastException e) {
        throw new IllegalArgumentException("Not a Job: " + request.getPath(), e);
      }
      if (!job.has("status")) {
        job.putObject("status");
      }
      return new RecordedRequest(request.getHttpVersion(), request.method(), request.getPath(), request.getHeaders(),
        new Buffer().writeUtf8(job.toString()));
    }

    private static String tail(String text, String tailLines) {
      if (tailLines == null || text.isEmpty()) {
        return text;
      }
      int lines = Integer.parseInt(tailLines);
      boolean endsWithNewline = text.endsWith("\n");
      List<String> all = Arrays.asList((endsWithNewline ? text.substring(0, text.length() - 1) : text).split("\n", -1));
      List<String> kept = all.subList(Math.max(0, all.size() - lines), all.size());
      return kept.isEmpty() ? "" : String.join("\n", kept) + (endsWithNewline ? "\n" : "");
    }

    private static Map<String, String> query(String query) {
      Map<String, String> parameters = new HashMap<>();
      if (query == null) {
        return parameters;
      }
      for (String parameter : query.split("&")) {
        int equals = parameter.indexOf('=');
        if (equals > 0) {
          parameters.put(URLDecoder.decode(parameter.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(parameter.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
      return parameters;
    }
  }
}
