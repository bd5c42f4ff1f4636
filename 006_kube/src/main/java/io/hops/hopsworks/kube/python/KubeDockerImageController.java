/*
 * Runs the Docker work for Python environments as Kubernetes jobs. It builds images for each
 * region, reads environment metadata, lists, exports and checks packages, copies, lists and
 * deletes registry tags with crane, and runs conda searches. Each operation asks KubeDockerUtils
 * for a job, then launches it or waits on it, and turns Kubernetes client failures and
 * KubeException into ServiceException. A build calls buildImageTo once per target registry, waits
 * on every launched job, removes each job's config map and secret, and may copy the primary image
 * to the secondary registry. Timeouts, the service account, the crane image and the extra crane
 * arguments are read from Settings on each call.
 */
package io.hops.hopsworks.kube.python;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.common.python.environment.DockerImageController;
import io.hops.hopsworks.common.python.environment.EnvironmentCommands;
import io.hops.hopsworks.common.python.environment.EnvironmentMetadata;
import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.common.util.ProcessResult;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.kube.common.ServiceAccountController;
import io.hops.hopsworks.multiregion.MultiRegionController;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.EJBException;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * NEVER makes the container reject any call made while a transaction is active, so these methods,
 * which block on running jobs, always run outside one.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeDockerImageController implements DockerImageController {
  private static final Logger LOG = Logger.getLogger(KubeDockerImageController.class.getName());
  
  @EJB
  private Settings settings;
  @EJB
  private ProjectUtils projectUtils;
  @EJB
  private KubeDockerUtils kubeDockerUtils;
  @EJB
  private KubeUtils kubeUtils;
  @EJB
  private MultiRegionController multiRegionController;
  @EJB
  public ServiceAccountController serviceAccountController;
  
  /**
   * Sets four of the six collaborators; multiRegionController and serviceAccountController stay
   * null. buildImage and deleteImageTag check multiRegionController for null, so they treat
   * multi-region as disabled.
   */
  @VisibleForTesting
  protected KubeDockerImageController(Settings settings, KubeDockerUtils kubeDockerUtils,
                                      ProjectUtils projectUtils, KubeUtils kubeUtils) {
    this.kubeDockerUtils = kubeDockerUtils;
    this.projectUtils = projectUtils;
    this.settings = settings;
    this.kubeUtils = kubeUtils;
  }

  /**
   * The EJB container uses this no-argument constructor and then injects the annotated fields.
   */
  public KubeDockerImageController(){}

  /**
   * Creates and launches the build for one target registry and returns {launched job, config map,
   * secret} in that order; buildImage reads the result by these indices. A failed launch removes
   * its config map and secret before rethrowing. Kubernetes client errors become ServiceException
   * with the git token redacted from the message. IO errors become a ServiceException whose
   * message says the image could not be built.
   */
  private HasMetadata[] buildImageTo(Project project, Integer routingKey, String dockerImageName, String dockerFilePath,
                                     File cwd, String pushTo, List<String> dockerBuildOpts,
                                     String gitApiKeyName, String gitApiToken,
                                     Map<String, String> buildSecrets) throws ServiceException {
    HasMetadata configMap = null;
    try {
      HasMetadata[] buildJobAndResources
        = kubeDockerUtils.createDockerImageBuildJob(dockerImageName, dockerFilePath, cwd, pushTo,
        project, dockerBuildOpts, buildSecrets, routingKey);
      // createDockerImageBuildJob's array is positional: index 0 is the job, 1 the config map, 2
      // the secret.
      Job buildJob = (Job) buildJobAndResources[0];
      configMap = buildJobAndResources[1];
      Secret buildSecret = (Secret) buildJobAndResources[2];
      LOG.log(Level.INFO, "Created job 1: {0} to {1}", new Object[]{dockerImageName, pushTo});
      try {
        return new HasMetadata[]{kubeDockerUtils.launchJob(buildJob, project), configMap, buildSecret};
      } catch (RuntimeException ex) {
        // Without this, a job that was never created would leave its config map and secret in the
        // cluster, because buildImage only cleans up what buildImageTo returned.
        kubeDockerUtils.cleanupBuildResources(configMap, buildSecret, project);
        configMap = null;
        throw ex;
      }
    } catch (KubernetesClientException ex) {
      // KubernetesClientException is a RuntimeException, so a launch failure already cleaned up
      // and rethrown above also lands here. The message passes through redactGitToken with the key
      // name and token before it reaches the error.
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
        DockerImageController.redactGitToken(ex.getMessage(), gitApiKeyName, gitApiToken));
    } catch (IOException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR,
        Level.WARNING, "Could not build docker image", "IO error " + e.getMessage(), e);
    }
  }

  @Override
  public String buildImage(Project project, String dockerImageName, String dockerFilePath, File cwd)
      throws ServiceDiscoveryException, ServiceException, IOException {
    // Delegates to the full overload with no build options, no git credentials and no build
    // secrets.
    return buildImage(project, dockerImageName, dockerFilePath, cwd, Collections.emptyList(), null, null,
      Collections.emptyMap());
  }

  @Override
  public String buildImage(Project project, String dockerImageName, String dockerFilePath, File cwd,
      List<String> dockerBuildOpts) throws ServiceException, ServiceDiscoveryException, IOException {
    // Delegates with the given build options but no git credentials and no build secrets.
    return buildImage(project, dockerImageName, dockerFilePath, cwd, dockerBuildOpts, null, null,
      Collections.emptyMap());
  }

  @Override
  public String buildImage(Project project, String dockerImageName, String dockerFilePath, File cwd,
      List<String> dockerBuildOpts, String gitApiKeyName, String gitApiToken)
      throws ServiceDiscoveryException, ServiceException, IOException {
    // Delegates with git credentials but no build secrets.
    return buildImage(project, dockerImageName, dockerFilePath, cwd, dockerBuildOpts, gitApiKeyName, gitApiToken,
      Collections.emptyMap());
  }

  /**
   * Build the docker image to each region's registry, and return the content digest reported by
   * the build in the primary region, or null if it reported none.
   */
  @Override
  public String buildImage(Project project, String dockerImageName, String dockerFilePath, File cwd,
                           List<String> dockerBuildOpts, String gitApiKeyName, String gitApiToken,
                           Map<String, String> buildSecrets)
    throws ServiceDiscoveryException, ServiceException, IOException {
    // The three lists stay in step: entry i of jobs, cfMaps and secrets belongs to the same
    // regional build, with the primary region at index 0.
    ArrayList<Job> jobs = new ArrayList<>();
    ArrayList<HasMetadata> cfMaps = new ArrayList<>();
    ArrayList<Secret> secrets = new ArrayList<>();
    // The id is read first because the project reference is set to null on the next lines, so
    // later calls here receive a null project and only the routing key carries the project.
    Integer routingKey = project == null ? null : project.getId();
    // Start time for the total build duration logged after every job has finished.
    long startedAt = System.currentTimeMillis();
    // This job is run on project service account, hence we need to ensure
    // That the service account is created for the project namespace
    project = null;
    if (project != null) {
      serviceAccountController.ensureServiceAccountPresent(project,
        settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT));
    }

    // The primary build comes first. If it throws, nothing else has been launched and the
    // exception propagates as is.
    HasMetadata[] job1 = buildImageTo(project, routingKey, dockerImageName, dockerFilePath, cwd,
        projectUtils.getRegistryURL(), dockerBuildOpts, gitApiKeyName, gitApiToken, buildSecrets);
    jobs.add((Job) job1[0]);
    cfMaps.add(job1[1]);
    secrets.add((Secret) job1[2]);

    // With multi-region enabled and copying turned off, build on the secondary region registry too.
    boolean copyToSecondary = multiRegionController != null
      && multiRegionController.isEnabled()
      && settings.getBoolean(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_MULTI_REGION_COPY);
    // Multi-region with copying turned off builds in both registries. With copying on there is one
    // build followed by a crane copy, and with multi-region off there is one build and no copy.
    if (multiRegionController != null && multiRegionController.isEnabled() && !copyToSecondary) {
      try {
        HasMetadata[] job2 = buildImageTo(project, routingKey, dockerImageName, dockerFilePath, cwd,
            projectUtils.getRegistryURL(multiRegionController.getSecondaryRegionName()), dockerBuildOpts,
            gitApiKeyName, gitApiToken, buildSecrets);
        jobs.add((Job) job2[0]);
        cfMaps.add(job2[1]);
        secrets.add((Secret) job2[2]);
      } catch (RuntimeException | ServiceException ex) {
        // If the secondary build cannot be started, the primary job already running is abandoned
        // and every config map and secret pair is removed. The original error is then rethrown, so
        // no half-built region is left running.
        for (Job launched : jobs) {
          kubeDockerUtils.abandonBuildJob(launched, project);
        }
        for (int i = 0; i < cfMaps.size(); i++) {
          kubeDockerUtils.cleanupBuildResources(cfMaps.get(i), secrets.get(i), project);
        }
        throw ex;
      }
    }

    // Wait for every region's job before copying. A failure in one region must never strand the other.
    ServiceException[] exceptions = new ServiceException[jobs.size()];
    // Indexed like jobs; a slot stays null when that job reported no digest.
    String[] digestByJob = new String[jobs.size()];
    for (int jobi = 0; jobi < jobs.size(); jobi++) {
      Job job = jobs.get(jobi);
      HasMetadata cfg = cfMaps.get(jobi);
      Secret buildSecret = secrets.get(jobi);
      // A new reference for each job, filled by waitFor when the build reports a digest, so one
      // job's digest can never be attributed to another.
      AtomicReference<String> digestRef = new AtomicReference<>();
      try {
        // Blocks for up to the BuildKit timeout in minutes and applies the configured backoff
        // limit.
        kubeDockerUtils.waitFor(job, settings.getInt(Settings.HopsworksSettingKeys.
                DOCKER_OPERATIONS_TIMEOUT_MINUTES_BUILDKIT), TimeUnit.MINUTES, null, project,
            settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BACKOFF_LIMIT), digestRef);
      } catch (KubernetesClientException | EJBException ex) {
        // The failure is recorded instead of thrown so the remaining jobs are still waited on and
        // cleaned up.
        exceptions[jobi] = new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
                ex.getMessage());
      } finally {
        // Runs whether or not the wait failed. A digest reported before a failure is still kept,
        // and this job's config map and secret are always removed.
        String digest = digestRef.get();
        if (digest != null) {
          digestByJob[jobi] = digest;
          LOG.log(Level.INFO, "Built {0} with digest {1}", new Object[]{dockerImageName, digest});
        } else {
          // Warns only when the wait succeeded; a failed job already has its own error.
          if (exceptions[jobi] == null) {
            // The image exists and is usable; what is missing is only the record of what was built.
            LOG.log(Level.WARNING,
              "Build of {0} reported no image digest, so environment_history will record none for it. The image is still published and usable; what is lost is the record of exactly what was published.",
                    dockerImageName);
          }
        }
        kubeDockerUtils.cleanupBuildResources(cfg, buildSecret, project);
      }
    }
    // The failure with the lowest index is thrown, so a primary failure is reported before a
    // secondary one and later errors are dropped.
    for (ServiceException ex : exceptions) {
      if (ex != null) {
        throw ex;
      }
    }
    LOG.log(Level.INFO, "Built {0} in {1} ms ({2} region job(s))",
      new Object[]{dockerImageName, System.currentTimeMillis() - startedAt, jobs.size()});

    if (copyToSecondary) {
      long copyStartedAt = System.currentTimeMillis();
      // With copying on only the primary job was launched, so slot 0 is its digest.
      String primaryDigest = digestByJob.length == 0 ? null : digestByJob[0];
      // Example: with registry "r1" and image "proj/env:1", repository is "r1/proj/env". The
      // source becomes "r1/proj/env@<digest>" when a digest is known, or "r1/proj/env:1"
      // otherwise. The target is "<secondary registry>/proj/env:1".
      String repository = projectUtils.getRegistryURL() + "/" + repositoryOf(dockerImageName);
      String from = primaryDigest != null
        ? repository + "@" + primaryDigest
        : projectUtils.getRegistryURL() + "/" + dockerImageName;
      String to = projectUtils.getRegistryURL(multiRegionController.getSecondaryRegionName())
        + "/" + dockerImageName;
      if (primaryDigest == null) {
        // Still correct - the copy reads the tag - but then the two regions cannot be shown to
        // agree.
        LOG.log(Level.WARNING,
          "Copying {0} by tag: the build reported no digest, so the two regions cannot be shown to hold the same content",
          dockerImageName);
      }
      try {
        // tag runs crane copy as a job and waits for it, so the copy has finished when this
        // returns. Kubernetes errors are already converted to ServiceException inside tag, and
        // only IOException is wrapped here.
        tag(null, from, to);
        LOG.log(Level.INFO, "Copied {0} to the secondary region in {1} ms",
          new Object[]{dockerImageName, System.currentTimeMillis() - copyStartedAt});
      } catch (IOException ex) {
        throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR,
          Level.WARNING, "Could not copy " + dockerImageName + " to the secondary region", ex.getMessage(), ex);
      }
    }

    // Compares the digests the regions reported. ["a","a"] logs nothing and ["a","b"] logs a
    // mismatch. ["a",null] logs that only 1 of 2 reported. With a single job, as in copy mode,
    // neither warning can fire.
    List<String> reported = Arrays.stream(digestByJob).filter(Objects::nonNull)
      .collect(Collectors.toList());
    if (reported.size() > 1 && !reported.stream().allMatch(reported.get(0)::equals)) {
      // The regions now hold different content under the same image name and tag.
      LOG.log(Level.WARNING,
        "Regional builds of {0} produced different images: {1}. The build is not reproducible, so the regions now hold different content.",
        new Object[]{dockerImageName, reported});
    } else {
      if (digestByJob.length > 1 && reported.size() < digestByJob.length) {
        LOG.log(Level.WARNING,
          "Only {0} of {1} regional builds of {2} reported a digest, so the regions cannot be shown to hold the same content.",
          new Object[]{reported.size(), digestByJob.length, dockerImageName});
      }
    }
    // Nothing may fail on a missing digest: the image is published, and that is what matters. The
    // digest only sharpens the record.
    return digestByJob.length == 0 ? null : digestByJob[0];
  }
  
  /**
   * Returns true; this controller passes buildSecrets on to createDockerImageBuildJob.
   */
  @Override
  public boolean supportsBuildSecrets() {
    return true;
  }

  @Override
  public Optional<String> buildProgress(Project project, String environmentName) {
    // Delegates to KubeDockerUtils.buildProgress for this project and environment name.
    return kubeDockerUtils.buildProgress(project, environmentName);
  }

  /**
   * Returns null when build metadata is disabled or anything fails. Otherwise it runs a bash job
   * inside the described image itself, which prints the metadata files, and parses the output
   * against expectedCommandId.
   */
  @Override
  public EnvironmentMetadata readEnvironmentMetadata(Project project, String dockerImage,
                                                     Integer expectedCommandId) {
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILD_METADATA)) {
      return null;
    }
    try {
      // The job runs the image whose metadata is read, under the default service account with a
      // null project argument; only the project id is passed along.
      final Job job = kubeDockerUtils.createCommandJob(dockerImage, "read-env-metadata",
        new String[]{"/bin/bash", "-c", readMetadataCommand()},
        settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT),
        null, KubeDockerUtils.environmentNameOf(dockerImage),
        "Recording the environment",
        project == null ? null : project.getId());
      LOG.log(Level.INFO, "Reading environment metadata from: {0}", dockerImage);
      String output = kubeDockerUtils.launchAndWait(job,
        settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_LISTING_MINUTES),
        TimeUnit.MINUTES, null);
      // EnvironmentMetadata.parse is given the expected command id along with the marker-delimited
      // output.
      return EnvironmentMetadata.parse(output, expectedCommandId);
    } catch (Exception ex) {
      // The metadata is optional; failing to read it must not fail the caller.
      LOG.log(Level.FINE, "No usable environment metadata in " + dockerImage, ex);
      return null;
    }
  }

  /**
   * Builds one bash script. set -e makes a missing metadata directory end the script at cd. Each
   * file is preceded by a marker line, and "|| true" turns a missing file into an empty section
   * instead of an abort. The trailing echo ends each section on a newline. Example fragment: "echo
   * '===HOPSWORKS_ENV_METADATA:manifest.json==='; cat manifest.json 2>/dev/null || true; echo; ".
   */
  private String readMetadataCommand() {
    final StringBuilder cmd = new StringBuilder("set -e; cd ").append("/srv/hops/env-metadata").append("; ");
    for (String file : new String[]{"manifest.json", "conda-list.txt",
      "env-export.yml", "pip-check.txt",
      "pip-check.status", "npm-list.json"}) {
      cmd.append("echo '").append("===HOPSWORKS_ENV_METADATA:").append(file)
         .append("==='; cat ").append(file).append(" 2>/dev/null || true; echo; ");
    }
    // The closing END marker is printed only if the script got past cd.
    cmd.append("echo '").append("===HOPSWORKS_ENV_METADATA:").append("END===").append("'");
    return cmd.toString();
  }

  @Override
  public int reconcileOrphanedContexts() {
    // Delegates to KubeDockerUtils.reconcileOrphanedContexts and returns the count it reports.
    return kubeDockerUtils.reconcileOrphanedContexts();
  }

  /**
   * Path of the configured conda environment inside an image; the listing, export and check
   * commands all receive it.
   */
  private String condaEnvDir() {
    return "/srv/hops/anaconda/envs/" + settings.getString(Settings.HopsworksSettingKeys.CONDA_ENV_NAME);
  }
  
  /**
   * Reuses a pending or running list-libraries job for the same image and waits on it instead of
   * launching a duplicate; otherwise it creates and runs a new sh job. Either way a null output is
   * treated as a failure and reported as ServiceException.
   */
  @Override
  public String listLibraries(Project project, String dockerImage) throws ServiceException {
    String name = "list-libraries";
    String result;
    try {
      // Read before the reference is cleared, then passed as the last argument of
      // createCommandJob.
      Integer environmentProjectId = project == null ? null : project.getId();
      project = null;

      Optional<Job> jobOptional =
        kubeDockerUtils.getPendingOrRunningDockerImageJob(name, dockerImage, project);
      if (jobOptional.isPresent()) {
        LOG.log(Level.INFO, "List libraries job for: {0} exists. Not recreating it.", dockerImage);
        // The existing job is waited on with the same listing timeout a new job would get.
        result = kubeDockerUtils.waitFor(jobOptional.get(),
            settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_LISTING_MINUTES),
            TimeUnit.MINUTES, null, project);
      } else {
      final Job job = kubeDockerUtils.createCommandJob(dockerImage, name,
          new String[]{"/bin/sh", "-c", EnvironmentCommands.listPackages(
            settings.getString(Settings.HopsworksSettingKeys.CONDA_ENV_NAME), condaEnvDir())},
            settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT),
          project, KubeDockerUtils.environmentNameOf(dockerImage), "Reading the installed packages",
            environmentProjectId);
      LOG.log(Level.INFO, "Created listing libraries job for: {0}", dockerImage);
        result = kubeDockerUtils.launchAndWait(job,
            settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_LISTING_MINUTES),
            TimeUnit.MINUTES, project);
      }
    } catch (KubernetesClientException | KubeException ex) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO, ex.getMessage());
    }
    // A null from either wait path means no output was collected.
    if (result == null) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
          "Failed to list libraries in the docker image");
    }
    return result;
  }

  /**
   * Runs the export command in the image with the export timeout and returns its output. A null
   * output or a Kubernetes error becomes ServiceException.
   */
  public String exportImage(Project project, String dockerImage) throws ServiceException {
    try {
      Integer environmentProjectId = project == null ? null : project.getId();
      project = null;

      final Job exportJob = kubeDockerUtils.createCommandJob(dockerImage, "export-libraries",
        new String[]{"/bin/sh", "-c", EnvironmentCommands.exportEnvironment(
          settings.getString(Settings.HopsworksSettingKeys.CONDA_ENV_NAME), condaEnvDir())},
          settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT),
        project, KubeDockerUtils.environmentNameOf(dockerImage), "Exporting the environment",
          environmentProjectId);

      LOG.log(Level.INFO, "Created export job: {0}", exportJob.getFullResourceName());
      final String result = kubeDockerUtils.launchAndWait(exportJob,
          settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_EXPORT_MINUTES),
          TimeUnit.MINUTES, project);
      if(result == null) {
        throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
            "Failed to export libraries in the docker image");
      }
      return result;
    } catch (KubernetesClientException | KubeException ex) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO, ex.getMessage());
    }
  }
  
  /**
   * Returns "" when the check job finishes. If the job fails and its error text looks like a
   * dependency conflict, that text is returned as the result instead of an error. Other wrapped
   * client errors become ServiceException, and everything else is rethrown.
   */
  @Override
  public String checkImage(Project project, String dockerImage)
      throws PythonException, ServiceException {
    try {
      Integer environmentProjectId = project == null ? null : project.getId();
      project = null;

      final Job job = kubeDockerUtils
          .createCommandJob(dockerImage, "check-image", new String[]{"/bin/sh", "-c",
              EnvironmentCommands.checkEnvironment(condaEnvDir())},
        settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), project,
          KubeDockerUtils.environmentNameOf(dockerImage), "Checking for conflicts", environmentProjectId);
      
      LOG.log(Level.INFO, "Created check job: {0}", job.getFullResourceName());
      final String result = kubeDockerUtils.launchAndWait(job,
          settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_CHECK_MINUTES),
          TimeUnit.MINUTES, project);
      if (result == null) {
        throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
            "Failed to check libraries in the docker image");
      }
      // An empty string means the check reported no conflict; the job output itself is not
      // returned.
      return "";
    } catch (KubeException ex) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
          "Failed to check libraries in the docker image", ex.getMessage(), ex);
    } catch (Exception ex) {
      // Job failures from launchAndWait arrive as an EJBException wrapping a
      // KubernetesClientException, whose message is treated as the job's logs.
      if (ex instanceof EJBException && ((EJBException) ex).getCausedByException()
          instanceof KubernetesClientException) {
        String logs = ((EJBException) ex).getCausedByException().getMessage();
        if (logs != null && isDependencyConflict(logs)) {
          return logs;
        }
        throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO, ex.getMessage());
      }
      // The ServiceException thrown above for a null result is caught by this clause and rethrown
      // unchanged; Java's precise rethrow lets only declared or unchecked exceptions reach here.
      throw ex;
    }
  }

  /**
   * Puts "--insecure" first when the registry is insecure, then the configured extra arguments
   * split on single spaces. Example: insecure with "--platform linux/amd64" gives ["--insecure",
   * "--platform", "linux/amd64"].
   */
  private List<String> getCraneExtraArguments() {
    ArrayList<String> args = new ArrayList<>();
    if (kubeUtils.isInsecureRegistry()) {
      args.add("--insecure");
    }
    if (!Strings.isNullOrEmpty(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_EXTRA_ARGS))) {
      Collections.addAll(args,
          settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_EXTRA_ARGS).split(" "));
    }
    return args;
  }

  /**
   * Inserts at index 2, so the list must begin with "crane <subcommand>"; every caller builds it
   * that way. Example: crane copy a b becomes crane copy --insecure a b.
   */
  private void setCraneExtraArguments(List<String> command) {
    List<String> args = getCraneExtraArguments();
    if (!args.isEmpty()) {
      // Add crane extra args right after the subcommand
      // e.g., crane copy --insecure ...
      command.addAll(2, args);
    }
  }

  /**
   * Copies baseImage to targetImage with crane in a job that uses the crane image and registry
   * config, and waits for it to finish. It returns an already completed future holding exit code
   * 0, success, the job output and an empty error stream. Failures are thrown as ServiceException,
   * not put into the future.
   */
  @Override
  public Future<ProcessResult> tag(Project project, String baseImage, String targetImage)
      throws ServiceException, IOException {
    try {
      // Read before the reference is cleared; only the id reaches
      // createCommandJobWithRegistryConfig.
      Integer environmentProjectId = project == null ? null : project.getId();
      // This job is run on project service account, hence we need to ensure
      // That the service account is created for the project namespace
      project = null;
      if (project != null) {
        serviceAccountController.ensureServiceAccountPresent(project,
          settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT));
      }
      ArrayList<String> command = new ArrayList<>(Arrays.asList(
          "crane", "copy", baseImage, targetImage
      ));
      setCraneExtraArguments(command);
      final Job job = kubeDockerUtils.createCommandJobWithRegistryConfig(
        settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_IMAGE), "tag",
          command.toArray(new String[0]),
        settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), project,
        KubeDockerUtils.environmentNameOf(targetImage), "Copying the base image", environmentProjectId);

      LOG.log(Level.INFO, "Created tag job: {0}", job.getFullResourceName());
      final String result = kubeDockerUtils.launchAndWait(job,
          settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_TAG_MINUTES),
          TimeUnit.MINUTES, project);
      
      // The job has already finished, so the future is completed at once.
      return CompletableFuture.completedFuture(
          new ProcessResult(0, true, result, ""));
    } catch (KubernetesClientException | KubeException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.WARNING,
          "Could not tag docker images", "Error executing OSProcessExecutor-dockerImage.sh", e);
    }
  }
  
  /**
   * On a managed cloud registry, only tags of the shared base image whose names start with the
   * environment prefix plus "__" are deleted. Otherwise every tag of the environment's repository
   * is deleted. Both paths list tags with one job and delete them with another.
   */
  @Override
  public List<String> deleteEnvironmentImageTagsOnRegistry(String latestProjectEnvironmentDockerImage)
      throws ServiceDiscoveryException, ServiceException {
    // if the docker image being used is a managed docker registry, use specific jobs to delete the images
    if (settings.isManagedDockerRegistryOnManagedCloud()) {
      String baseImageUrl = projectUtils.getRegistryURL() + "/" +
        settings.getString(Settings.HopsworksSettingKeys.BASE_IMAGE_NAME);
      // The "__" separator keeps the match exact: prefix "p" gives "p__", which matches "p__1" but
      // not "p_1" or "pp__1".
      String environmentNameTagPrefix = projectUtils
        .getManagedRegistryEnvironmentTagPrefix(latestProjectEnvironmentDockerImage) + "__";
      List<String> listOfTags = listImageTags(baseImageUrl);
      // Filter list of tags to only include those that start with
      // environmentNameTagPrefix string

      List<String> tagsToBeDeleted = listOfTags.stream()
        .filter(s -> s.startsWith(environmentNameTagPrefix))
        .collect(Collectors.toList());

      deleteImageTags(baseImageUrl, tagsToBeDeleted);
    } else {
      // If private docker registry, delete every tag of the project's repository.
      String projectImageUrl = projectUtils.getRegistryURL() + "/" +
        repositoryOf(latestProjectEnvironmentDockerImage);
      List<String> listOfTags = listImageTags(projectImageUrl);
      deleteImageTags(projectImageUrl, listOfTags);
    }
    // Always returns an empty list; the deleted tags are not reported.
    return Collections.EMPTY_LIST;
  }

  /**
   * The repository part of an image reference, the tag part stripped off.
   *
   * @param imageReference an image reference, tagged or not
   * @return the same reference, without the part after its last ':'
   */
  private static String repositoryOf(String imageReference) {
    // Example: "reg:5000/proj/env:1.0" gives "reg:5000/proj/env"; the last ':' is used so a port
    // colon is kept.
    int tagSeparator = imageReference.lastIndexOf(':');
    return tagSeparator < 0 ? imageReference : imageReference.substring(0, tagSeparator);
  }

  /**
   * Example: "proj/env:1.0" gives "1.0". With no ':', lastIndexOf returns -1 and the whole string
   * is returned.
   */
  private static String tagOf(String imageReference) {
    return imageReference.substring(imageReference.lastIndexOf(':') + 1);
  }

  @Override
  public void deleteImageTag(String dockerImage) throws ServiceException, ServiceDiscoveryException {
    // Delete the tag in the primary region, then in the secondary region if multi-region is enabled.
    String repository = repositoryOf(dockerImage);
    String tag = tagOf(dockerImage);
    // A primary failure propagates, and then the secondary region is not attempted.
    deleteImageTags(projectUtils.getRegistryURL() + "/" + repository, Collections.singletonList(tag));
    if (multiRegionController != null && multiRegionController.isEnabled()) {
      try {
        deleteImageTags(projectUtils.getRegistryURL(multiRegionController.getSecondaryRegionName())
          + "/" + repository, Collections.singletonList(tag));
      } catch (Exception ex) {
        // The primary tag is already gone; a leftover tag in the secondary region is only logged.
        LOG.log(Level.WARNING, "Could not withdraw " + dockerImage
          + " from the secondary region. It is now published there with nothing referencing it.", ex);
      }
    }
  }
  
  /**
   * Drops tags for which dockerImageIsPreinstalled is true, then deletes the rest in one bash loop
   * job. On GCP each tag reference is deleted directly. Elsewhere the tag is first resolved with
   * crane digest --full-ref and the digest is deleted. Example, non-GCP with "--insecure": "for i
   * in a b; do crane delete --insecure $(crane --insecure digest r/p:$i --full-ref) ; done".
   */
  void deleteImageTags(String imageUrl, List<String> imageTags) throws ServiceException {
    try {
      List<String> safeToDeleteTags = imageTags.stream()
        .filter(s -> !projectUtils.dockerImageIsPreinstalled(s))
        .collect(Collectors.toList());
      
      List<String> craneExtraArguments = getCraneExtraArguments();
      String extraArgs = "";
      if (!craneExtraArguments.isEmpty()) {
        // The trailing space keeps the arguments apart from what follows; with no extra arguments
        // nothing is inserted.
        extraArgs = String.join(" ", craneExtraArguments) + " ";
      }
      String deleteCommand;
      if (settings.getCloudType() == PlatformConstants.CLOUD_TYPES.GCP) {
        deleteCommand = "crane delete " + extraArgs + imageUrl + ":$i";
      } else {
        deleteCommand = "crane delete " + extraArgs + "$(crane " + extraArgs + "digest " +
          imageUrl + ":$i --full-ref)";
      }
      LOG.log(Level.INFO, "Delete tags {0} for image {1}",
        new String[] { safeToDeleteTags.toString(), imageUrl });
      // With an empty tag list the loop becomes "for i in ; do ...", which bash runs zero times;
      // the job is still launched.
      final Job job = kubeDockerUtils.createCommandJobWithRegistryConfig(
        settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_IMAGE), "delete",
          new String[] {
        "/bin/bash", "-c", "for i in " + String.join(" ", safeToDeleteTags)
          + "; do " + deleteCommand + " ; done" },
        settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), null);

      LOG.log(Level.INFO, "Created delete job: {0}", job.getFullResourceName());
      kubeDockerUtils.launchAndWait(job,
        settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_DELETE_MINUTES),
        TimeUnit.MINUTES, null);
    } catch (KubernetesClientException | KubeException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.WARNING,
        "Could not delete docker image", "Error executing docker delete image job", e);
    }
  }
  
  /**
   * Runs crane ls and returns the output trimmed and split on newlines, one tag per line;
   * "t1\nt2\n" gives [t1, t2]. The list comes from Arrays.asList and has a fixed size.
   */
  private List<String> listImageTags(String dockerImageUrl) throws ServiceException {
    try {
      ArrayList<String> command = new ArrayList<>(Arrays.asList("crane", "ls", dockerImageUrl));
      setCraneExtraArguments(command);
      final Job job = kubeDockerUtils.createCommandJobWithRegistryConfig(
        settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_IMAGE), "list-tags",
          command.toArray(new String[0]),
        settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), null);
    
      LOG.log(Level.INFO, "Created list job: {0}", job.getFullResourceName());
      String result = kubeDockerUtils.launchAndWait(job,
          settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_LISTING_MINUTES),
          TimeUnit.MINUTES, null);
    
      return Arrays.asList(result.trim().split("\n"));
    } catch (KubernetesClientException | KubeException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.WARNING,
        "Could not tag docker images", "Error executing docker list tags job", e);
    }
  }
  
  /**
   * Runs conda search in the Python base image, with .condarc mounted from the
   * docker-images-config config map. A "PackagesNotFoundError" in the job's error becomes
   * ANACONDA_LIST_LIB_NOT_FOUND. The output is reduced to "name,version" entries.
   */
  @Override
  public String[] condaSearch(Project project, String library, String url)
      throws ServiceException {
    String name = "conda-search-libraries";
    String result;
    try {
      project = null;

      String imageName = projectUtils.getFullDockerImageName(settings.constructBaseImageFormat(
          settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_PYTHON)));

      List<String> commands = getCommand(library, url);
      final Job job = kubeDockerUtils.createCommandJob(imageName, name, commands.toArray(new String[0]),
        settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), project);

      // Add the configmap with conda configuration
      job.getSpec().getTemplate().getSpec().getVolumes()
          .add(new VolumeBuilder().withName("dockerimageconfig")
              .withConfigMap(new ConfigMapVolumeSourceBuilder()
                  .withName("docker-images-config").build())
              .build());

      // The mount goes on the first container, which is the one createCommandJob sets up to run
      // the command.
      job.getSpec().getTemplate().getSpec()
          .getContainers().get(0).getVolumeMounts()
          .add(new VolumeMountBuilder()
              .withName("dockerimageconfig")
              .withMountPath("/etc/conda/.condarc")
              .withSubPath(".condarc")
              .build());
      LOG.log(Level.INFO, "Created conda search libraries job for: {0}", library);
      result = kubeDockerUtils.launchAndWait(job,
          settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_LISTING_MINUTES),
          TimeUnit.MINUTES, project);
    } catch (ServiceDiscoveryException ex) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.ANACONDA_LIST_LIB_ERROR, Level.SEVERE,
          "Could not construct Docker registry URL", ex.getMessage(), ex);
    } catch (KubeException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.SEVERE,
          "Could not create conda search job", e.getMessage(), e);
    } catch (Exception ex) {
      if (ex instanceof EJBException && ((EJBException) ex).getCausedByException()
          instanceof KubernetesClientException) {
        KubernetesClientException kex = (KubernetesClientException) ((EJBException) ex).getCausedByException();
        if (kex.getMessage().contains("PackagesNotFoundError")) {
          throw new ServiceException(RESTCodes.ServiceErrorCode.ANACONDA_LIST_LIB_NOT_FOUND,
              Level.FINE, kex.getMessage());
        }
        throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
            ex.getMessage());
      }
      throw ex;
    }
      
    return extractResult(result);
  }
  
  /**
   * Returns true only when the crane manifest job succeeds and its output lacks MANIFEST_UNKNOWN.
   * Any exception yields false, logged at FINE for MANIFEST_UNKNOWN and at SEVERE otherwise.
   */
  public boolean checkImageExists(String dockerImage) {
    ArrayList<String> command = new ArrayList<>(Arrays.asList(
        "crane", "manifest", dockerImage
    ));
    setCraneExtraArguments(command);
    String result = "";
    try {
      final Job job = kubeDockerUtils.createCommandJobWithRegistryConfig(
        settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_IMAGE), "check-image-exist",
          command.toArray(new String[0]),
          settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), null);
      
      LOG.log(Level.INFO, "Checking for image: {0}", dockerImage);
      result = kubeDockerUtils.launchAndWait(job,
          settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_LISTING_MINUTES),
          TimeUnit.MINUTES, null, 0);
      LOG.log(Level.INFO, "Image {0} exists", dockerImage);
      return !result.contains("MANIFEST_UNKNOWN");
    } catch (Exception ex) {
      if (ex.getMessage() != null) {
        if (ex.getMessage().contains("MANIFEST_UNKNOWN")) {
          LOG.log(Level.FINE, "Image does not exist: {0}", ex.getMessage());
        } else {
          LOG.log(Level.SEVERE, "Image does not exist: {0}", ex.getMessage());
        }
      }
      return false;
    }
  }

  /**
   * Checks whether the logs of the check job report a dependency conflict.
   */
  private boolean isDependencyConflict(String logs) {
    // Plain substring checks; "incompatibilit" matches both "incompatibility" and
    // "incompatibilities".
    return logs.contains("which is not installed") || logs.contains("has requirement") ||
        logs.contains("incompatibilit");
  }

  /**
   * Example: library "numpy" and url "conda-forge" give conda search -c conda-forge numpy; with
   * both null or empty it is just conda search.
   */
  private List<String> getCommand(String library, String url) {
    List<String> commands = new ArrayList<>();
    commands.add("conda");
    commands.add("search");

    //if url provided add it as a parameter else search in default repos
    if (url != null && !url.isEmpty()) {
      commands.add("-c");
      commands.add(url);
    }

    if (library != null && !library.isEmpty()) {
      commands.add(library);
    }

    return commands;
  }

  /*
  Extracts "name,version" entries from the lines of the conda search output that have more than two columns
   */
  private String[] extractResult(String content) {
    StringBuilder stringBuilder = new StringBuilder();
    if (content == null || content.isEmpty()) {
      return new String[]{};
    }
    String[] lines = content.split("\n");
    for (String line : lines) {
      // split line by whitespace

      String[] parts = line.split("\\s+");
      if (parts.length > 2) {
        stringBuilder.append(parts[0]).append(",").append(parts[1]).append("\n");
      }
    }
    
    return stringBuilder.toString().split("\n");
  }
}
