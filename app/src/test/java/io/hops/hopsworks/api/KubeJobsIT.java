/*
 * Drives Spark and Ray executions through their controllers against the Kubernetes API inside the
 * deployed container, and plays each operator's part by writing status onto the custom resources
 * the controllers create. Most tests follow the same steps: start an execution for a seeded job,
 * wait for its resource to appear under the execution's app id, check the spec, then patch status
 * or stop the execution and wait for the execution row to reach the expected state. The job
 * programs are rewritten to the distributed file system before every test, so a test that deletes
 * one does not affect the others. The last test covers a different path: a monitor removes
 * RayClusters whose Jupyter kernel is no longer listed.
 */
package io.hops.hopsworks.api;

import com.sun.net.httpserver.HttpServer;
import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.client.dsl.base.ResourceDefinitionContext;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.dao.jobs.description.JobFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.jobs.ray.KubeRayJobExecutionController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.jobs.spark.KubeSparkJobExecutionController;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import jakarta.inject.Inject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Spark and Ray jobs on Kubernetes, in the container: the test plays the operators by writing the
 * status of their resources in the Kubernetes stand-in. Seeded: the Spark job "etl" and the Ray job
 * "ray_train" of the demo project.
 */
public class KubeJobsIT extends DeployedTest {

  /**
   * Each context gives genericKubernetesResources the group, version, kind and plural it needs to
   * address a custom resource kind, and marks it namespaced so lookups are scoped with
   * inNamespace("demo").
   */
  private static final ResourceDefinitionContext SPARK_APPS = new ResourceDefinitionContext.Builder()
    .withGroup("sparkoperator.k8s.io").withVersion("v1beta2").withKind("SparkApplication")
    .withPlural("sparkapplications").withNamespaced(true).build();
  private static final ResourceDefinitionContext RAY_JOBS = new ResourceDefinitionContext.Builder()
    .withGroup("ray.io").withVersion("v1").withKind("RayJob").withPlural("rayjobs").withNamespaced(true).build();
  private static final ResourceDefinitionContext RAY_CLUSTERS = new ResourceDefinitionContext.Builder()
    .withGroup("ray.io").withVersion("v1").withKind("RayCluster").withPlural("rayclusters").withNamespaced(true)
    .build();

  /**
   * These fields are injected into the test instance running inside the container, so the
   * controllers and facades are the deployed ones.
   */
  @Inject
  private KubeSparkJobExecutionController spark;
  @Inject
  private KubeRayJobExecutionController ray;
  @Inject
  private JobFacade jobFacade;
  @Inject
  private ExecutionFacade executionFacade;
  @Inject
  private UserFacade userFacade;
  @Inject
  private DistributedFsService dfs;
  @Inject
  private KubeClientService kubeClientService;

  /**
   * Runs before every test and writes both programs again, so the Spark test that removes etl.py
   * does not leave the next test without a program.
   */
  @BeforeEach
  public void programs() throws Exception {
    write(dfs, "/Projects/demo/Resources/etl.py", "print('etl')");
    write(dfs, "/Projects/demo/Resources/train.py", "print('train')");
  }

  @Test
  public void aSparkExecutionRunsToItsEndWithItsLogsInTheFileSystem() throws Exception {
    Execution execution = spark.startJob(jobFacade.find(1901), "--rows 10", userFacade.findByUsername("alice"));
    String appId = execution.getAppId();
    // The SparkApplication is named by the execution's app id; await is given the get result,
    // which is null until the resource exists.
    GenericKubernetesResource app = await(() -> kubeClientService.getClient().genericKubernetesResources(SPARK_APPS).inNamespace("demo")
      .withName(appId).get());
    Map<String, Object> spec = app.get("spec");
    assertEquals("Python", spec.get("type"));
    assertEquals("local:///srv/hops/artifacts/etl.py", spec.get("mainApplicationFile"));
    assertEquals(List.of("--rows 10"), spec.get("arguments"));
    assertEquals("3", spec.get("pythonVersion"));
    assertEquals("1024m", app.get("spec", "driver", "memory"));
    assertEquals("3072m", app.get("spec", "executor", "memory"));
    assertEquals("2", app.get("spec", "executor", "coreRequest"));
    assertEquals("3072m", app.get("spec", "sparkConf", "spark.executor.memory"));
    assertTrue(((List<Map<String, Object>>) app.get("spec", "driver", "env")).contains(
      Map.of("name", "SECRETS_DIR", "value", "/srv/hops/secrets")), "where the job token is mounted");
    // The label stores the execution id as a string, e.g. execution 7 gives "7".
    assertEquals(String.valueOf(execution.getId()), app.getMetadata().getLabels().get("execution"));

    // the driver wrote its log; the operator reports the application completed
    write(dfs, "/Projects/demo/Logs/PySpark/" + appId + "/driver-node1-stdout.log", "rows written: 10");
    // Setting status on the fetched object and calling updateStatus writes only the status
    // subresource, the way the operator would report the application as completed.
    app.setAdditionalProperty("status", Map.of("applicationState", Map.of("state", "COMPLETED"),
      "sparkApplicationId", "spark-" + appId));
    kubeClientService.getClient().genericKubernetesResources(SPARK_APPS).inNamespace("demo").resource(app).updateStatus();

    // FINISHED with final status SUCCEEDED follows from the COMPLETED state, and
    // sparkApplicationId from the status ends up in the execution's internal Spark app id.
    Execution done = awaitExecution(execution.getId(), e -> e.getState() == JobState.FINISHED);
    assertEquals(JobFinalStatus.SUCCEEDED, done.getFinalStatus());
    assertEquals("spark-" + appId, done.getSparkAppIdInternal());
    // The file system handle is closeable, so try-with-resources releases it; the driver log
    // written under Logs/PySpark/<appId> must be readable at the execution's stdout path.
    try (DistributedFileSystemOps su = dfs.getDfsOps()) {
      assertTrue(su.cat(done.getStdoutPath()).contains("rows written: 10"));
    }
    // a finished application is removed once its logs are in
    await(() -> kubeClientService.getClient().genericKubernetesResources(SPARK_APPS).inNamespace("demo").withName(appId).get() == null
      ? Boolean.TRUE : null);
  }

  @Test
  public void stoppingASparkExecutionKillsItsDriverAndRemovesTheApplication() throws Exception {
    Execution execution = spark.startJob(jobFacade.find(1901), null, userFacade.findByUsername("alice"));
    String appId = execution.getAppId();
    GenericKubernetesResource app = await(() -> kubeClientService.getClient().genericKubernetesResources(SPARK_APPS)
      .inNamespace("demo").withName(appId).get());
    // The application is reported RUNNING first, so the stop below acts on a running execution,
    // not a pending one.
    app.setAdditionalProperty("status", Map.of("applicationState", Map.of("state", "RUNNING")));
    kubeClientService.getClient().genericKubernetesResources(SPARK_APPS).inNamespace("demo").resource(app).updateStatus();
    awaitExecution(execution.getId(), e -> e.getState() == JobState.RUNNING);
    // A driver pod is created by hand, with the operator's app-name and spark-role labels and
    // phase Pending; the stop is then expected to delete it by its name, app id plus "-driver".
    kubeClientService.getClient().pods().inNamespace("demo").resource(new PodBuilder().withNewMetadata().withName(appId + "-driver")
      .addToLabels("sparkoperator.k8s.io/app-name", appId).addToLabels("spark-role", "driver").endMetadata()
      .withNewStatus().withPhase("Pending").endStatus().build()).create();

    spark.stopExecution(execution.getId());

    assertEquals(JobFinalStatus.KILLED, executionFacade.findById(execution.getId()).get().getFinalStatus());
    await(() -> kubeClientService.getClient().pods().inNamespace("demo").withName(appId + "-driver").get() == null
      ? Boolean.TRUE : null);
    await(() -> kubeClientService.getClient().genericKubernetesResources(SPARK_APPS).inNamespace("demo").withName(appId).get() == null
      ? Boolean.TRUE : null);
    assertEquals(JobState.KILLED, awaitExecution(execution.getId(), e -> e.getState().isFinalState()).getState());
  }

  @Test
  public void aSparkJobWithoutItsProgramFailsToStart() throws Exception {
    // Removing the program makes the start below fail.
    try (DistributedFileSystemOps su = dfs.getDfsOps()) {
      su.rm("/Projects/demo/Resources/etl.py", false);
    }
    Jobs job = jobFacade.find(1901);
    assertThrows(JobException.class, () -> spark.startJob(job, null, userFacade.findByUsername("alice")));
    // An execution row is still written: FAILED and with no app id, so the failure is recorded
    // before any Kubernetes resource is named.
    Execution failed = executionFacade.findByJob(job).get(0);
    assertEquals(JobState.FAILED, failed.getState());
    assertNull(failed.getAppId());
  }

  @Test
  public void aRayExecutionCreatesItsRayJobWithHeadAndWorkers() throws Exception {
    Execution execution = ray.startJob(jobFacade.find(2001), "--epochs 3", userFacade.findByUsername("alice"));
    GenericKubernetesResource rayJob = await(() -> kubeClientService.getClient().genericKubernetesResources(RAY_JOBS).inNamespace("demo")
      .withName(execution.getAppId()).get());
    // The Ray app id is the submitting username, a dash and the execution id, e.g. execution 42
    // gives "alice-42".
    assertEquals("alice-" + execution.getId(), execution.getAppId());
    assertEquals("ray.io/v1", rayJob.getApiVersion());
    assertTrue(((String) rayJob.get("spec", "entrypoint")).endsWith("train.py --epochs 3"));
    assertNotNull(rayJob.get("spec", "rayClusterSpec", "headGroupSpec"));
    Map<String, Object> workers = ((List<Map<String, Object>>) rayJob.get("spec", "rayClusterSpec",
      "workerGroupSpecs")).get(0);
    // The replica counts come from the job's worker settings; Jackson reads JSON numbers back as
    // Integer, hence the int literals.
    assertEquals(2, workers.get("minReplicas"));
    assertEquals(3, workers.get("maxReplicas"));
  }

  @Test
  public void aRayJobWithMoreMinimumThanMaximumWorkersIsRefused() throws Exception {
    // INSERT IGNORE lets the row survive reruns; the config asks for a minimum of 4 workers but a
    // maximum of 3, which startJob must refuse.
    sql("INSERT IGNORE INTO jobs (id, name, project_id, creator, creation_time, type, json_config, environment_id) "
      + "VALUES (2002, 'ray_bad', 1, 10001, NOW(), 'RAY', '{\"type\":\"rayJobConfiguration\",\"appName\":\"ray_bad\","
      + "\"appPath\":\"/Projects/demo/Resources/train.py\",\"workerMinInstances\":4,\"workerMaxInstances\":3}', 1)");
    Jobs job = jobFacade.find(2002);
    assertThrows(JobException.class, () -> ray.startJob(job, null, userFacade.findByUsername("alice")));
    // As with Spark, the refused start still leaves one execution row, in state FAILED.
    assertEquals(JobState.FAILED, executionFacade.findByJob(job).get(0).getState());
  }

  @Test
  public void theMonitorDeletesTheRayClusterOfAGoneKernelAndKeepsALiveOne() throws Exception {
    // A local HTTP server on the port that the jupyter_project row names, answering every path
    // with a session list holding only kernel k-live, so k-gone counts as gone.
    HttpServer jupyter = HttpServer.create(new InetSocketAddress("localhost", 18504), 0);
    jupyter.createContext("/", exchange -> {
      byte[] sessions = "[{\"id\": \"s1\", \"kernel\": {\"id\": \"k-live\"}}]".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, sessions.length);
      exchange.getResponseBody().write(sessions);
      exchange.close();
    });
    jupyter.start();
    try {
      // Clears earlier Ray sessions and the project row, then seeds two sessions with the current
      // time, one per kernel, each tied to its own head service.
      sql("DELETE FROM jupyter_ray_session", "DELETE FROM jupyter_project WHERE id = 2001",
        "INSERT INTO jupyter_project (id, project_id, uid, port, token) VALUES (2001, 1, 10001, 18504, 't')",
        "INSERT INTO jupyter_ray_session (jupyter_project_id, application_id, kernel_id, creation_time, "
          + "ray_head_node_service) VALUES (2001, 'live', 'k-live', " + System.currentTimeMillis() + ", 'live-head'),"
          + " (2001, 'gone', 'k-gone', " + System.currentTimeMillis() + ", 'gone-head')");
      // One RayCluster per session, labelled with its kernel id and submission id;
      // createOr(update) overwrites a cluster left by an earlier run instead of failing.
      for (String app : List.of("live", "gone")) {
        GenericKubernetesResource cluster = new GenericKubernetesResource();
        cluster.setApiVersion("ray.io/v1");
        cluster.setKind("RayCluster");
        cluster.setMetadata(new io.fabric8.kubernetes.api.model.ObjectMetaBuilder().withName("jupyter-" + app)
          .withNamespace("demo").withLabels(Map.of("hops-app", "jupyter-ray-cluster", "project-id", "1",
            "jupyter-project-id", "2001", "jupyter-kernel-id", "k-" + app, "submission-id", app)).build());
        kubeClientService.getClient().genericKubernetesResources(RAY_CLUSTERS).inNamespace("demo").resource(cluster).createOr(c -> c.update());
      }
      // Polls up to 50 times one second apart, about 50 seconds in all, until the monitor deletes
      // jupyter-gone.
      for (int i = 0; i < 50 && kubeClientService.getClient().genericKubernetesResources(RAY_CLUSTERS).inNamespace("demo")
        .withName("jupyter-gone").get() != null; i++) {
        Thread.sleep(1000);
      }
      // jupyter-live stays, since its kernel id appears in the session list the server returns.
      assertNull(kubeClientService.getClient().genericKubernetesResources(RAY_CLUSTERS).inNamespace("demo").withName("jupyter-gone").get());
      assertNotNull(kubeClientService.getClient().genericKubernetesResources(RAY_CLUSTERS).inNamespace("demo").withName("jupyter-live").get());
    } finally {
      // The server is stopped in finally so the port is freed even when an assertion fails.
      jupyter.stop(0);
    }
  }

  /**
   * Reloads the execution on each poll; filter turns a row that does not yet satisfy the predicate
   * into empty, and orElse(null) hands await a null until it does.
   */
  private Execution awaitExecution(Integer id, java.util.function.Predicate<Execution> done) throws Exception {
    return await(() -> executionFacade.findById(id).filter(done).orElse(null));
  }
}
