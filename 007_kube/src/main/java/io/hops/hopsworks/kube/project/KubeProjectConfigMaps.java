package io.hops.hopsworks.kube.project;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The project's copies of the platform's Hadoop and Spark configuration, as ConfigMaps of the
 * project namespace that the project's pods mount at {@link Settings#getHadoopConfDir()} and
 * {@link Settings#getSparkConfDir()}. Each holds one entry per file of that directory (e.g.
 * core-site.xml, hdfs-site.xml, log4j2.properties; spark-defaults.conf), named after the file.
 * A reload rewrites them from the directories as they are now.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeProjectConfigMaps {

  private static final Logger LOGGER = Logger.getLogger(KubeProjectConfigMaps.class.getName());

  /** Files larger than this are not configuration and are left out (a ConfigMap holds 1 MiB at most). */
  private static final long MAX_FILE_BYTES = 512 * 1024;

  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private KubeSettings kubeSettings;
  @EJB
  private Settings settings;

  /** E.g. "demo-hadoop-config" for project demo. */
  public String getHadoopConfigMapName(Project project) {
    return baseName(project) + "-hadoop-config";
  }

  /** E.g. "demo-spark-config" for project demo. */
  public String getSparkConfigMapName(Project project) {
    return baseName(project) + "-spark-config";
  }

  public void reloadConfigMaps(Project project) throws IOException {
    // Hadoop is written first, so an IOException there leaves the Spark ConfigMap as it was.
    reloadHadoopConfigMaps(project);
    reloadSparkConfigMaps(project);
  }

  public void reloadHadoopConfigMaps(Project project) throws IOException {
    write(project, getHadoopConfigMapName(project), settings.getHadoopConfDir());
  }

  private void reloadSparkConfigMaps(Project project) throws IOException {
    write(project, getSparkConfigMapName(project), settings.getSparkConfDir());
  }

  private void write(Project project, String name, String directory) throws IOException {
    // The data is rebuilt whole from the directory on every reload, not merged with what the
    // ConfigMap held.
    ConfigMap configMap = new ConfigMapBuilder()
      .withNewMetadata()
      .withName(name)
      .withNamespace(project.getNamespace())
      .addToLabels(kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_NAME),
        kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_VALUE))
      .endMetadata()
      .withData(readFiles(Paths.get(directory)))
      .build();
    kubeClientService.createOrReplaceConfigMap(configMap, project.getNamespace());
  }

  /**
   * The text files directly in the directory, by name. A missing directory gives no entries (a
   * warning is logged), so the pods still get their, empty, configuration.
   */
  static Map<String, String> readFiles(Path directory) throws IOException {
    // A TreeMap keeps the entries ordered by file name, so an unchanged directory gives the same
    // data each time.
    Map<String, String> files = new TreeMap<>();
    if (!Files.isDirectory(directory)) {
      LOGGER.log(Level.WARNING, "Configuration directory {0} is not there; its ConfigMap is left empty", directory);
      return files;
    }
    List<Path> paths;
    try (Stream<Path> listing = Files.list(directory)) {
      // Only regular files directly in the directory are taken; subdirectories are skipped.
      paths = listing.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
    for (Path path : paths) {
      String fileName = path.getFileName().toString();
      // Each file may be at most 512 KiB (524,288 bytes). Its name must consist of ConfigMap key
      // characters, so a name with a space or '~' is left out.
      if (Files.size(path) > MAX_FILE_BYTES || !fileName.matches("[-._a-zA-Z0-9]+")) {
        LOGGER.log(Level.FINE, "Leaving {0} out of the configuration ConfigMap", path);
        continue;
      }
      try {
        files.put(fileName, Files.readString(path, StandardCharsets.UTF_8));
      } catch (MalformedInputException e) {
        LOGGER.log(Level.FINE, "Leaving {0} out of the configuration ConfigMap: not UTF-8 text", path);
      }
    }
    return files;
  }

  private static String baseName(Project project) {
    // E.g. "My_Project!" gives "my-project": other characters become '-', then dashes at both ends
    // are dropped.
    String name = project.getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-")
      .replaceAll("^-+", "").replaceAll("-+$", "");
    // A name made only of such characters, e.g. "__", would give an empty name, so the project id
    // is used instead, e.g. "project-12".
    return name.isEmpty() ? "project-" + project.getId() : name;
  }
}
