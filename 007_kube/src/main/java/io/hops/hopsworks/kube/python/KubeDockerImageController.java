/*
 * Runs container image work for Python environments as Kubernetes jobs: building images, listing,
 * exporting and checking the conda and pip libraries in an image, copying image tags, listing and
 * deleting registry tags, searching conda channels and probing whether an image exists. Each
 * operation has KubeDockerUtils create a job, then launches it and blocks until it ends or its
 * configured timeout in minutes runs out, and the job's output text becomes the result. Registry
 * operations run the configured crane image with registry configuration, and their command lines
 * get the shared crane extra arguments. Kubernetes client and job failures are rewrapped as
 * ServiceException, and a few known messages become results or more specific error codes.
 */
package io.hops.hopsworks.kube.python;

import com.google.common.annotations.VisibleForTesting;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.common.python.environment.DockerImageController;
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
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.opensearch.common.Strings;

/**
 * TransactionAttributeType.NEVER means every call runs outside a container transaction, and the
 * container rejects a call made from inside one.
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
  private MultiRegionController multiRegionController;
  /**
   * Used only when a project is passed on, to make sure the project's default service account
   * exists before jobs are created.
   */
  @EJB
  public ServiceAccountController serviceAccountController;
  
  /**
   * Injects collaborators directly for tests. multiRegionController stays null, so buildImage
   * builds only for the primary registry because of its null check there.
   */
  @VisibleForTesting
  protected KubeDockerImageController(Settings settings, KubeDockerUtils kubeDockerUtils,
    ProjectUtils projectUtils) {
    this.kubeDockerUtils = kubeDockerUtils;
    this.projectUtils = projectUtils;
    this.settings = settings;
  }

  public KubeDockerImageController(){}
  
  /**
   * Creates and launches one build job for a single registry target without waiting for it.
   * createDockerImageBuildJob returns the job at index 0 and its ConfigMap at index 1. The
   * returned array keeps that order with the launched job in slot 0, so the caller can wait on the
   * job and later delete the ConfigMap. dockerBuildOpts is not passed to the job; the git values
   * are used only to rewrite a client error message.
   */
  private HasMetadata[] buildImageTo(Project project, String dockerImageName, String dockerFilePath,
    File cwd, String pushTo, List<String> dockerBuildOpts, String gitApiKeyName,
    String gitApiToken) throws ServiceException {
    ConfigMap configMap = null;
    try {
      HasMetadata[] buildJobAndResources = kubeDockerUtils.createDockerImageBuildJob(dockerImageName, dockerFilePath,
          cwd, pushTo, project);
      Job buildJob = (Job) buildJobAndResources[0];
      configMap = (ConfigMap) buildJobAndResources[1];
      LOG.log(Level.INFO, "Created job 1: {0} to {1}", new Object[]{dockerImageName, pushTo});
        return new HasMetadata[]{kubeDockerUtils.launchJob(buildJob, project), configMap};
    } catch (KubernetesClientException ex) {
      String logs = ex.getMessage();
      // Both git values must be non-null for the rewrite. For example, with key name "repo" every
      // occurrence of the token becomes "repo_token".
      if (gitApiKeyName != null && gitApiToken != null) {
        // hide the git token from the error message
        logs = String.valueOf(logs).replace(gitApiToken, gitApiKeyName + "_token");
        logs += "||\n";
        logs += " out: " + logs.replace(gitApiToken, gitApiKeyName + "_token");
        logs += "||\n";
      }
      // Client failures map to KUBE_CLIENT_ERROR at INFO. IO failures during job creation map to
      // the same code at WARNING and keep the cause.
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO, logs);
    } catch (IOException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.WARNING,
        "Could not build docker image",
        "IO error " + e.getMessage(), e);
    }
  }
  
  @Override
  public void buildImage(Project project, String dockerImageName,
      String dockerFilePath, File cwd)
          throws ServiceDiscoveryException, ServiceException, IOException {
    buildImage(project, dockerImageName, dockerFilePath, cwd, Collections.<String>emptyList(), null, null);
  }

  @Override
  public void buildImage(Project project, String dockerImageName, String dockerFilePath, File cwd,
    List<String> dockerBuildOpts) throws ServiceException, ServiceDiscoveryException, IOException {
    buildImage(project, dockerImageName, dockerFilePath, cwd, dockerBuildOpts, null, null);
  }

  /**
   * Builds into the primary registry and, when multi-region is enabled, also into the secondary
   * region's registry. Both jobs are launched before either is awaited, so the builds run side by
   * side. Each is then awaited in order with the buildkit timeout. Client failures are recorded
   * per job, and one is thrown only after every job has been awaited and its ConfigMap deleted.
   */
  @Override
  public void buildImage(Project project, String dockerImageName, String dockerFilePath, File cwd,
    List<String> dockerBuildOpts, String gitApiKeyName, String gitApiToken)
    throws ServiceDiscoveryException, ServiceException, IOException {
    // jobs and cfMaps are parallel lists: index i of one belongs with index i of the other.
    ArrayList<Job> jobs = new ArrayList<>();
    ArrayList<ConfigMap> cfMaps =  new ArrayList<>();
    project = null;
      
    if(project != null){
      serviceAccountController.ensureServiceAccountPresent(project,
        settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT));
    }
    HasMetadata[] job1 = buildImageTo(project, dockerImageName, dockerFilePath, cwd,
        projectUtils.getRegistryURL(),
      dockerBuildOpts, gitApiKeyName, gitApiToken);
    jobs.add((Job)job1[0]);
    cfMaps.add((ConfigMap)job1[1]);
    // The null check covers instances built by the test constructor, which never sets this field.
    if(multiRegionController != null && multiRegionController.isEnabled()){
      HasMetadata[] job2 = buildImageTo(project, dockerImageName, dockerFilePath, cwd,
          projectUtils.getRegistryURL(multiRegionController.getSecondaryRegionName()),
        dockerBuildOpts, gitApiKeyName, gitApiToken);
      jobs.add((Job)job2[0]);
      cfMaps.add((ConfigMap)job2[1]);
    }
    // One slot per job, with the same index as jobs. A slot left null means waiting raised no
    // KubernetesClientException. Any other exception from waitFor propagates at once, after the
    // finally block for that job only.
    ServiceException[] exceptions = new ServiceException[jobs.size()];
    for(int jobi = 0; jobi < jobs.size(); jobi++){
      Job job = jobs.get(jobi);
      ConfigMap cfg = cfMaps.get(jobi);
      try{
        kubeDockerUtils.waitFor(
            job, settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_MINUTES_BUILDKIT), TimeUnit.MINUTES, null, project);
      } catch (KubernetesClientException ex) {
        exceptions[jobi] = new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
          ex.getMessage());
      } finally {
        // The ConfigMap is deleted whether waiting succeeded or failed, so a failed build still
        // cleans up its own config.
        if (cfg != null) {
          kubeDockerUtils.deleteConfigMap(cfg, project);
        }
      }
      
    }
    // Throws the first recorded failure in job order. For example, if only the secondary build
    // failed, the array is [null, ex] and ex is thrown.
    for(ServiceException ex : exceptions){
      if(ex != null) {
        throw ex;
      }
    }
    
  }

  /**
   * Runs "conda list -n <env>" from the image, with the env name taken from CONDA_ENV_NAME. If a
   * pending or running list-libraries job for the same image already exists, it waits on that job
   * instead of creating a duplicate. Both paths use the listing timeout, and a null result is
   * reported as a failure.
   */
  @Override
  public String listLibraries(Project project, String dockerImage)
          throws ServiceException {
    String name = "list-libraries";
    String result;
    try {
      project = null;
      Job job;
      // The lookup is keyed by the job name "list-libraries" and the image, so concurrent requests
      // for one image share a single job.
      Optional<Job> jobOptional = kubeDockerUtils.getPendingOrRunningDockerImageJob(name, dockerImage, project);
      if (jobOptional.isPresent()) {
        LOG.log(Level.INFO, "List libraries job for: {0} exists. Not recreating it.", dockerImage);
        result = kubeDockerUtils.waitFor(jobOptional.get(),
          settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_LISTING_MINUTES), TimeUnit.MINUTES,
          null, project);
      } else {
        job = kubeDockerUtils.createCommandJob(dockerImage, name,
          new String[]{"conda", "list", "-n", settings.getString(Settings.HopsworksSettingKeys.CONDA_ENV_NAME)},
          settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), project);
        LOG.log(Level.INFO, "Created listing libraries job for: {0}", dockerImage);
        result = kubeDockerUtils.launchAndWait(job,
          settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_LISTING_MINUTES), TimeUnit.MINUTES,
          project);
      }
    } catch (KubernetesClientException | KubeException ex) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO, ex.getMessage());
    }
    if (result == null) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
              "Failed to list libraries in the docker image");
    }
    return result;
  }

  /**
   * Runs "conda env export -n <env>" in a job from the image and returns its output. Unlike
   * listLibraries, it does not reuse an existing job. A null output becomes a KUBE_CLIENT_ERROR.
   */
  @Override
  public String exportImage(Project project, String dockerImage)
          throws ServiceException {
    try {
      project = null;

      Job exportJob = kubeDockerUtils.createCommandJob(dockerImage, "export-libraries",
        new String[]{"conda", "env", "export", "-n", settings.getString(Settings.HopsworksSettingKeys.CONDA_ENV_NAME)},
              settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), project);
      LOG.log(Level.INFO, "Created export job: {0}", exportJob.getFullResourceName());
      String result = kubeDockerUtils.launchAndWait(exportJob,
        settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_EXPORT_MINUTES),
        TimeUnit.MINUTES, project);
      if (result == null) {
        throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
          "Failed to export libraries in the docker image");
      }
      return result;
    } catch (KubernetesClientException | KubeException ex) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO, ex.getMessage());
    }
  }

  /**
   * Runs "pip check" in a job from the image, and a successful run returns an empty string. When
   * the job fails with an EJBException whose cause is a KubernetesClientException, and that
   * message contains "which is not installed" or "has requirement", the message is returned as the
   * dependency report rather than thrown. Other wrapped client failures become KUBE_CLIENT_ERROR,
   * and KubeException keeps its cause. Any other exception, including the ServiceException thrown
   * for a null result, is rethrown unchanged.
   */
  @Override
  public String checkImage(Project project, String dockerImage)
          throws PythonException, ServiceException {

    try {
      project = null;

      Job job = kubeDockerUtils.createCommandJob(dockerImage, "check-image",
          new String[]{"pip", "check"}, settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), project);
      LOG.log(Level.INFO, "Created check job: {0}", job.getFullResourceName());
      String result = kubeDockerUtils.launchAndWait(job,
        settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_CHECK_MINUTES),
        TimeUnit.MINUTES, project);
      if (result == null) {
        throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
          "Failed to check libraries in the docker image");
      }
      return "";
    } catch (KubeException ex) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
        "Failed to check libraries in the docker image",
        ex.getMessage(), ex);
    } catch (Exception ex) {
      // Only the cause stored in the EJBException is inspected; an EJBException with any other
      // cause falls through to the rethrow.
      if(ex instanceof EJBException && ((EJBException)ex).getCausedByException() instanceof KubernetesClientException){
        String logs = ((EJBException)ex).getCausedByException().getMessage();
        if(logs != null && (logs.contains("which is not installed") || logs.contains("has requirement"))) {
          return logs;
        }
        throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO, ex.getMessage());
      }
      throw ex;
    }
  }

  /**
   * Extra arguments for crane commands: --insecure if configured, plus the configured extra arguments.
   * @return the extra arguments, possibly empty
   */
  private List<String> getCraneExtraArguments(){
    // For example, with insecure push enabled and extra args "--platform linux/amd64", the result
    // is ["--insecure", "--platform", "linux/amd64"]; the extra args are split on single spaces.
    ArrayList<String> args = new ArrayList<>();
    if(settings.getBoolean(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_PUSH_INSECURE)){
      args.add("--insecure");
    }
    if(!Strings.isNullOrEmpty(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_EXTRA_ARGS))){
      Collections.addAll(args, settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_EXTRA_ARGS).split(" "));
    }
    return args;
  }

  /**
   * Inserts at index 2, just after "crane <subcommand>". For example, ["crane","copy",src,dst]
   * becomes ["crane","copy","--insecure",src,dst]. The list must be mutable and hold at least two
   * elements; every caller passes a new ArrayList.
   */
  private void setCraneExtraArguments(List<String> command){
    List<String> args = getCraneExtraArguments();
    if(!args.isEmpty()) {
//      put args after command so "crane delete args repo@digest".
      command.addAll(2, args);
    }
  }
  
  /**
   * Copies baseImage to targetImage with "crane copy" in a job that has registry config, waiting
   * up to the tag timeout. The work is done before returning, so the Future is already complete
   * with exit code 0, success true and the job output. Failures are thrown directly as
   * ServiceException, not delivered through the Future.
   */
  @Override
  public Future<ProcessResult> tag(Project project, String baseImage, String targetImage)
          throws ServiceException, IOException {
    try {
      project = null;

      if(project != null){
        serviceAccountController.ensureServiceAccountPresent(project,
          settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT));
      }
      ArrayList<String> command = new ArrayList<>(Arrays.asList("crane", "copy", baseImage, targetImage));
      setCraneExtraArguments(command);
      Job job = kubeDockerUtils.createCommandJobWithRegistryConfig(
        settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_IMAGE), "tag",
        command.toArray(new String[0]),
        settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), project);
      LOG.log(Level.INFO, "Created tag job: {0}", job.getFullResourceName());
      String result = kubeDockerUtils.launchAndWait(job,
        settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_TAG_MINUTES),
        TimeUnit.MINUTES,
        project);
      return CompletableFuture.completedFuture(new ProcessResult(0, true, result, ""));
    } catch (KubernetesClientException | KubeException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.WARNING,
              "Could not tag docker images",
              "Error executing OSProcessExecutor-dockerImage.sh", e);
    }
  }
  
  /**
   * On a managed registry on managed cloud, environments share one base image repository. Only
   * tags beginning with the environment's tag prefix plus "__" are deleted there; for example,
   * prefix "p1" matches "p1__abc" but not "p10__abc". Otherwise the environment has its own
   * repository, and all of its listed tags are deleted. Preinstalled images are filtered out in
   * deleteImageTags in both cases. The method always returns an empty list.
   */
  @Override
  public List<String> deleteEnvironmentImageTagsOnRegistry(String latestProjectEnvironmentDockerImage)
    throws ServiceDiscoveryException, ServiceException {
    if (settings.isManagedDockerRegistryOnManagedCloud()) {
      String baseImageUrl = projectUtils.getRegistryURL()+ "/" +
              settings.getString(Settings.HopsworksSettingKeys.BASE_IMAGE_NAME);
      String environmentNameTagPrefix = projectUtils.getManagedRegistryEnvironmentTagPrefix(latestProjectEnvironmentDockerImage) + "__";
      List<String> listOfTags = this.listImageTags(baseImageUrl);
      List<String> tagsToBeDeleted = listOfTags.stream().filter( s -> s.startsWith(environmentNameTagPrefix)).collect(Collectors.toList());
      this.deleteImageTags(baseImageUrl, tagsToBeDeleted);
    } else {
      String projectImageUrl =
              projectUtils.getRegistryURL() + "/" + latestProjectEnvironmentDockerImage.split(":")[0];
      List<String> listOfTags = this.listImageTags(projectImageUrl);
      this.deleteImageTags(projectImageUrl, listOfTags);
    }
    
    return Collections.emptyList();
  }
  
  /**
   * Deletes the tags in a single job that runs a bash loop. bash -c binds imageUrl to $0 and the
   * tags to $1..$n, so "$@" iterates the tags and each one is addressed as "$0:$i". The job runs
   * with a null project.
   */
  void deleteImageTags(String imageUrl, List<String> imageTags) throws ServiceException {
    try {
      // Tags for which dockerImageIsPreinstalled returns true are never passed to the script.
      List<String> safeToDeleteTags = imageTags.stream().filter(s ->
        !projectUtils.dockerImageIsPreinstalled(s)).collect(Collectors.toList());
      List<String> craneExtraArguments = getCraneExtraArguments();
      // The trailing space keeps the joined arguments apart from the next word. The string stays
      // empty when no extra arguments are configured.
      String extraArgs = "";
      if(!craneExtraArguments.isEmpty()) {
        extraArgs = String.join(" ", craneExtraArguments) + " ";
      }
      // On GCP the tag reference is deleted directly. Elsewhere "crane digest --full-ref" first
      // resolves the tag to a digest reference, and that reference is deleted. For example,
      // imageUrl "reg/base" with tags [a, b] deletes reg/base:a, then reg/base:b.
      String deleteCommand = settings.getCloudType() == PlatformConstants.CLOUD_TYPES.GCP ?
              "crane delete " + extraArgs + "\"$0:$i\"" :
              "crane delete " + extraArgs + "\"$(crane " + extraArgs + "digest \"$0:$i\" --full-ref)\"";
      List<String> command = new ArrayList<>(Arrays.asList("/bin/bash", "-c",
          "for i in \"$@\"; do " + deleteCommand + " ; done", imageUrl));
      // With no tags left, the loop body never runs, but the job is still created and launched.
      command.addAll(safeToDeleteTags);

      LOG.log(Level.INFO, "Delete tags {0} for image {1}", new String[]{safeToDeleteTags.toString(), imageUrl});
      Job job = kubeDockerUtils.createCommandJobWithRegistryConfig(
        settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_IMAGE), "delete",
          command.toArray(new String[0]),
        settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), null);
      LOG.log(Level.INFO, "Created delete job: {0}", job.getFullResourceName());
      kubeDockerUtils.launchAndWait(job, settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_DELETE_MINUTES),
          TimeUnit.MINUTES, null);
    } catch (KubernetesClientException | KubeException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.WARNING,
              "Could not delete docker image",
              "Error executing docker delete image job", e);
    }
  }
  
  /**
   * Runs "crane ls" and splits the trimmed output into one tag per line. Empty output yields a
   * one-element list holding "", not an empty list.
   */
  private List<String> listImageTags(String dockerImageUrl) throws ServiceException {
    try {
      ArrayList<String> command = new ArrayList<>(Arrays.asList("crane", "ls", dockerImageUrl));
      setCraneExtraArguments(command);
      Job job = kubeDockerUtils.createCommandJobWithRegistryConfig(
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
              "Could not tag docker images",
              "Error executing docker list tags job", e);
    }
  }
  
  /**
   * Runs "conda search" from the python base image and returns rows of "name,version". A wrapped
   * client failure whose message contains PackagesNotFoundError maps to
   * ANACONDA_LIST_LIB_NOT_FOUND. Other wrapped client failures map to KUBE_CLIENT_ERROR, and a
   * registry URL lookup failure maps to ANACONDA_LIST_LIB_ERROR.
   */
  public String[] condaSearch(Project project, String library, String url)
          throws ServiceException {
    String name = "conda-search-libraries";
    String result;
    try {
      project = null;

      String imageName = projectUtils.getFullDockerImageName(settings.constructBaseImageFormat(
              settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_PYTHON)
      ));
      List<String> commands = getCommand(library, url);
      Job job = kubeDockerUtils.createCommandJob(imageName, name, commands.toArray(new String[0]),
          settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), project);
      // The volume and the mount must share the name "dockerimageconfig". The subPath mounts only
      // the .condarc key of docker-images-config as a single file at /etc/conda/.condarc, and only
      // in the first container.
      job.getSpec().getTemplate().getSpec().getVolumes().add(new VolumeBuilder()
              .withName("dockerimageconfig")
              .withConfigMap(new ConfigMapVolumeSourceBuilder()
                      .withName("docker-images-config")
                      .build()).build());
      job.getSpec().getTemplate().getSpec().getContainers().get(0).getVolumeMounts().add(new VolumeMountBuilder()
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
        "Could not create conda search job",
        e.getMessage(), e);
    } catch (Exception ex){
      if(ex instanceof EJBException && ((EJBException)ex).getCausedByException() instanceof KubernetesClientException){
        KubernetesClientException kex = (KubernetesClientException) ((EJBException)ex).getCausedByException();
        if(kex.getMessage().contains("PackagesNotFoundError")){
          throw new ServiceException(RESTCodes.ServiceErrorCode.ANACONDA_LIST_LIB_NOT_FOUND, Level.FINE,
            kex.getMessage());
        }else {
          throw new ServiceException(RESTCodes.ServiceErrorCode.KUBE_CLIENT_ERROR, Level.INFO,
            ex.getMessage());
        }
      }
      throw ex;
    }
    return extractResult(result);
  }

  /**
   * Check if docker image and its tag exists
   * Format: repo@digest or repo:tag
   * @return true if image exists; false otherwise
   */
  public boolean checkImageExists(String dockerImage) {
    // Extra arguments go after "crane manifest", so the image reference stays last.
    ArrayList<String> command = new ArrayList<>(Arrays.asList("crane", "manifest", dockerImage));
    setCraneExtraArguments(command);
    String result = "";
    try {
      Job job = kubeDockerUtils.createCommandJobWithRegistryConfig(
          settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CRANE_IMAGE), "check-image-exist",
          command.toArray(new String[0]),
          settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT), null);
      LOG.log(Level.INFO, "Checking for image: {0}", dockerImage);
      result = kubeDockerUtils.launchAndWait(job,
          settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_TIMEOUT_LISTING_MINUTES),
          TimeUnit.MINUTES, null, 0);
      LOG.log(Level.INFO, "Image {0} exists", dockerImage);
      // Missing images are judged from the output text: output containing MANIFEST_UNKNOWN counts
      // as not found.
      return !result.contains("MANIFEST_UNKNOWN");
    } catch (Exception ex){
      if(ex.getMessage() != null) {
        if (ex.getMessage().contains("MANIFEST_UNKNOWN")) {
          LOG.log(Level.FINE, "Image does not exist: {0}", ex.getMessage());
        } else {
          LOG.log(Level.SEVERE, "Image does not exist: {0}", ex.getMessage());
        }
      }
    }
    return false;
  }

  /**
   * A null or empty url omits "-c <url>", and a null or empty library omits the spec. For example,
   * ("numpy", "conda-forge") gives [conda, search, -c, conda-forge, numpy].
   */
  private List<String> getCommand(String library, String url){
    List<String> commands = new ArrayList<>();
    commands.add("conda");
    commands.add("search");
    if(url != null && !url.isEmpty()){
      commands.add("-c");
      commands.add(url);
    }
    if(library != null && !library.isEmpty()){
      commands.add(library);
    }
    return commands;
  }
  
  /**
   * Splits each line on runs of whitespace and keeps the first two fields of lines that have more
   * than two. For example, "numpy 1.26.4 py311 conda-forge" gives "numpy,1.26.4". Null or empty
   * content returns an empty array, while content with no qualifying line returns [""].
   */
  private String[] extractResult(String content){    
    StringBuilder stringBuilder = new StringBuilder();
    if (content != null && !content.isEmpty()) {
      String[] lines = content.split("\n");
      for (String line : lines) {
        String[] parts = line.split("\\s+");
        if(parts.length > 2) {
          stringBuilder.append(parts[0]).append(",").append(parts[1]).append("\n");
        }
      }
      return stringBuilder.toString().split("\n");
    }
    return new String[]{};
  }
        
}
