/*
 * Builds the Kubernetes pieces that replace the rss client jar in a Spark image with a copy taken
 * from the environment's image: an emptyDir volume, an init container that copies the jar into it,
 * and a mount that lays that single file over the jar in the Spark jars directory.
 * executorPodTemplate renders the same pieces as a YAML pod template string. The volume name, the
 * swap directory and the versioned jar file name are repeated as literals in each builder and in
 * the YAML, so a change to one must be mirrored in the others, or the mount finds no file.
 */
package io.hops.hopsworks.kube.common;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSource;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.util.SparkConfigurationUtil;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.persistence.entity.python.Environment;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the volume, mount and init container that swap the rss client jar in Spark pods.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeRssClientUtils {
  @EJB
  private Settings settings;
  @EJB
  private ProjectUtils projectUtils;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;

  /** True for Spark 3.5 environments, whose rss client jar gets swapped. */
  public boolean replacesBakedClient(Environment environment) {
    return SparkConfigurationUtil.isSpark35Environment(environment);
  }

  /**
   * An emptyDir starts empty with each pod, so the jar exists only after the init container has
   * copied it in.
   */
  public Volume volume() {
    return new VolumeBuilder()
      .withName("rss-client-volume")
      .withEmptyDir(new EmptyDirVolumeSource())
      .build();
  }

  /**
   * subPath mounts just the one file over the existing jar; with a SPARK_DIR of "/srv/spark" the
   * path becomes "/srv/spark/jars/rss-client-spark3-shaded-0.10.1.jar", and read-only stops the
   * container from changing it.
   */
  public VolumeMount volumeMount() {
    return new VolumeMountBuilder()
      .withName("rss-client-volume")
      .withMountPath(settings.getString(Settings.HopsworksSettingKeys.SPARK_DIR)
        + "/jars/rss-client-spark3-shaded-0.10.1.jar")
      .withSubPath("rss-client-spark3-shaded-0.10.1.jar")
      .withReadOnly(true)
      .build();
  }

  public Container initContainer(Environment environment, ResourceRequirements resources)
      throws ServiceDiscoveryException, PythonException {
    // The image is resolved from the environment and the Spark base image setting, so the copied
    // jar comes from that environment's image.
    String image = ProjectUtils.getFullDockerImageName(environment,
      settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_SPARK),
      serviceDiscoveryController,
      settings,
      true);
    return new ContainerBuilder()
      .withName("rss-client-init")
      .withImage(image)
      .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
      .withCommand("cp",
        "/srv/hops/rss-client-compat/rss-client-spark3-shaded.jar",
        "/srv/hops/rss-client-swap/rss-client-spark3-shaded-0.10.1.jar")
      .withVolumeMounts(new VolumeMountBuilder()
        .withName("rss-client-volume")
        .withMountPath("/srv/hops/rss-client-swap")
        .build())
      .withSecurityContext(securityContext())
      .withResources(resources)
      .build();
  }

  private SecurityContext securityContext() {
    SecurityContextBuilder securityContext = new SecurityContextBuilder();
    // On OpenShift no runAsUser is set and the security context stays empty; elsewhere the
    // container runs as the configured YARN application UID.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.OPENSHIFT)) {
      securityContext.withRunAsUser(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID));
    }
    return securityContext.build();
  }

  /**
   * YAML executor pod template: an init container stages the client jar into a volume that is mounted over
   * the jar in the Spark jars directory of the executor.
   */
  public String executorPodTemplate(Environment environment) throws ServiceDiscoveryException, PythonException {
    // Builds the real init container first, so the YAML reuses its image, pull policy, command,
    // resources and security context instead of recomputing them.
    Container init = initContainer(environment, kubeSchedulingUtils.getJobInitContainerRequirements());
    VolumeMount mount = volumeMount();
    // Hand-built YAML whose indentation is significant; the executor entry only adds the volume
    // mount to the container named spark-kubernetes-executor.
    return "apiVersion: v1\n"
      + "kind: Pod\n"
      + "spec:\n"
      + "  volumes:\n"
      + "    - name: rss-client-volume\n"
      + "      emptyDir: {}\n"
      + "  initContainers:\n"
      + "    - name: " + init.getName() + "\n"
      + "      image: " + init.getImage() + "\n"
      + "      imagePullPolicy: " + init.getImagePullPolicy() + "\n"
      + "      command: [" + String.join(", ", quoted(init.getCommand())) + "]\n"
      + resourcesBlock(init.getResources(), "      ")
      + securityContextBlock(init.getSecurityContext(), "      ")
      + "      volumeMounts:\n"
      + "        - name: rss-client-volume\n"
      + "          mountPath: /srv/hops/rss-client-swap\n"
      + "  containers:\n"
      + "    - name: spark-kubernetes-executor\n"
      + "      volumeMounts:\n"
      + "        - name: rss-client-volume\n"
      + "          mountPath: " + mount.getMountPath() + "\n"
      + "          subPath: " + mount.getSubPath() + "\n"
      + "          readOnly: true\n";
  }

  private static String securityContextBlock(SecurityContext securityContext, String indent) {
    // No block is written when no runAsUser was set, which is the OpenShift case in
    // securityContext().
    if (securityContext == null || securityContext.getRunAsUser() == null) {
      return "";
    }
    return indent + "securityContext:\n"
      + indent + "  runAsUser: " + securityContext.getRunAsUser() + "\n";
  }

  private static String resourcesBlock(ResourceRequirements resources, String indent) {
    if (resources == null) {
      return "";
    }
    String requests = quantities("requests", resources.getRequests(), indent);
    String limits = quantities("limits", resources.getLimits(), indent);
    // The resources key is left out entirely when neither requests nor limits have entries, rather
    // than written with nothing under it.
    if (requests.isEmpty() && limits.isEmpty()) {
      return "";
    }
    return indent + "resources:\n" + requests + limits;
  }

  private static String quantities(String name, Map<String, Quantity> values, String indent) {
    if (values == null || values.isEmpty()) {
      return "";
    }
    StringBuilder block = new StringBuilder(indent + "  " + name + ":\n");
    // The TreeMap sorts keys so the output is stable, for example cpu before memory; values are
    // quoted so a quantity such as 500m stays a string in YAML.
    new TreeMap<>(values).forEach(
      (key, value) -> block.append(indent).append("    ").append(key).append(": \"").append(value).append("\"\n"));
    return block.toString();
  }

  private static String[] quoted(List<String> values) {
    // Wraps each value in double quotes without escaping, so it relies on command parts that
    // contain no quote characters.
    return values.stream().map(v -> "\"" + v + "\"").toArray(String[]::new);
  }
}
