/*
 * Converts a notebook by starting a one-off Kubernetes system job that runs notebook-converter.sh
 * in the Spark base image and blocking until that job finishes. The certificates Secret of the
 * user's deployment is mounted read-only at CERTS_DIR, and that same path is passed to the job in
 * MATERIAL_DIRECTORY. For HTML output, the page is cut out of the job log, which is returned in
 * the status. Any failure while building or running the job becomes a ServiceException.
 */
package io.hops.hopsworks.kube.jupyter;

import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.jupyter.NoteBookConverter;
import io.hops.hopsworks.common.jupyter.NotebookConversion;
import io.hops.hopsworks.common.system.job.SystemJobStatus;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.kube.system.jobs.KubeSystemJobManger;
import io.hops.hopsworks.kube.system.jobs.SystemJobConfig;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeNoteBookConverter implements NoteBookConverter {

  /**
   * Used as the job type and as the first part of each job name.
   */
  private final String JOB_TYPE = "notebook-converter";

  /**
   * This volume name ties the Secret volume in getVolumes to its mount in getVolumeMounts, so both
   * must use the same value.
   */
  private static final String CERTS = "certs";
  private static final String CERTS_DIR = "/srv/hops/secrets/certificates";

  /**
   * Supplies the numeric suffix of job names.
   */
  private final Random random = new Random();

  @EJB
  private KubeSystemJobManger kubeSystemJobManger;
  @EJB
  private Settings settings;
  @EJB
  private ProjectUtils projectUtils;

  /**
   * The Secret is looked up by the deployment name that kubeSystemJobManger derives from the
   * project and user.
   */
  private List<Volume> getVolumes(Project project, Users user) {
    String deploymentName = kubeSystemJobManger.getKubeDeploymentName(project, user);
    List<Volume> volumes = new ArrayList<>();

    // Mount the Kubernetes Secret holding the certificates as a volume
    volumes.add(new VolumeBuilder()
      .withName(CERTS)
      .withSecret(
        new SecretVolumeSourceBuilder()
          .withSecretName(deploymentName)
          .build()
      ).build());

    return volumes;
  }

  /**
   * The mount is read-only, so the job can read the certificates but not change them.
   */
  private List<VolumeMount> getVolumeMounts() {
    List<VolumeMount> volumeMounts = new ArrayList<>();

    volumeMounts.add(new VolumeMountBuilder()
        .withName(CERTS)
        .withReadOnly(true)
        .withMountPath(CERTS_DIR)
        .build());
  
    return volumeMounts;
  }

  /**
   * Puts a backslash before every character that is not a digit, letter, '.', '_', ':' or '/'. For
   * example, "my nb (1).ipynb" becomes "my\ nb\ \(1\).ipynb", and a hyphen in "a-b" becomes
   * "a\-b".
   */
  private String escapePath(String path) {
    return path.replaceAll("[^0-9a-zA-Z._:/]", "\\\\$0");
  }

  /**
   * The converter writes the page to its output after its own log lines, so the page starts at its
   * doctype or html tag.
   */
  private String getHtmlFromLog(String log) {
    if (log == null) {
      return null;
    }
    // The doctype is tried first and "<html" second. If neither is found, the whole log is
    // returned, so a failed conversion still gives back its log text.
    int start = log.indexOf("<!DOCTYPE html");
    start = start < 0 ? log.indexOf("<html") : start;
    return start < 0 ? log : log.substring(start);
  }

  @Override
  public SystemJobStatus convertIPythonNotebook(Project project, Users user, String notebookPath,
                                                String pyPath, NotebookConversion notebookConversion)
    throws ServiceException {
  
    // The suffix is between 0 and 9999, for example "notebook-converter-4821".
    String jobName = JOB_TYPE + "-" + random.nextInt(10000);

    List<String> commands = new ArrayList<>();
    commands.add("notebook-converter.sh");

    List<String> args = new ArrayList<>();
    // The script receives its arguments by position: notebook path, Anaconda project directory,
    // output path and the conversion name, such as HTML.
    args.add(escapePath(notebookPath));
    args.add(settings.getAnacondaProjectDir());
    args.add(escapePath(pyPath));
    args.add(notebookConversion.name());
  
    Map<String, String> envs = new HashMap<>();
    envs.put("MATERIAL_DIRECTORY", CERTS_DIR);
  
    // An empty working directory is passed to the job config.
    String workingDir = "";

    List<Volume> volumes = getVolumes(project, user);
    List<VolumeMount> volumeMounts = getVolumeMounts();

    try {
      // The image name is built from the Spark base image setting, so the converter runs with the
      // same image as Spark jobs.
      String image = projectUtils.getFullDockerImageName(settings.constructBaseImageFormat(
          settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_SPARK)));

      SystemJobConfig config = new SystemJobConfig.Builder()
          .withProject(project)
        .withUser(user)
          .withJobName(jobName)
          .withJobType(JOB_TYPE)
          .withImage(image)
          .withCommands(commands)
          .withArgs(args)
          .withEnvs(envs)
          .withWorkingDirectory(workingDir)
          .withVolumes(volumes)
          .withVolumeMounts(volumeMounts)
          .withWaitTimeout(120L)
          .withWaitForCompletion(true)
          .build();

      SystemJobStatus jobStatus = kubeSystemJobManger.createJob(config);

      // For HTML conversion the HTML is extracted from the job log
      if (notebookConversion.equals(NotebookConversion.HTML)) {
        // A null status is replaced with an empty one, so HTML conversions never return null. For
        // other conversions, a null status is returned as it is.
        if (jobStatus == null) {
          jobStatus = new SystemJobStatus();
        }
        jobStatus.setLog(getHtmlFromLog(jobStatus.getLog()));
      }

      return jobStatus;

    } catch (Exception e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.IPYTHON_CONVERT_ERROR, Level.FINE,
        "Failed to convert notebook", e.getMessage());
    }
  }
}
