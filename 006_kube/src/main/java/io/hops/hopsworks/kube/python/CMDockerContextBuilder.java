/*
 * Ships a zipped Docker build context to the build pod inside a Kubernetes Secret.
 * createDockerContext base64-encodes the zip into a Secret named jobName-context and creates it in
 * the namespace. createContextContainer returns the sidecar that unpacks that Secret from /context
 * into /workspace, so the Secret must exist and be mounted before the sidecar runs.
 */
package io.hops.hopsworks.kube.python;

import com.google.common.annotations.VisibleForTesting;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.kube.common.KubeClientService;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;

/** Return the context of the docker build using a Secret */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class CMDockerContextBuilder extends DockerContextBuilder {

  @EJB
  public KubeClientService kubeClient;
  @EJB
  public KubeSettings kubeSettings;
  @EJB
  public Settings settings;
  @EJB
  private KubeUtils kubeUtils;

  public CMDockerContextBuilder() {
  }

  /**
   * Lets tests pass collaborators directly instead of having the container inject them.
   */
  @VisibleForTesting
  protected CMDockerContextBuilder(
      KubeClientService kubeClient,
      KubeSettings kubeSettings,
      Settings settings,
      KubeUtils kubeUtils) {
    this.kubeClient = kubeClient;
    this.kubeSettings = kubeSettings;
    this.settings = settings;
    this.kubeUtils = kubeUtils;
  }

  @Override
  public Container createContextContainer(
      String dockerFilePath,
      File cwd,
      String contextObjectName,
      String pushingRegistry) {

    // Steps are joined with && so a failing unzip or config step stops the shell; with neither
    // optional step the command is 'unzip /context/context.zip -d /workspace && ls -lah /workspace
    // '.
    StringBuilder commands = new StringBuilder();
    // Extract Dockerfile and context from the secret mounted on /context
    commands.append(String.format("unzip /context/context.zip -d %s && ", "/workspace"));
    // Each optional step is added only when KubeUtils supplies it: a command to combine Docker
    // configs, and a BuildKit config when the registry is insecure.
    if (kubeUtils.getCombineDockerConfigCommand() != null) {
      commands.append(String.format("%s && ", kubeUtils.getCombineDockerConfigCommand()));
    }
    if (kubeUtils.isInsecureRegistry()) {
      commands.append(String.format(
          "%s &&",
              kubeUtils.generateBuildKitConfigForInsecureRegistry(pushingRegistry)));
    }
    commands.append(String.format("ls -lah %s ", "/workspace"));

    // The extra mount refers by name to a pod volume called context, which is where the Secret's
    // context.zip must appear.
    return new ContainerBuilder()
        .withName("context")
        .withImage(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_SIDECAR_IMAGE))
        .withCommand("sh", "-c", commands.toString())
        .withSecurityContext(contextContainerSecurityContext(settings))
        .addToVolumeMounts(kubeUtils.getVolumeMountsForDocker())
        .addToVolumeMounts(new VolumeMountBuilder()
            .withName("context")
            .withMountPath("/context")
            .build())
        .build();
  }

  /**
   * The whole zip is read into memory, and base64 grows it by a third, so a 300-byte zip is stored
   * as a 400-character value.
   */
  @Override
  public HasMetadata createDockerContext(String jobName, Path dockerContext, String namespace) throws IOException {
    // Create a secret containing the Docker build context
    byte[] zip = Files.readAllBytes(dockerContext);
    // Encode byte array in base 64
    String encoded = Base64.getEncoder().encodeToString(zip);

    Secret secret = new SecretBuilder()
        .withData(new HashMap<String, String>() {
          {
            put("context.zip", encoded);
          }
        })
        .withType("Opaque")
        .withMetadata(new ObjectMetaBuilder()
            .withName(jobName + "-context")
            .withNamespace(namespace)
            .withLabels(new HashMap<String, String>() {
              {
                put(
                    kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_NAME),
                    kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_VALUE));
                // Tags the Secret with the builder class that created it, alongside the configured
                // created-by label.
                put("hopsworks/class", "CMDockerContextBuilder");
              }
            })
            .build())
        .build();

    kubeClient.handleClientOp(kube -> {
      kube.secrets().inNamespace(namespace).resource(secret).create();
      return null;
    });
    // Returns the locally built Secret, not the object the API server sent back from create.
    return secret;
  }
}
