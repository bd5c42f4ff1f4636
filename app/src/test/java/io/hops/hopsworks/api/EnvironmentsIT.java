/*
 * Drives the environment code inside the deployment: Dockerfile rendering for seeded library
 * commands, image builds, tag deletes and existence checks that run as Kubernetes jobs, and npm
 * search. A test calls an injected controller on a background executor, finds the job it creates
 * with awaitJob, inspects the job's spec or context secret, and completes it with finishJob.
 * finishJob adds a pod carrying the log and raises the job's status counts, and the test then
 * reads the controller's Future. The test does the registry calls the job would make itself,
 * through registry(). Order matters: the Future must be submitted before awaitJob and finished
 * before get, or the test blocks until a wait gives up.
 */
package io.hops.hopsworks.api;

import io.fabric8.kubernetes.api.model.ContainerStatusBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.PodStatusBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobStatusBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.python.CondaCommandFacade;
import io.hops.hopsworks.common.python.environment.DockerFileController;
import io.hops.hopsworks.common.python.environment.DockerImageController;
import io.hops.hopsworks.common.python.library.NpmLibraryValidator;
import io.hops.hopsworks.common.python.library.NpmSearchController;
import io.hops.hopsworks.common.python.library.NpmSearchResultDTO;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.stubs.kube.KubernetesStandIn;
import jakarta.inject.Inject;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Python environments, images and npm, in the container: Dockerfiles of the seeded library commands
 * 1701 (npm), 1702 (pip), 1703 (conda), image jobs in the Kubernetes stand-in (the test plays the
 * cluster, and plays crane against the image registry stand-in), npm search against its stand-in.
 */
public class EnvironmentsIT extends DeployedTest {

  private static final String REGISTRY = "http://localhost:18730/v2/demo/";

  @Inject
  private DockerFileController dockerFiles;
  @Inject
  private DockerImageController images;
  @Inject
  private NpmSearchController npm;
  @Inject
  private CondaCommandFacade commands;
  @Inject
  private ProjectFacade projects;
  @Inject
  private KubeClientService kubeClientService;

  /**
   * Working folder for rendered Dockerfiles and build context, fresh for each test.
   */
  private File dir;

  @BeforeEach
  public void buildFolder() throws Exception {
    // the apt sources the installation leaves in the application user's home, which builds copy
    File sources = new File(System.getProperty("user.home"), "sources.list");
    // Written only when missing, so an existing sources.list is left as it is.
    if (!sources.exists()) {
      Files.writeString(sources.toPath(), "deb http://deb.debian.org/debian bookworm main\n");
    }
    // A new temporary folder per test keeps one test's Dockerfile from being read by another.
    dir = Files.createTempDirectory("environment").toFile();
  }

  @Test
  public void anNpmInstallRendersItsDockerfileAndBuildsInAJobWithTheContextInASecret() throws Exception {
    // Renders the npm install of seeded command 1701 on top of image python-1.
    DockerFileController.BuildImageDetails details =
      dockerFiles.installLibrary(dir, "dockerFile_python", "localhost:18730/demo:python-1", commands.find(1701));
    String dockerfile = Files.readString(details.dockerFile.toPath());
    assertTrue(dockerfile.startsWith("FROM localhost:18730/demo:python-1\nUSER root\nRUN"), dockerfile);
    // The npm cache mount is checked with sharing=locked and uid=0, matching the USER root the
    // Dockerfile switches to.
    assertTrue(dockerfile.contains(" --mount=type=cache,sharing=locked,id=build-npm-1,"
      + "target=/var/cache/hopsworks/build/npm,uid=0"), dockerfile);
    assertTrue(dockerfile.contains("npm config set --global registry 'http://localhost:18731' && "
      + "npm install -g '--ignore-scripts' '@demo/charts@2.0.0'"), dockerfile);
    assertTrue(dockerfile.endsWith("USER $USER"));
    assertTrue(details.dockerBuildOpts.contains("--no-cache"), "an npm install is not hermetic");

    // buildImage returns the digest only after the job ends, so it runs on its own thread while
    // this one finds and finishes the job.
    Future<String> build = Executors.newSingleThreadExecutor().submit(() -> images.buildImage(projects.find(1),
      "demo:python-2", details.dockerFile.getPath(), dir, details.dockerBuildOpts, null, null, details.buildSecrets));
    Job job = awaitJob("docker-build");
    assertEquals("1", job.getMetadata().getLabels().get("project-id"));
    // The build context travels in a Secret named after the job with a "-context" suffix.
    Secret context = client().secrets().inNamespace("default").withName(job.getMetadata().getName() + "-context").get();
    assertEquals("CMDockerContextBuilder", context.getMetadata().getLabels().get("hopsworks/class"));
    // Secret data is Base64, so context.zip is decoded and scanned for its Dockerfile entry; if
    // the entry is absent, shipped stays null and the comparison fails.
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
      Base64.getDecoder().decode(context.getData().get("context.zip"))))) {
      ZipEntry entry;
      String shipped = null;
      while ((entry = zip.getNextEntry()) != null) {
        if (entry.getName().equals("Dockerfile")) {
          shipped = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
      assertEquals(dockerfile, shipped);
    }

    // The termination message carries hopsworks-image-digest=sha256:feed, and the build's result
    // is that digest.
    finishJob(job, true, "pushed", "hopsworks-image-digest=sha256:feed");
    assertEquals("sha256:feed", build.get());
    // Once the build returns, the context secret is gone.
    assertNull(client().secrets().inNamespace("default").withName(context.getMetadata().getName()).get());
  }

  @Test
  public void aFailedBuildFailsWithTheJobsLogAndLeavesNoContext() throws Exception {
    // Seeded command 1702 is a pip install, so the failed job's log holds a pip error.
    DockerFileController.BuildImageDetails details =
      dockerFiles.installLibrary(dir, "dockerFile_python", "localhost:18730/demo:python-1", commands.find(1702));
    Future<String> build = Executors.newSingleThreadExecutor().submit(() -> images.buildImage(projects.find(1),
      "demo:python-3", details.dockerFile.getPath(), dir, details.dockerBuildOpts, null, null, details.buildSecrets));
    Job job = awaitJob("docker-build");
    finishJob(job, false, "ERROR: No matching distribution found for requests==2.32.3", null);
    // The Future wraps whatever buildImage threw in an ExecutionException.
    ExecutionException failed = assertThrows(ExecutionException.class, build::get);
    Throwable cause = failed;
    // Walks the cause chain until a message names the pip error; if none does, it stops at the
    // deepest cause and the assertion then fails showing the whole failure.
    while (cause.getCause() != null && !cause.getMessage().contains("No matching distribution")) {
      cause = cause.getCause();
    }
    assertTrue(cause.getMessage().contains("No matching distribution"), failed.toString());
    // A failed build removes its context secret too.
    assertNull(client().secrets().inNamespace("default").withName(job.getMetadata().getName() + "-context").get());
  }

  @Test
  public void installRules() throws Exception {
    String pip = Files.readString(dockerFiles.installLibrary(dir, "dockerFile_python", "localhost:18730/demo:python-1",
      commands.find(1702)).dockerFile.toPath());
    // pip installs share a uv cache mount.
    assertTrue(pip.contains(" --mount=type=cache,id=uv-1,target=/var/cache/hopsworks/uv,uid=0"), pip);
    // The rendered step uses uv when the image has it and falls back to the environment's pip
    // otherwise.
    assertTrue(pip.contains("if command -v uv >/dev/null 2>&1; then UV_CACHE_DIR=/var/cache/hopsworks/uv "
      + "UV_LINK_MODE=copy uv pip install --python /srv/hops/anaconda/envs/python/bin/python 'requests==2.32.3'; "
      + "else /srv/hops/anaconda/envs/python/bin/pip install --upgrade 'requests==2.32.3'; fi"), pip);

    // Seeded command 1703 is a conda install, which this Dockerfile path refuses with
    // INSTALL_TYPE_NOT_SUPPORTED.
    PythonException conda = assertThrows(PythonException.class,
      () -> dockerFiles.installLibrary(dir, "dockerFile_conda", "localhost:18730/demo:python-1", commands.find(1703)));
    assertEquals(RESTCodes.PythonErrorCode.INSTALL_TYPE_NOT_SUPPORTED, conda.getErrorCode());

    String uninstall = Files.readString(dockerFiles.uninstallLibrary(dir, "localhost:18730/demo:python-1",
      commands.find(1701)).dockerFile.toPath());
    // With || !, the uninstall step still succeeds when npm ls shows the package is already
    // absent.
    assertTrue(uninstall.contains("npm uninstall -g '@demo/charts' || ! npm ls -g --depth=0 '@demo/charts'"),
      uninstall);
  }

  @Test
  public void aTagDeleteReachesTheRegistry() throws Exception {
    // Pushes an empty manifest under tag to-delete; the registry answers with its digest, which
    // the delete must use.
    String digest = registry("PUT", "manifests/to-delete", "{\"schemaVersion\":2,\"layers\":[]}")
      .headers().firstValue("Docker-Content-Digest").orElseThrow();
    // deleteImageTag waits on its job, so it runs on another thread; returning null makes the
    // lambda a Callable, which may throw checked exceptions.
    Future<?> delete = Executors.newSingleThreadExecutor().submit(() -> {
      images.deleteImageTag("demo:to-delete");
      return null;
    });
    Job job = awaitJob("delete");
    // The third element of the container command holds the shell loop over the tags.
    String script = job.getSpec().getTemplate().getSpec().getContainers().get(0).getCommand().get(2);
    assertTrue(script.startsWith("for i in to-delete; do crane delete "), script);
    assertTrue(script.contains("digest localhost:18730/demo:$i --full-ref"), script);
    // as crane: the tag's digest, then the manifest by digest
    assertEquals(digest, registry("HEAD", "manifests/to-delete", null).headers()
      .firstValue("Docker-Content-Digest").orElseThrow());
    // 202 Accepted is the registry's answer to deleting a manifest by digest.
    assertEquals(202, registry("DELETE", "manifests/" + digest, null).statusCode());
    finishJob(job, true, "", null);
    // get rethrows as ExecutionException any failure of deleteImageTag once the job reports
    // success.
    delete.get();

    // Only the deleted tag is gone; the seeded python-1 tag survives.
    List<Object> tags = new JSONObject(registry("GET", "tags/list", null).body()).getJSONArray("tags").toList();
    assertFalse(tags.contains("to-delete"));
    assertTrue(tags.contains("python-1"));
  }

  @Test
  public void anImageExistsWhenTheRegistryHasItsManifest() throws Exception {
    // python-1 is in the registry, missing is not.
    assertTrue(checkImage("python-1", true));
    assertFalse(checkImage("missing", false));
  }

  /** Checks the image, playing crane manifest: the registry's answer is the job's log. */
  private boolean checkImage(String tag, boolean found) throws Exception {
    Future<Boolean> check = Executors.newSingleThreadExecutor()
      .submit(() -> images.checkImageExists("localhost:18730/demo:" + tag));
    Job job = awaitJob("check-image-exist");
    // The job's command must name the full image reference it checks.
    assertTrue(job.getSpec().getTemplate().getSpec().getContainers().get(0).getCommand()
      .contains("localhost:18730/demo:" + tag));
    HttpResponse<String> answer = registry("GET", "manifests/" + tag, null);
    // The registry gives 200 for a stored manifest and 404 otherwise; the job succeeds only when
    // it was found, with the registry's body as its log.
    assertEquals(found ? 200 : 404, answer.statusCode());
    finishJob(job, found, answer.body(), null);
    return check.get();
  }

  @Test
  public void npmSearchAndVersionsComeFromTheRegistry() throws Exception {
    // The search for "charts" returns exactly one package name.
    assertEquals(List.of("@demo/charts"), npm.search("charts").stream().map(NpmSearchResultDTO::getName)
      .collect(Collectors.toList()));
    assertEquals("2.0.0", npm.search("charts").get(0).getVersion());
    NpmSearchResultDTO charts = npm.versions("@demo/charts");
    // Versions come back as the registry lists them, and the reported version is the release
    // 2.0.0, not the rc.
    assertEquals(List.of("2.0.0", "2.0.0-rc.1", "1.2.0"), charts.getVersions());
    assertEquals("2.0.0", charts.getVersion());
    // An empty query gives an empty list.
    assertTrue(npm.search("").isEmpty());

    ServiceException unknown = assertThrows(ServiceException.class, () -> npm.versions("no-such-package"));
    assertEquals(RESTCodes.ServiceErrorCode.NPM_PACKAGE_NOT_FOUND, unknown.getErrorCode());
    // A name with a space and capitals fails validation with NPM_INSTALL_INVALID.
    PythonException invalid = assertThrows(PythonException.class, () -> NpmLibraryValidator.validateName("Left Pad"));
    assertEquals(RESTCodes.PythonErrorCode.NPM_INSTALL_INVALID, invalid.getErrorCode());
  }

  private KubernetesClient client() {
    return kubeClientService.getClient();
  }

  /** The newest job of that type in the install namespace that has no outcome yet. */
  private Job awaitJob(String type) throws InterruptedException {
    // Up to 300 polls at 100 ms, about 30 seconds; a job from an earlier test that finishJob
    // already gave a count is skipped by the filter.
    for (int i = 0; i < 300; i++) {
      Job job = client().batch().v1().jobs().inNamespace("default").withLabel("job-type", type).list().getItems()
        .stream().filter(j -> j.getStatus() == null || (j.getStatus().getSucceeded() == null
          && j.getStatus().getFailed() == null)).findFirst().orElse(null);
      if (job != null) {
        return job;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no " + type + " job");
  }

  /**
   * Plays the cluster for one run of the job: a pod that ran with the log (and its container's
   * termination message), then the job's succeeded or failed count raised.
   */
  private void finishJob(Job job, boolean succeeded, String log, String message) {
    // Name and uid tie the pod to the job through the controller-uid and job-name labels and a
    // controller owner reference.
    String name = job.getMetadata().getName();
    String uid = job.getMetadata().getUid();
    // generateName makes the server add a unique suffix, so each run of finishJob creates a new
    // pod.
    Pod pod = client().pods().inNamespace("default").resource(new PodBuilder().withNewMetadata()
      .withGenerateName(name + "-").addToLabels("controller-uid", uid).addToLabels("job-name", name)
      .addToLabels("batch.kubernetes.io/job-name", name).addToAnnotations(KubernetesStandIn.LOG_ANNOTATION, log)
      .addNewOwnerReference().withApiVersion("batch/v1").withKind("Job").withName(name).withUid(uid)
      .withController(true).endOwnerReference().endMetadata().build()).create();
    // Status is set only after create, through the pod's updateStatus.
    pod.setStatus(new PodStatusBuilder().withPhase(succeeded ? "Succeeded" : "Failed")
      .addToContainerStatuses(new ContainerStatusBuilder().withName("main").withNewState().withNewTerminated()
        .withExitCode(succeeded ? 0 : 1).withMessage(message).endTerminated().endState().build()).build());
    client().pods().inNamespace("default").resource(pod).updateStatus();
    // The job is read again so its status update starts from the current stored object.
    Job current = client().batch().v1().jobs().inNamespace("default").withName(name).get();
    // A missing status or failed count counts as zero, so the first failure sets failed to 1 and
    // the next to 2.
    int failed = current.getStatus() == null || current.getStatus().getFailed() == null ? 0
      : current.getStatus().getFailed();
    // Success sets only succeeded to 1; failure raises failed by one.
    current.setStatus(succeeded ? new JobStatusBuilder().withSucceeded(1).build()
      : new JobStatusBuilder().withFailed(failed + 1).build());
    client().batch().v1().jobs().inNamespace("default").resource(current).updateStatus();
  }

  /**
   * Sends any HTTP method; a null body sends none, as for GET, HEAD and DELETE.
   */
  private static HttpResponse<String> registry(String method, String path, String body) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(REGISTRY + path))
      .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
      .build(), HttpResponse.BodyHandlers.ofString());
  }
}
