/*
 * Checks whether a feature store storage connector can connect by running the check inside a
 * one-off Kubernetes system job. checkConnection serializes the connector DTO to JSON and stores
 * it in a ConfigMap in the project's namespace. It then starts a job that mounts that ConfigMap as
 * /input.json, along with the project-user certificate secret, and waits for the job to finish.
 * The job's exit code and its log, with warning lines removed, are returned as a
 * ConnectionCheckerDTO. The ConfigMap has to be created before the job starts, because the job's
 * volume refers to it by name.
 */
package io.hops.hopsworks.kube.featurestore.storageconnector;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.connectionChecker.ConnectionCheckManager;
import io.hops.hopsworks.common.featurestore.storageconnectors.connectionChecker.ConnectionCheckerDTO;
import io.hops.hopsworks.common.system.job.SystemJobStatus;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.kube.system.jobs.KubeSystemJobManger;
import io.hops.hopsworks.kube.system.jobs.SystemJobConfig;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs with container transactions not supported, since the work is calls to Kubernetes rather
 * than database updates.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeConnectionChecker implements ConnectionCheckManager {
  
  private static final Logger LOGGER = Logger.getLogger(KubeConnectionChecker.class.getName());
  /**
   * Used both as the job type and as the prefix of every job name and ConfigMap name this class
   * creates.
   */
  private final String JOB_TYPE = "storage-connector-checker";
  private static final String CERTS = "certs";
  /**
   * The certificate secret is mounted here, and the same path is passed to the job as
   * MATERIAL_DIRECTORY so it can find the certificates.
   */
  private static final String CERTS_DIR = "/srv/hops/secrets/certificates";
  /**
   * Serves as the volume name in both getVolumes and getVolumeMounts; the two must match for the
   * mount to bind to the ConfigMap volume.
   */
  private static final String INPUT_JSON_CONFIGMAP = "input-json";
  private static final String INPUT_JSON_FILE_NAME = "input.json";
  
  @EJB
  private KubeSystemJobManger kubeSystemJobManger;
  @EJB
  private Settings settings;
  @EJB
  public KubeClientService kubeClient;
  
  
  private ObjectMapper objectMapper;
  /**
   * Supplies the numeric suffix that makes each job and ConfigMap name distinct.
   */
  private final Random random = new Random();
  
  /**
   * Configures a lenient mapper. NON_NULL leaves null DTO fields out of the input JSON, and
   * JavaTimeModule lets java.time values be serialized.
   */
  @PostConstruct
  public void init() {
    objectMapper = new ObjectMapper();
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    objectMapper.registerModule(new JavaTimeModule());
  }
  
  private Map<String, String> getEnvs() {
    Map<String, String> envs = new HashMap<>();
    envs.put("MATERIAL_DIRECTORY", CERTS_DIR);
    return envs;
  }
  
  /**
   * Mounts the input ConfigMap with a subPath, so only its input.json key appears as a single file
   * at /input.json rather than as a directory.
   */
  private List<VolumeMount> getVolumeMounts() {
    List<VolumeMount> volumeMounts = new ArrayList<>();
    volumeMounts.add(new VolumeMountBuilder()
      .withName(CERTS)
      .withReadOnly(true)
      .withMountPath(CERTS_DIR).build());
    volumeMounts.add(new VolumeMountBuilder()
      .withName(INPUT_JSON_CONFIGMAP)
      .withReadOnly(true)
      .withMountPath("/" + INPUT_JSON_FILE_NAME)
      .withSubPath(INPUT_JSON_FILE_NAME)
      .build());
    return volumeMounts;
  }
  
  private List<Volume> getVolumes(Project project, Users user, String configmapName) {
    // The certificate secret shares its name with the deployment name that the job manager derives
    // for this project and user.
    String deploymentName = kubeSystemJobManger.getKubeDeploymentName(project, user);
    List<Volume> volumes = new ArrayList<>();
    volumes.add(new VolumeBuilder()
      .withName(CERTS)
      .withSecret(new SecretVolumeSourceBuilder().withSecretName(deploymentName).build())
      .build());
    volumes.add(new VolumeBuilder()
      .withName(INPUT_JSON_CONFIGMAP)
      .withConfigMap(new ConfigMapVolumeSourceBuilder().withName(configmapName).build())
      .build());
    return volumes;
  }
  
  private void createInputJsonConfigMap(String namespace, String configMapName,
    String connectorJson) {
    // Stores the JSON under the key input.json, which is the key the subPath mount in
    // getVolumeMounts selects.
    ConfigMap configMap = new ConfigMapBuilder()
      .withNewMetadata()
      .withName(configMapName)
      .endMetadata()
      .addToData(INPUT_JSON_FILE_NAME, connectorJson)
      .build();
    kubeClient.handleClientOp(kube -> {
      kube.configMaps().inNamespace(namespace).resource(configMap).create();
      return null;
    });
  }
  
  public ConnectionCheckerDTO checkConnection(Users user, Project project, Featurestore featurestore,
    FeaturestoreStorageConnectorDTO storageConnectorDto) throws FeaturestoreException {
    // The suffix is in the range 0 to 9999. For example, 4821 gives the job name
    // storage-connector-checker-4821 and the ConfigMap name
    // configmap-storage-connector-checker-4821.
    String jobName = JOB_TYPE + "-" + random.nextInt(10000);
    String configMapName = "configmap-" + jobName;
    String namespace = project.getNamespace();
    List<String> commands = new ArrayList<>();
    commands.add("./entrypoint.sh");
    commands.add(INPUT_JSON_FILE_NAME);
    
    try {
      String image = settings.getString(Settings.HopsworksSettingKeys.CONNECTOR_IMAGE);
      String connectorJson = objectMapper.writeValueAsString(storageConnectorDto);
      // The ConfigMap is created before the job config is built, because the job's volume refers
      // to this ConfigMap by name.
      createInputJsonConfigMap(namespace, configMapName, connectorJson);
      SystemJobConfig systemJobConfig = new SystemJobConfig.Builder()
        .withProject(project)
        .withUser(user)
        .withJobName(jobName)
        .withJobType(JOB_TYPE)
        .withImage(image)
        .withCommands(commands)
        .withEnvs(getEnvs())
        .withVolumes(getVolumes(project, user, configMapName))
        .withVolumeMounts(getVolumeMounts())
        .withWaitTimeout(120L)
        .withWaitForCompletion(true)
        .build();
      // With wait-for-completion set, this call returns only after the job ends or the wait
      // timeout of 120 passes. A null status leaves the returned DTO empty.
      SystemJobStatus status = kubeSystemJobManger.createJob(systemJobConfig);
      ConnectionCheckerDTO outputDto = new ConnectionCheckerDTO();
      if (status != null) {
        // a non-zero exit code means the connection check failed
        if (status.getExitCode() != 0) {
          // The ConfigMap is deleted only when the exit code is zero, so on this path it stays in
          // the namespace.
          LOGGER.log(Level.WARNING, "Failed to execute test connector. {0}", status.getLog());
        } else {
          // delete the config map if job was successful
          kubeSystemJobManger.deleteConfigMap(namespace, configMapName);
        }
        outputDto.setConnectionOutput(cleanWarningsFromLog(status.getLog()));
        // The raw exit code is passed through, so callers read zero as a successful connection and
        // any other value as a failure.
        outputDto.setStatusCode(status.getExitCode());
      }
      return outputDto;
    } catch (JsonProcessingException e) {
      // Reached when the connector DTO cannot be serialized, before any Kubernetes resource has
      // been created.
      throw new FeaturestoreException(
        RESTCodes.FeaturestoreErrorCode.CONNECTION_CHECKER_ERROR, Level.SEVERE,
        "Failed to create JSON file from input request", e.getMessage(), e);
    } catch (IOException | KubeException e) {
      // Covers failures while reading the image setting, creating the ConfigMap, or running the
      // job.
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.CONNECTION_CHECKER_ERROR, Level.SEVERE,
        "Failed to create connection checker job", e.getMessage(), e);
    }
  }
  
  public void copyKeyFile(Project project, Users user, String keyPath) throws FeaturestoreException {
  }
  
  /**
   * Splits the log on LF or CRLF and drops lines that start with WARNING: or SLF4J:, or that
   * contain WARN anywhere. The remaining lines are joined with no separator, so "WARNING:
   * x\nok\nfoo WARN bar\ndone" becomes "okdone". A null or empty log gives "".
   */
  private String cleanWarningsFromLog(String log) {
    if (log != null && !log.isEmpty()) {
      String[] lines = log.split("\\r?\\n");
      StringBuilder stringBuilder = new StringBuilder();
      for (String line : lines) {
        if (!line.startsWith("WARNING:") && !line.startsWith("SLF4J:") && !line.contains("WARN")) {
          stringBuilder.append(line);
        }
      }
      return stringBuilder.toString();
    }
    return "";
  }
}
