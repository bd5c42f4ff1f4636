/*
 * Tests Jupyter and serving controllers against the Kubernetes API, a search index reached over
 * HTTP, and the database. Before each test, jupyterServer resets the Jupyter tables, registers a
 * Jupyter server row for the seeded member with two Spark sessions (kernels k1 and k-gone), and
 * starts an HTTP server whose sessions endpoint lists only k1; stopJupyter stops it and removes
 * those rows. Tests then start and stop the brewer serving as a Knative service, check Knative
 * create and update, the state manager, the vLLM predictor, logs read from the index, Ray clusters
 * tied to kernels, the JWT secret, Spark sessions and notebook conversion through a Kubernetes
 * job.
 */
package io.hops.hopsworks.api;

import com.sun.net.httpserver.HttpServer;
import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.PodStatusBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobStatusBuilder;
import io.fabric8.kubernetes.client.dsl.base.ResourceDefinitionContext;
import io.hops.hopsworks.common.dao.jupyter.JupyterRaySessionFacade;
import io.hops.hopsworks.common.dao.jupyter.config.JupyterFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.serving.ServingFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.jupyter.JupyterController;
import io.hops.hopsworks.common.jupyter.JupyterJWT;
import io.hops.hopsworks.common.jupyter.JupyterJWTTokenWriter;
import io.hops.hopsworks.common.jupyter.JupyterRayClusterManager;
import io.hops.hopsworks.common.jupyter.JupyterSparkSessionController;
import io.hops.hopsworks.common.jupyter.NotebookConversion;
import io.hops.hopsworks.common.jupyter.SparkSession;
import io.hops.hopsworks.common.serving.ServingController;
import io.hops.hopsworks.common.serving.ServingLogs;
import io.hops.hopsworks.common.serving.ServingStateManager;
import io.hops.hopsworks.common.serving.ServingStatusEnum;
import io.hops.hopsworks.common.serving.util.ServingCommands;
import io.hops.hopsworks.common.system.job.SystemJobStatus;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.kube.apps.KNativeServingController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.jupyter.KubeJupyterUtils;
import io.hops.hopsworks.kube.serving.ServingOpenSearchLogsController;
import io.hops.hopsworks.kube.serving.utils.KubePredictorPythonVLLMOpenAIUtils;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import jakarta.ws.rs.NotSupportedException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jupyter on Kubernetes and servings on Knative, in the container. A test plays alice's Jupyter
 * server (its sessions API on port 18741); the brewer serving (seeded) is a Knative serving built
 * from the cluster serving runtime "brewer-runtime", which the test installs in the Kubernetes
 * stand-in.
 */
public class JupyterServingIT extends DeployedTest {

  /**
   * Namespaced Knative Services, used to read back the service a serving is deployed as.
   */
  private static final ResourceDefinitionContext KNATIVE = new ResourceDefinitionContext.Builder()
    .withGroup("serving.knative.dev").withVersion("v1").withKind("Service").withPlural("services")
    .withNamespaced(true).build();
  /**
   * Cluster-scoped, hence withNamespaced(false); brewer's spec is built from the runtime installed
   * under this kind.
   */
  private static final ResourceDefinitionContext RUNTIMES = new ResourceDefinitionContext.Builder()
    .withGroup("serving.kserve.io").withVersion("v1alpha1").withKind("ClusterServingRuntime")
    .withPlural("clusterservingruntimes").withNamespaced(false).build();
  /**
   * Namespaced Ray clusters, looked up in the demo namespace under jpytr- plus the application
   * name.
   */
  private static final ResourceDefinitionContext RAY_CLUSTERS = new ResourceDefinitionContext.Builder()
    .withGroup("ray.io").withVersion("v1").withKind("RayCluster").withPlural("rayclusters").withNamespaced(true)
    .build();

  @Inject
  private KubeClientService kube;
  @Inject
  private ServingController servingController;
  @Inject
  private KNativeServingController knative;
  @Inject
  private ServingStateManager stateManager;
  @Inject
  private ServingOpenSearchLogsController servingLogs;
  @Inject
  private KubePredictorPythonVLLMOpenAIUtils vllm;
  @Inject
  private JupyterRayClusterManager rayClusters;
  @Inject
  private JupyterRaySessionFacade raySessions;
  @Inject
  private JupyterFacade jupyterFacade;
  @Inject
  private JupyterJWTTokenWriter jwtWriter;
  @Inject
  private JupyterSparkSessionController sparkSessions;
  @Inject
  private KubeJupyterUtils kubeJupyterUtils;
  @Inject
  private ServingFacade servingFacade;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private UserFacade userFacade;
  @Inject
  private Settings settings;
  @Inject
  private JupyterController notebooks;

  /**
   * Set in jupyterServer before every test.
   */
  private Project demo;
  private Users alice;
  private HttpServer jupyter;

  @BeforeEach
  public void jupyterServer() throws Exception {
    demo = projectFacade.findByName("demo");
    alice = userFacade.findByUsername("alice");
    // Session rows are cleared before the server row and inserted after it, since they name row
    // 2801 as their Jupyter server; uid 10001 on project 1 is the member the server belongs to.
    sql("DELETE FROM jupyter_ray_session", "DELETE FROM jupyter_spark_session",
      "DELETE FROM jupyter_project WHERE project_id = 1 AND uid = 10001",
      "INSERT INTO jupyter_project (id, project_id, uid, port, token) VALUES (2801, 1, 10001, 18741, 'jt')",
      "INSERT INTO jupyter_spark_session (jupyter_project_id, kernel_id, application_id, port) VALUES "
        + "(2801, 'k1', 'application_1', 7078), (2801, 'k-gone', 'application_2', 7079)");
    // Listens on the port recorded in the jupyter_project row; a backlog of 0 asks for the system
    // default.
    jupyter = HttpServer.create(new InetSocketAddress("localhost", 18741), 0);
    jupyter.createContext("/", exchange -> {
      // Only kernel k1 has a notebook session, so k-gone's Spark session counts as belonging to a
      // gone kernel.
      byte[] sessions = ("[{\"type\": \"notebook\", \"kernel\": {\"id\": \"k1\"}, \"notebook\": {\"path\": "
        + "\"Jupyter/train.ipynb\"}}]").getBytes(StandardCharsets.UTF_8);
      // The same body is sent for every path, but only a path ending in /api/sessions gets 200;
      // others get 404.
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/api/sessions") ? 200 : 404,
        sessions.length);
      exchange.getResponseBody().write(sessions);
      exchange.close();
    });
    jupyter.start();
  }

  @AfterEach
  public void stopJupyter() throws Exception {
    // Stops at once so the port is free for the next test.
    jupyter.stop(0);
    sql("DELETE FROM jupyter_ray_session", "DELETE FROM jupyter_spark_session",
      "DELETE FROM jupyter_project WHERE id = 2801");
  }

  @Test
  public void theBrewerServingRunsAsAKnativeServiceWithTheRuntimesContainersUntilStopped() throws Exception {
    GenericKubernetesResource runtime = new GenericKubernetesResource();
    runtime.setApiVersion("serving.kserve.io/v1alpha1");
    runtime.setKind("ClusterServingRuntime");
    runtime.setMetadata(new ObjectMetaBuilder().withName("brewer-runtime").build());
    runtime.setAdditionalProperty("spec", Map.of("containers", List.of(Map.of("name", "brewer",
      "image", "registry.local/brewer:1.0", "env", List.of(Map.of("name", "MODE", "value", "chat"))))));
    // createOr(update) lets the runtime already exist from an earlier run.
    kube.getClient().genericKubernetesResources(RUNTIMES).resource(runtime).createOr(r -> r.update());

    // Serving 1 is brewer.
    servingController.startOrStop(demo, alice, 1, ServingCommands.START, false);

    Serving brewer = servingFacade.find(1);
    GenericKubernetesResource service = await(() -> kube.getClient().genericKubernetesResources(KNATIVE)
      .inNamespace("demo").withName("brewer").get());
    assertEquals(brewer.getRevision(), service.getMetadata().getLabels().get("serving.hops.works/revision"));
    assertEquals("1", service.get("spec", "template", "metadata", "annotations", "autoscaling.knative.dev/min-scale"));
    List<Map<String, Object>> containers = service.get("spec", "template", "spec", "containers");
    // The runtime's container comes first, with one more beside it.
    assertEquals(2, containers.size());
    assertEquals("registry.local/brewer:1.0", containers.get(0).get("image"));
    List<Map<String, Object>> env = (List<Map<String, Object>>) containers.get(0).get("env");
    assertTrue(env.contains(Map.of("name", "MODE", "value", "chat")));
    // The runtime's own env is kept, and the deployment name is added to it.
    assertTrue(env.contains(Map.of("name", "DEPLOYMENT_NAME", "value", "brewer")));
    // Right after creation the service is not ready yet, so the status is STARTING.
    assertEquals(ServingStatusEnum.STARTING, knative.getInternalStatus(demo, brewer).getServingStatus());

    servingController.startOrStop(demo, alice, 1, ServingCommands.STOP, false);
    // await gets TRUE once the service is gone and null while it exists, so this waits for the
    // deletion.
    await(() -> kube.getClient().genericKubernetesResources(KNATIVE).inNamespace("demo").withName("brewer").get() == null
      ? Boolean.TRUE : null);
    // Stopping clears the deployed field in the database as well.
    assertNull(servingFacade.find(1).getDeployed());
    assertEquals(ServingStatusEnum.STOPPED, knative.getInternalStatus(demo, servingFacade.find(1)).getServingStatus());
  }

  @Test
  public void onlyTheBrewerHasAKnativeSpecAndOnlyAnExistingServiceIsUpdated() {
    // Serving 3001 has no Knative spec, so creation fails; update fails with INSTANCE_NOT_FOUND
    // because no service exists for it.
    Serving agent = servingFacade.find(3001);
    ServingException create = assertThrows(ServingException.class, () -> knative.createInstance(demo, alice, agent));
    assertEquals(RESTCodes.ServingErrorCode.LIFECYCLE_ERROR_INT, create.getErrorCode());
    ServingException update = assertThrows(ServingException.class, () -> knative.updateInstance(demo, alice, agent));
    assertEquals(RESTCodes.ServingErrorCode.INSTANCE_NOT_FOUND, update.getErrorCode());
  }

  @Test
  public void theStateManagerSkipsServingsWithoutDeployerAndRefusesOtherTools() throws Exception {
    Serving agent = servingFacade.find(3001);
    // Returning without an exception is the skip; the opposite call below throws for the same
    // serving.
    stateManager.ensureServingsAreDeployed(List.of(agent));
    assertThrows(ServingException.class, () -> stateManager.ensureServingsAreNotDeployed(List.of(agent)));
  }

  @Test
  public void aVllmServingIsAKServePredictorOnItsRuntimeOnly() throws Exception {
    JSONObject predictor = vllm.buildInferenceServicePredictor(demo, alice, servingFacade.find(1), "/mnt/models");
    assertEquals("brewer-runtime", predictor.getJSONObject("model").getString("runtime"));
    // The model path is the second argument of the predictor's model.
    assertEquals("/mnt/models", predictor.getJSONObject("model").getJSONArray("args").getString(1));
    // A plain serving id is refused: the bean wraps the NotSupportedException in an EJBException.
    EJBException plain = assertThrows(EJBException.class, () -> vllm.getDeploymentName("1"));
    assertTrue(plain.getCause() instanceof NotSupportedException);
  }

  @Test
  public void servingLogsComeFromTheSearchIndexOfTheServingOldestFirst() throws Exception {
    // Random component and index names keep documents from other runs out of the results.
    String component = "predictor-" + UUID.randomUUID();
    String index = "demo_serving-" + UUID.randomUUID();
    // Five documents: two match brewer and the component, one belongs to serving 3001, one to
    // another component, and one has no message.
    logLine(index, 1, component, "2026-01-01T10:00:00Z", "loading model", null);
    logLine(index, 1, component, "2026-01-01T10:00:05Z", "ready", "stderr");
    logLine(index, 3001, component, "2026-01-01T10:00:01Z", "another serving", null);
    logLine(index, 1, "transformer", "2026-01-01T10:00:02Z", "another component", null);
    logLine(index, 1, component, "2026-01-01T10:00:03Z", null, null);
    Serving brewer = servingFacade.find(1);

    List<ServingLogs> logs = servingLogs.getLogs(demo, brewer, component, 10, null, null, null);
    // Only the two matching lines with a message come back, oldest first, and a line with a stream
    // is prefixed with it in brackets.
    assertEquals(List.of("loading model", "[stderr] ready"), logs.stream().map(ServingLogs::getContent).toList());
    List<ServingLogs> tail = servingLogs.getLogs(demo, brewer, component, 1, null, null, null);
    // A limit of 1 keeps the newest matching line.
    assertEquals(List.of("[stderr] ready"), tail.stream().map(ServingLogs::getContent).toList());
    List<ServingLogs> since = servingLogs.getLogs(demo, brewer, component, null, "2026-01-01T10:00:04Z", null, null);
    // A start time between the two matching lines keeps only the later one.
    assertEquals(List.of("[stderr] ready"), since.stream().map(ServingLogs::getContent).toList());
  }

  @Test
  public void aRayClusterIsCreatedForARunningKernelWithHeadAndWorkers() throws Exception {
    RayJobConfiguration config = new RayJobConfiguration();
    config.setEnvironmentName("python");
    // A time-based application name gives each run a new cluster name.
    String app = "app" + System.currentTimeMillis();
    // k1 is the kernel the sessions endpoint lists.
    rayClusters.createRayCluster(demo, alice, config, "k1", app);

    GenericKubernetesResource cluster = await(() -> kube.getClient().genericKubernetesResources(RAY_CLUSTERS)
      .inNamespace("demo").withName("jpytr-" + app).get());
    assertEquals("ray.io/v1", cluster.getApiVersion());
    assertEquals("k1", cluster.getMetadata().getLabels().get("jupyter-kernel-id"));
    assertEquals("0.0.0.0", cluster.get("spec", "headGroupSpec", "rayStartParams", "dashboard-host"));
    Map<String, Object> workers = ((List<Map<String, Object>>) cluster.get("spec", "workerGroupSpecs")).get(0);
    assertEquals("jpytr-" + app, workers.get("groupName"));
    // A Ray session row is recorded for the member's Jupyter server and the application.
    assertTrue(raySessions.getRaySessionsByProjectAndApplicationId(
      jupyterFacade.findByProjectUser(demo, alice).get(), app).isPresent());
  }

  @Test
  public void noRayClusterForAGoneKernelOrAUserWithoutJupyter() throws Exception {
    RayJobConfiguration config = new RayJobConfiguration();
    config.setEnvironmentName("python");
    // k-gone has a Spark session row but the server does not list it, so it counts as not found.
    ServiceException gone = assertThrows(ServiceException.class,
      () -> rayClusters.createRayCluster(demo, alice, config, "k-gone", "gone1"));
    assertEquals(RESTCodes.ServiceErrorCode.KERNEL_NOT_FOUND, gone.getErrorCode());
    // bob has no Jupyter server row, which fails before any kernel lookup.
    ServiceException noServer = assertThrows(ServiceException.class,
      () -> rayClusters.createRayCluster(demo, userFacade.findByUsername("bob"), config, "k1", "bob1"));
    assertEquals(RESTCodes.ServiceErrorCode.JUPYTER_SERVERS_NOT_FOUND, noServer.getErrorCode());
    // Neither failure leaves a Ray cluster behind.
    assertNull(kube.getClient().genericKubernetesResources(RAY_CLUSTERS).inNamespace("demo").withName("jpytr-gone1")
      .get());
  }

  @Test
  public void theJupyterTokenIsWrittenToTheSecretTheServerMounts() throws Exception {
    // Expiry one hour ahead; the token is set on the field directly.
    JupyterJWT jwt = new JupyterJWT(demo, alice, LocalDateTime.now().plusHours(1));
    jwt.token = "jupyter-token";
    jwtWriter.writeToken(settings, jwt);
    // The secret name is derived from the project and user.
    String secretName = kubeJupyterUtils.getJupyterJWTSecretName(demo, alice);
    assertTrue(kube.getSecret("demo", secretName) != null);
    assertEquals("jupyter-token", jwtWriter.readToken(demo, alice));
    jwtWriter.deleteToken(jwt);
    // Deleting the token removes the whole secret.
    assertNull(kube.getSecret("demo", secretName));
  }

  @Test
  public void sparkSessionsAreThoseOfRunningKernels() {
    List<SparkSession.Session> sessions = sparkSessions.getSparkSessionsForProjectUser(demo, alice);
    // Of the two Spark session rows, only k1's kernel is running, so one session is returned, with
    // its notebook path taken from the server.
    assertEquals(1, sessions.size());
    assertEquals("application_1", sessions.get(0).getAppId());
    assertEquals("Jupyter/train.ipynb", sessions.get(0).getNotebookPath());
    // A user without a Jupyter server gets an empty list.
    assertEquals(List.of(), sparkSessions.getSparkSessionsForProjectUser(demo, userFacade.findByUsername("bob")));
  }

  /**
   * Indexes one document into the given search index; message and stream are optional so tests can
   * leave them out.
   */
  private void logLine(String index, int servingId, String component, String timestamp, String message,
    String stream) throws Exception {
    JSONObject doc = new JSONObject().put("serving_id", servingId).put("serving_component", component)
      .put("@timestamp", timestamp).put("container_name", "kserve-container");
    if (message != null) {
      doc.put("log_message", message);
    }
    if (stream != null) {
      doc.put("stream", stream);
    }
    HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
        URI.create("http://localhost:18200/" + index + "/_doc")).header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(doc.toString())).build(), HttpResponse.BodyHandlers.ofString());
    // 201 means the document was created; the response body is shown if indexing failed.
    assertEquals(201, response.statusCode(), response.body());
  }

  @Test
  public void aNotebookIsConvertedToHtmlBySystemJobWhosePageIsTheAnswer() throws Exception {
    // Runs concurrently and acts as the cluster for the converter job, since
    // convertIPythonNotebook blocks until the job ends.
    CompletableFuture<Job> cluster = CompletableFuture.supplyAsync(() -> {
      try {
        Job job = await(() -> kube.getClient().batch().v1().jobs().inNamespace("demo")
          .withLabel("job-type", "notebook-converter").list().getItems().stream()
          .filter(j -> j.getStatus() == null || j.getStatus().getSucceeded() == null).findFirst().orElse(null));
        String uid = job.getMetadata().getUid();
        // A succeeded pod owned by the job and carrying its log, so the controller can find the
        // job's pod through its controller uid and read that log.
        kube.getClient().pods().inNamespace("demo").resource(new PodBuilder().withNewMetadata()
          .withName(job.getMetadata().getName() + "-pod").addToLabels("controller-uid", uid)
          .addToAnnotations("kubernetes-stand-in/log", "[NbConvertApp] Converting\n<!DOCTYPE html><html>train</html>")
          .addNewOwnerReference().withApiVersion("batch/v1").withKind("Job").withName(job.getMetadata().getName())
          .withUid(uid).withController(true).endOwnerReference().endMetadata()
          .withStatus(new PodStatusBuilder().withPhase("Succeeded").build()).build()).create();
        // The job's own success is written through the status subresource.
        job.setStatus(new JobStatusBuilder().withSucceeded(1).build());
        kube.getClient().batch().v1().jobs().inNamespace("demo").resource(job).updateStatus();
        return job;
      } catch (InterruptedException e) {
        // The supplier may not throw checked exceptions, so the interrupt from await is wrapped.
        throw new IllegalStateException(e);
      }
    });
    // The path holds a space and parentheses; the container args must carry them
    // backslash-escaped.
    SystemJobStatus status = notebooks.convertIPythonNotebook(demo, alice, "/Projects/demo/Jupyter/train (1).ipynb",
      "/Projects/demo/Jupyter/train.html", NotebookConversion.HTML);
    List<String> args = cluster.get().getSpec().getTemplate().getSpec().getContainers().get(0).getArgs();
    assertEquals(0, status.getExitCode());
    // The log holds only the HTML, without the converter's progress line.
    assertEquals("<!DOCTYPE html><html>train</html>", status.getLog());
    assertTrue(args.contains("/Projects/demo/Jupyter/train\\ \\(1\\).ipynb") && args.contains("HTML"), args.toString());
  }

}
