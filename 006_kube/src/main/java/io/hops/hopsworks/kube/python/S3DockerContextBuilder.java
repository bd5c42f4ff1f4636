/*
 * Uploads a zipped Docker build context to an S3-compatible bucket, stores a presigned GET URL for
 * it in a Kubernetes Secret, and builds a "context" container that downloads and unzips it into
 * the workspace volume. createDockerContext comes first: it uploads under
 * contextObjectKey(jobName) and creates the Secret named jobName + "-context", whose BUCKET_PATH
 * key the container reads as an environment variable through envFrom on the Secret named
 * contextObjectName. Cleanup goes through deleteExternalContext for one job or
 * reconcileOrphanedContexts for a sweep of the bucket. Both use the same prefix and "-context.zip"
 * key scheme. Every S3 operation builds its own client from the endpoint, region and bucket
 * settings, with path-style addressing.
 */
package io.hops.hopsworks.kube.python;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.EnvFromSourceBuilder;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.SecretEnvSourceBuilder;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.kube.client.utils.KubeSettings.KubeSettingKeys;
import io.hops.hopsworks.kube.common.KubeClientService;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;

/**
 * Ships the Docker build context to an S3-compatible object store as a zip and
 * hands the build container a presigned GET URL through a Secret.
 */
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

  /**
   * Supplies the workspace paths, volume mounts and shell snippets shared with the other build
   * containers.
   */
  @EJB
  private KubeUtils kubeUtils;

  @Override
  public Container createContextContainer(String dockerFilePath, File cwd,
                                          String contextObjectName, String pushingRegistry) {
    // Steps are joined with && so the first failing step stops the shell with a nonzero exit; curl
    // -L follows redirects while fetching the presigned URL held in $BUCKET_PATH.
    StringBuilder commands = new StringBuilder();
    commands.append("curl -L -o /tmp/context.zip $BUCKET_PATH && ");
    commands.append("ls -lah /tmp && ");

    commands.append(String.format("unzip /tmp/context.zip -d %s && ", KubeUtils.VOLUME_WORKSPACE_MOUNT_PATH));

    // Called twice; a null result means no managed Docker config, and the merge step is then
    // omitted from the chain.
    if (kubeUtils.getCombineDockerConfigCommand() != null) {
      commands.append(String.format("%s && ", kubeUtils.getCombineDockerConfigCommand()));
    }

    // Writes /workspace/buildkitd.toml only when the registry is plain HTTP or pushes are
    // insecure.
    if (kubeUtils.isInsecureRegistry()) {
      commands.append(String.format("%s &&",
          kubeUtils.generateBuildKitConfigForInsecureRegistry(pushingRegistry)));
    }

    // The final listing has no trailing &&, so it closes the chain.
    commands.append(String.format("ls -lah %s", KubeUtils.VOLUME_WORKSPACE_MOUNT_PATH));

    return new ContainerBuilder()
        .withName("context")
        .withImage(settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_SIDECAR_IMAGE))
        .withCommand("sh", "-c", commands.toString())
        .withSecurityContext(contextContainerSecurityContext(settings))
        .withEnvFrom(new EnvFromSourceBuilder()
            .withSecretRef(new SecretEnvSourceBuilder()
                .withName(contextObjectName)
                .build())
            .build())
        .withVolumeMounts(kubeUtils.getVolumeMountsForDocker())
        .build();
  }

  /**
   * Uploads the zip under objectKey, then presigns a GET for the same bucket and key valid for the
   * TTL setting in minutes; for example, a TTL of 30 makes the URL usable for 30 minutes after
   * signing. Both the client and the presigner are closed by try-with-resources. On an IOException
   * the stack trace is printed and null is returned.
   */
  private String pushToBucket(Path zipPath, String objectKey) {
    try {
      // Files.size throws IOException for an unreadable file; the length is only logged.
      int length = (int) Files.size(zipPath);
      String zipPathStr = objectKey;

      LOG.log(Level.INFO, "Zipped context to {0}", zipPath);
      LOG.log(Level.INFO, "Zip size {0}", length);

      String endpoint =
          settings.getEnvString(HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_ENDPOINT);
      String region = settings.getEnvString(HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_REGION);
      String bucket = settings.getEnvString(HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_BUCKET);

      // Path-style access puts the bucket in the URL path (endpoint/bucket/key) rather than in the
      // host name, which suits custom S3-compatible endpoints.
      try (S3Client s3 = S3Client.builder()
          .endpointOverride(URI.create(endpoint))
          .region(Region.of(region))
          .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build())
          .build()) {

        s3.putObject(
            PutObjectRequest.builder().bucket(bucket).key(zipPathStr).build(),
            RequestBody.fromFile(zipPath.toFile()));

        LOG.info("Uploaded context to the S3 bucket");

        try (S3Presigner presigner = S3Presigner.builder()
            .endpointOverride(URI.create(endpoint))
            .region(Region.of(region))
            .serviceConfiguration(
                S3Configuration.builder().pathStyleAccessEnabled(true).build()
            ).build()) {

          URL url = presigner.presignGetObject(GetObjectPresignRequest.builder()
              .signatureDuration(
                  Duration.ofMinutes(settings.getInt(HopsworksSettingKeys.DOCKER_OPERATIONS_CONTEXT_URL_TTL_MINUTES)))
              .getObjectRequest(GetObjectRequest.builder().bucket(bucket).key(zipPathStr).build())
              .build()
          ).url();

          return url.toString();
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Removes the build context object of the given job.
   */
  @Override
  public void deleteExternalContext(String jobName) {
    // The boolean from deleteContext is dropped here, so a failed delete is only logged.
    deleteContext(contextObjectKey(jobName));
  }

  /**
   * Uses the trimmed configured prefix, or the Helm install namespace when that prefix is null or
   * blank, and ensures a trailing slash: an empty setting with namespace "hopsworks" gives
   * "hopsworks/", and "ctx" gives "ctx/".
   */
  private String contextPrefix() {
    String configured = settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_CONTEXT_PREFIX);
    String prefix = (configured == null || configured.trim().isEmpty())
        ? settings.getString(HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE)
        : configured.trim();
    return prefix.endsWith("/") ? prefix : prefix + "/";
  }

  @Override
  public String contextObjectKey(String jobName) {
    // With prefix "hopsworks/" and job "build-42", the key is "hopsworks/build-42-context.zip";
    // reconcileOrphanedContexts parses the job name back out of this exact shape.
    return contextPrefix() + jobName + "-context.zip";
  }

  /**
   * Sweeps the context bucket for objects whose build has gone away and that
   * are at least as old as the configured orphan threshold.
   *
   * @return the number of context objects deleted
   */
  @Override
  public int reconcileOrphanedContexts(Predicate<String> buildStillExists) {
    // Returns 0 without contacting S3 when the endpoint or bucket is unset; the region is not
    // checked.
    int deleted = 0;
    String endpoint = settings.getEnvString(HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_ENDPOINT);
    String region = settings.getEnvString(HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_REGION);
    String bucket = settings.getEnvString(HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_BUCKET);
    if (endpoint == null || endpoint.isEmpty() || bucket == null || bucket.isEmpty()) {
      return deleted;
    }

    long orphanMinutes = settings.getInt(HopsworksSettingKeys.DOCKER_OPERATIONS_CONTEXT_ORPHAN_MINUTES);

    try (S3Client s3 = S3Client.builder()
        .endpointOverride(URI.create(endpoint))
        .region(Region.of(region))
        .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build())
        .build()) {

      String prefix = contextPrefix();
      // The paginator fetches further pages as the loop advances, so every object under the prefix
      // is visited.
      for (ListObjectsV2Response page :
          s3.listObjectsV2Paginator(ListObjectsV2Request.builder().bucket(bucket).prefix(prefix).build())) {
        for (S3Object object : page.contents()) {
          String key = object.key();
          // Objects under the prefix that don't follow the context naming are left untouched.
          if (!key.endsWith("-context.zip")) {
            continue;
          }
          // Reverses contextObjectKey: "hopsworks/build-42-context.zip" with the 10-character
          // prefix "hopsworks/" yields "build-42".
          String jobName = key.substring(prefix.length(), key.length() - "-context.zip".length());
          // toMinutes truncates, so an object 59m59s old counts as 59 minutes.
          long ageMinutes = Duration.between(object.lastModified(), Instant.now()).toMinutes();
          // The age check runs first, so the predicate is only consulted for old enough objects;
          // with a threshold of 60, an object aged 59 minutes is kept even if its build is gone.
          if (ageMinutes >= orphanMinutes && !buildStillExists.test(jobName)) {
            LOG.log(Level.WARNING, "Deleting orphaned build context {0}, {1} minutes old",
                new Object[]{key, ageMinutes});
            // Only successful deletes are counted; each delete opens its own client.
            if (deleteContext(key)) {
              deleted++;
            }
          }
        }
      }
    } catch (Exception e) {
      // Any exception while listing ends the sweep, and the count of deletes made so far is still
      // returned.
      LOG.log(Level.SEVERE, "Failed to reconcile orphaned build contexts", e);
    }
    return deleted;
  }

  /**
   * Returns true on success; any exception is logged and turned into false rather than thrown.
   */
  private boolean deleteContext(String objectKey) {
    String endpoint = settings.getEnvString(HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_ENDPOINT);
    String region = settings.getEnvString(HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_REGION);
    String bucket = settings.getEnvString(HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER_S3_BUCKET);

    try (S3Client s3 = S3Client.builder()
        .endpointOverride(URI.create(endpoint))
        .region(Region.of(region))
        .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build())
        .build()) {
      s3.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(objectKey).build());
      LOG.log(Level.INFO, "Deleted context object {0}", objectKey);
      return true;
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Failed to delete context object " + objectKey
          + ". It holds the build context and must be removed; "
          + "check the bucket lifecycle rule.", e);
      return false;
    }
  }

  @Override
  public HasMetadata createDockerContext(String jobName, Path dockerContext, String namespace) throws IOException {
    // The upload happens before the Secret is built so the Secret carries the presigned URL; the
    // key is the same one deleteExternalContext later removes.
    String bucketUrl = pushToBucket(dockerContext, contextObjectKey(jobName));

    // stringData lets the API server encode the URL; the labels mark who created the Secret and
    // which builder class produced it.
    Secret secret = new SecretBuilder()
        .withStringData(new HashMap<String, String>() {
          {
            put("BUCKET_PATH", bucketUrl);
          }
        })
        .withType("Opaque")
        .withMetadata(new ObjectMetaBuilder()
            .withName(jobName + "-context")
            .withNamespace(namespace)
            .withLabels(
                new HashMap<String, String>() {
                  {
                    put(
                        kubeSettings.get(KubeSettingKeys.CREATED_BY_LABEL_NAME),
                        kubeSettings.get(KubeSettingKeys.CREATED_BY_LABEL_VALUE)
                    );
                    put("hopsworks/class", "S3DockerContextBuilder");
                  }
                })
            .build())
        .build();

    // The lambda returns null only because handleClientOp expects a value; the create call sends
    // the Secret to the given namespace.
    kubeClient.handleClientOp(
        kube -> {
          kube.secrets().inNamespace(namespace).resource(secret).create();
          return null;
        }
    );
    // Returns the locally built Secret, not the object the API server returned.
    return secret;
  }
}
