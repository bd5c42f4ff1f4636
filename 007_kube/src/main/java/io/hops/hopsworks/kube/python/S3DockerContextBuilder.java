/*
 * Ships a Docker build context to a Kubernetes build pod through an S3-compatible bucket.
 * createDockerContextConfigMap zips nothing itself: it uploads the given archive, can place a
 * compliance retention lock on it, and stores a presigned download URL in a new ConfigMap under
 * BUCKET_PATH. createContextContainer builds a container that loads a ConfigMap as environment
 * variables, downloads and unzips the archive into /workspace, and can add registry configuration
 * steps. The container expands $BUCKET_PATH, so the configMapName it receives must name the
 * ConfigMap created first.
 */
package io.hops.hopsworks.kube.python;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.ConfigMapEnvSourceBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.EnvFromSourceBuilder;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.hops.hadoop.shaded.com.amazonaws.client.builder.AwsClientBuilder;
import io.hops.hadoop.shaded.com.amazonaws.services.s3.AmazonS3;
import io.hops.hadoop.shaded.com.amazonaws.services.s3.AmazonS3Client;
import io.hops.hadoop.shaded.com.amazonaws.services.s3.model.ObjectLockRetention;
import io.hops.hadoop.shaded.com.amazonaws.services.s3.model.SetObjectRetentionRequest;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.kube.common.KubeClientService;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class S3DockerContextBuilder extends DockerContextBuilder {
  
  private static final Logger LOG = Logger.getLogger(S3DockerContextBuilder.class.getName());
  
  @EJB
  public KubeClientService kubeClient;
  @EJB
  public KubeSettings kubeSettings;
  @EJB
  public Settings settings;
  @EJB
  private KubeUtils kubeUtils;
  
  @Override
  public Container createContextContainer(String dockerFilePath, File cwd,
                                          String configMapName, String pushingRegistry) {
    // Steps are chained with && so the first failing step stops the shell and the container exits
    // with an error instead of continuing with a partial workspace.
    StringBuilder commands = new StringBuilder();
    commands.append("curl -L -o /tmp/context.zip $BUCKET_PATH && ");
    commands.append("ls -lah /tmp && ");
    commands.append(String.format("unzip /tmp/context.zip -d %s && ", "/workspace"));
    // The combine-config step is added only when KubeUtils supplies a command for it.
    if (this.kubeUtils.getCombineDockerConfigCommand() != null) {
      commands.append(String.format("%s && ", this.kubeUtils.getCombineDockerConfigCommand()));
    }
  
    // With insecure pushing enabled, a BuildKit configuration for the pushing registry is written
    // before the final listing.
    if (settings.getBoolean(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_PUSH_INSECURE)) {
      commands.append(String.format("%s &&",
        this.kubeUtils.generateBuildKitConfigForInsecureRegistry(pushingRegistry)));
    }
    // The last step has no trailing &&, which closes the chain started above.
    commands.append(String.format("ls -lah %s", "/workspace"));
    
    // The fixed UID and GID 1000 apply to every step, and envFrom turns each ConfigMap key into an
    // environment variable, which is how curl gets BUCKET_PATH.
    return new ContainerBuilder()
      .withName("context")
      .withImage(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_SIDECAR_IMAGE))
      .withCommand("sh", "-c", commands.toString())
      .withSecurityContext(new SecurityContextBuilder()
        .withRunAsUser(1000L)
        .withRunAsGroup(1000L)
        .build())
      .withEnvFrom(new EnvFromSourceBuilder()
          .withConfigMapRef(new ConfigMapEnvSourceBuilder()
            .withName(configMapName)
            .build())
        .build())
      .withVolumeMounts(this.kubeUtils.getVolumeMountsForDocker())
      .build();
  }
  
  /**
   * Uploads the archive under its bare file name as the object key and returns a presigned GET URL
   * for it, or null if reading the file size fails.
   */
  private String pushToBucket(Path zipPath) {
    try {
      // Upload zip context
      int length = (int) Files.size(zipPath);
      String zipPathStr = zipPath.getFileName().toString();
      
      LOG.log(Level.INFO, "Zipped context to {0}", zipPath);
      LOG.log(Level.INFO, "Zip size {0}", length);
  
      // Path-style addressing and the endpoint and region come from environment-backed settings;
      // no credentials are set here, so the SDK's default credential lookup applies.
      AmazonS3 s3 = AmazonS3Client.builder()
        .enablePathStyleAccess()
        .withEndpointConfiguration(
          new AwsClientBuilder.EndpointConfiguration(
            settings.getEnvString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_ENDPOINT),
            settings.getEnvString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_REGION)))
        .build();
  
      s3.putObject(settings.getEnvString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_BUCKET),
        zipPathStr, zipPath.toFile());
  
      LOG.info("Uploaded context to the S3 bucket");
      
      // A retention of zero or less skips the lock. For 30 minutes the lock ends at now + 30 * 60
      // * 1000 = 1,800,000 ms; the 60L keeps that product in long arithmetic.
      if (settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_RETENTION_MINUTES) > 0) {
        ObjectLockRetention objectRetention = new ObjectLockRetention()
          .withMode("COMPLIANCE")
          .withRetainUntilDate(new Date(System.currentTimeMillis() +
            settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_RETENTION_MINUTES) * 60L * 1000));
  
        s3.setObjectRetention(
          new SetObjectRetentionRequest()
            .withKey(zipPathStr)
            .withBucketName(settings.getEnvString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_BUCKET))
            .withRetention(objectRetention));
      }
      
      // Generate signed URL
      URL url = s3.generatePresignedUrl(
        settings.getEnvString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_BUCKET),
        zipPathStr, new Date(System.currentTimeMillis() + 1800000));
  
      // The URL was signed to expire 1,800,000 ms, that is 30 minutes, after it was generated,
      // regardless of the retention setting.
      return url.toString();
    } catch (IOException e) {
      // The null returned here becomes the BUCKET_PATH value in the ConfigMap.
      e.printStackTrace();
      return null;
    }
  }
  
  @Override
  public ConfigMap createDockerContextConfigMap(String jobName, Path dockerContext, String namespace) throws IOException {
    // The upload happens before the ConfigMap exists, so the ConfigMap always holds the URL of an
    // object already in the bucket.
    String bucketUrl = this.pushToBucket(dockerContext);
    
    ConfigMap cf = new ConfigMapBuilder()
      .withData(new HashMap<String, String>() {{
                  put("BUCKET_PATH", bucketUrl);
                }})
      .withMetadata(new ObjectMetaBuilder()
                      .withName(jobName + "-context")
                      .withNamespace(namespace)
                      .withLabels(new HashMap<String, String>() {{
                        // The created-by label pair comes from KubeSettings, and the class label
                        // marks ConfigMaps made by this builder.
                        put(kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_NAME),
                          kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_VALUE));
                        put("hopsworks/class", "S3DockerContextBuilder");
                      }})
                      .build())
      .build();
  
    // The lambda returns null only because handleClientOp expects a result; the created ConfigMap
    // is returned from the local object, not from the server response.
    kubeClient.handleClientOp(kube -> {
      kube.configMaps().inNamespace(namespace).resource(cf).create();
      return null;
    });
    return cf;
  }
}
