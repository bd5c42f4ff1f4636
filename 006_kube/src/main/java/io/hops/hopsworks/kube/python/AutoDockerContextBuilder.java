package io.hops.hopsworks.kube.python;

import com.google.common.annotations.VisibleForTesting;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.Secret;
import io.hops.hopsworks.common.util.Settings;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Chooses where the context of the docker build is stored.
 * Contexts small enough to fit in a Kubernetes Secret are stored there,
 * larger ones are stored in S3.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class AutoDockerContextBuilder extends DockerContextBuilder {

  private final static Logger LOG = Logger.getLogger(CMDockerContextBuilder.class.getName());

  /**
   * 716800 bytes is 700 KiB of zip. Secret data is base64, which grows it by 4/3: 716800 becomes
   * about 955733 bytes, under the 1 MiB Kubernetes object limit.
   */
  public final static long MAX_CONFIGMAP_SIZE = 716800L; // bytes

  @EJB
  public S3DockerContextBuilder builderS3;
  @EJB
  public CMDockerContextBuilder builderCM;
  @EJB
  public Settings settings;

  private static final String S3_CONTEXT_KEY = "BUCKET_PATH";

  public AutoDockerContextBuilder() {
  }

  /** this will bypass the ejb context, it is required for unit tests */
  @VisibleForTesting
  protected AutoDockerContextBuilder(CMDockerContextBuilder builderCM, Settings settings) {
    // builderS3 is not set by this constructor. Only paths that use builderCM work on an instance
    // built this way.
    this.builderCM = builderCM;
    this.settings = settings;
  }

  @Override
  public Container createContextContainer(
      String dockerFilePath,
      java.io.File cwd,
      String contextObjectName,
      String pushingRegistry) {
    // Always throws. The sidecar depends on which builder produced the context, so resolve it
    // through builderFor first.
    throw new IllegalStateException(
        "AutoDockerContextBuilder cannot build a sidecar without the context object it belongs to; "
            + "call builderFor(context) first");
  }

  @Override
  public HasMetadata createDockerContext(String jobName, Path dockerContext, String namespace) throws IOException {
    long size = Files.size(dockerContext);
    DockerContextBuilder chosen;
    // A context of exactly MAX_CONFIGMAP_SIZE bytes goes to S3.
    if (size >= MAX_CONFIGMAP_SIZE) {
      LOG.log(Level.INFO, "Docker context is too large to store in a " + "Kubernetes object, using S3");
      chosen = builderS3;
    } else {
      LOG.log(Level.INFO, "Sending context to a Secret");
      chosen = builderCM;
    }
    return chosen.createDockerContext(jobName, dockerContext, namespace);
  }

  @Override
  public DockerContextBuilder builderFor(HasMetadata context) {
    // Does the Secret carry an S3 reference rather than an inline payload? Secrets have two data
    // maps (base64-encoded data and plain stringData), so check both.
    if (context instanceof Secret) {
      Secret s = (Secret) context;
      boolean fromS3 = (s.getData() != null && s.getData().containsKey(S3_CONTEXT_KEY))
          || (s.getStringData() != null && s.getStringData().containsKey(S3_CONTEXT_KEY));
      if (fromS3) {
        return builderS3;
      }
    }
    // Non-Secret contexts, and Secrets without BUCKET_PATH, are treated as inline payloads.
    return builderCM;
  }

  @Override
  public void deleteExternalContext(String jobName) {
    // Always delegates to S3, whichever builder produced the context.
    builderS3.deleteExternalContext(jobName);
  }

  @Override
  public int reconcileOrphanedContexts(java.util.function.Predicate<String> buildStillExists) {
    // Delegate so the orphan sweep can clean up S3 objects no build references anymore.
    // CMDockerContextBuilder doesn't override — default no-op.
    return builderS3.reconcileOrphanedContexts(buildStillExists);
  }

}
