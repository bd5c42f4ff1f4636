package io.hops.hopsworks.kube.python;

import io.fabric8.kubernetes.api.model.CapabilitiesBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.hops.hopsworks.common.util.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Base for the strategies that ship a zipped Docker build context to the build pod. Subclasses
 * decide where the archive is stored and how the sidecar gets it.
 */
public abstract class DockerContextBuilder {

  public static final String CONTEXT_KEY_SUFFIX = "-context.zip";

  public enum DOCKER_CONTEXT_BUILDER {
    S3("S3"),
    CONFIGMAP("ConfigMap"),
    AUTO("Auto");

    private String builderType;

    DOCKER_CONTEXT_BUILDER(String resourceManager) {
      this.builderType = resourceManager;
    }

    public String getValue() {
      return builderType;
    }

    @Override
    public String toString() {
      return builderType;
    }

    /**
     * Matching is case-insensitive ("s3" gives S3). An unknown or null value returns null rather
     * than throwing.
     */
    public static DOCKER_CONTEXT_BUILDER fromString(String value) {
      return Arrays.stream(DOCKER_CONTEXT_BUILDER.values())
          .filter(rm -> rm.getValue().equalsIgnoreCase(value))
          .findFirst()
          .orElse(null);
    }
  }

  public abstract Container createContextContainer(
      String dockerFilePath,
      File cwd,
      String contextObjectName,
      String pushingRegistry);

  /**
   * Build the zip archive of the Docker context of the container.
   * @param dockerFilePath Path of the Docker build file
   * @param cwd Path of the current working directory
   * @return The path of the zip archive
   */
  public Path packageDockerContext(String dockerFilePath, File cwd) {
    try {
      // IOException is rethrown unchecked, so callers need not declare it.
      return zipDockerContextFolder(cwd, dockerFilePath);
    } catch (IOException e) {
      throw new RuntimeException("Failed to package the Docker context", e);
    }
  }

  public abstract HasMetadata createDockerContext(String jobName, Path dockerContext, String namespace)
      throws IOException;

  /**
   * Resolve the concrete builder that produced the given context object.
   * The default returns this builder; AutoDockerContextBuilder overrides it to route Secrets
   * carrying an S3 reference to the S3 builder.
   *
   * @param context the value returned by {@link #createDockerContext}
   * @return the builder responsible for tearing down {@code context}'s external resources
   */
  public DockerContextBuilder builderFor(HasMetadata context) {
    return this;
  }

  /**
   * The {@code jobName-context.zip} object key of the build context.
   */
  public String contextObjectKey(String jobName) {
    // Example: "build-7" gives "build-7-context.zip".
    return jobName + CONTEXT_KEY_SUFFIX;
  }

  /**
   * Scan the backing store for context objects and remove the ones whose build no longer exists.
   * The default does nothing.
   *
   * @param buildStillExists predicate over the {@code jobName} prefix of a context key
   * @return number of objects deleted
   */
  public int reconcileOrphanedContexts(java.util.function.Predicate<String> buildStillExists) {
    return 0;
  }

  /**
   * Remove the build's external artifact, if any.
   * The default is a no-op.
   */
  public void deleteExternalContext(String jobName) {
  }

  // Recursively add a file or the content of a directory to the zip
  protected void zipFile(File fileToZip, String baseDir, ZipOutputStream zos) throws IOException {
    // Directories get no entries of their own, so empty directories are absent from the archive.
    if (fileToZip.isDirectory()) {
      File[] children = fileToZip.listFiles();

      // listFiles() is null for an unreadable directory.
      // Skip rather than NPE on the for-each below.
      if (children != null) {
        for (File childFile : children) {
          zipFile(childFile, baseDir, zos);
        }
      }
      return;
    }
    FileInputStream fis = new FileInputStream(fileToZip);
    // Path relative to the context root. The +1 skips the separator. Example: baseDir "/tmp/ctx"
    // and file "/tmp/ctx/src/a.py" give "src/a.py".
    String zipFilePath = fileToZip.getPath().substring(baseDir.length() + 1);
    ZipEntry zipEntry = new ZipEntry(zipFilePath);
    zos.putNextEntry(zipEntry);

    byte[] bytes = new byte[1024];
    int length;
    // read returns -1 only at end of stream. A zero-length read writes nothing and the loop
    // continues.
    while ((length = fis.read(bytes)) >= 0) {
      zos.write(bytes, 0, length);
    }
    // Close only the per-file input stream. The shared ZipOutputStream is closed by the
    // caller's try-with-resources in zipDockerContextFolder.
    fis.close();
    zos.closeEntry();
  }

  protected Path zipDockerContextFolder(File cwd, String dockerFilePath) throws IOException {
    // Copy the Dockerfile in the current working directory
    Path dockerFile = new File(dockerFilePath).toPath();
    Path dockerFileDestination = cwd.toPath().resolve("Dockerfile");
    // Must run before zipping so the archive holds "Dockerfile" at its root. Without REPLACE,
    // Files.copy throws if cwd already has a file named Dockerfile.
    Files.copy(dockerFile, dockerFileDestination);

    // Create a tempfile for the zipfile
    Path tempDockerFile = Files.createTempFile("context-", ".zip");
    try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(tempDockerFile))) {
      zipFile(cwd, cwd.getPath(), zos);
      // finish writes the zip's central directory. Without it, the file is not a readable archive.
      zos.finish();
      return tempDockerFile;
    }
  }

  protected SecurityContext contextContainerSecurityContext(Settings settings) {
    SecurityContextBuilder scb = new SecurityContextBuilder();
    // On OpenShift no UID or GID is set and only the KILL capability is dropped.
    if (settings.getBoolean(Settings.HopsworksSettingKeys.OPENSHIFT)) {
      // Do not run as a specific UID on OpenShift
      scb.withCapabilities(new CapabilitiesBuilder().addToDrop("KILL").build());
    } else {
      // Both user and group take the YARN_APP_UID value.
      scb.withRunAsUser(settings.getLong(
          Settings.HopsworksSettingKeys.YARN_APP_UID))
          .withRunAsGroup(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID));
    }
    return scb.build();
  }

}
