/*
 * Builds the Kubernetes pieces shared by the Docker build pods: a hardened container security
 * context, image pull secret references, the workspace and docker-config volume mounts, the pip/uv
 * config volume, and shell snippets that merge registry credentials and write a BuildKit registry
 * config. Outputs depend on Settings read at each call. The managed-registry check decides whether
 * the docker-config mount and the credential merge command appear, and the registry HTTP/insecure
 * flags shape the BuildKit config. The shell snippets assume the workspace volume is at /workspace
 * and docker-config at /docker-config, matching the mounts built here.
 */
package io.hops.hopsworks.kube.python;

import com.google.common.annotations.VisibleForTesting;

import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.LocalObjectReference;
import io.fabric8.kubernetes.api.model.LocalObjectReferenceBuilder;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeUtils {

  /**
   * These names and paths must match the paths embedded in the shell commands built below; the bin
   * directory lies inside the workspace volume, so files copied there live on that volume.
   */
  public static final String VOLUME_WORKSPACE_NAME = "workspace";
  public static final String VOLUME_WORKSPACE_MOUNT_PATH = "/workspace";
  public static final String VOLUME_WORKSPACE_BIN_PATH = VOLUME_WORKSPACE_MOUNT_PATH + "/bin";

  public static final String VOLUME_DOCKER_CONFIG_NAME = "docker-config";
  public static final String VOLUME_DOCKER_CONFIG_MOUNT_PATH = "/docker-config";

  public static final String JOB_NAME_LABEL = "batch.kubernetes.io/job-name";

  /**
   * Injected by the EJB container in normal use; the protected constructor sets it directly
   * instead.
   */
  @EJB
  public Settings settings;

  public KubeUtils() {}

  /**
   * Lets tests supply a Settings instance without EJB injection.
   */
  @VisibleForTesting
  protected KubeUtils(Settings settings) {
    this.settings = settings;
  }

  /**
   * Non-root, no privilege escalation, all capabilities dropped and the RuntimeDefault seccomp
   * profile are set in every case; only the user and group vary with the settings.
   */
  public SecurityContext buildHardenedContainerSecurityContext() {
    SecurityContextBuilder scBuilder = new SecurityContextBuilder()
        .withRunAsNonRoot(true)
        .withAllowPrivilegeEscalation(false)
        .withNewCapabilities()
          .withDrop("ALL")
        .endCapabilities()
        .withNewSeccompProfile()
          .withType("RuntimeDefault")
        .endSeccompProfile();

    // When OPENSHIFT is true, no user or group is set and both are left to the cluster; otherwise
    // both runAsUser and runAsGroup take the YARN app UID value.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.OPENSHIFT)) {
      scBuilder.withRunAsUser(settings.getLong(HopsworksSettingKeys.YARN_APP_UID))
          .withRunAsGroup(settings.getLong(HopsworksSettingKeys.YARN_APP_UID));
    }

    return scBuilder.build();
  }

  /**
   * Builds one reference per configured secret name, in the same order; an empty name list yields
   * an empty array.
   */
  public LocalObjectReference[] getImagePullSecrets() {
    String[] pullSecretNames = this.settings.getDockerOperationsImagePullSecrets();
    LocalObjectReference[] pullSecrets = new LocalObjectReference[pullSecretNames.length];

    for (int i = 0; i < pullSecretNames.length; i++) {
      pullSecrets[i] = new LocalObjectReferenceBuilder().withName(pullSecretNames[i]).build();
    }

    return pullSecrets;
  }

  /**
   * jq -s reads every file under /docker-config into one array and deep-merges it left to right
   * with *, so a key in a later file overrides an earlier one, writing /workspace/config.json; it
   * then creates /workspace/bin and copies the docker-credential-* helpers into it. Returns null
   * when integration is off, so callers must check before appending.
   */
  public String getCombineDockerConfigCommand() {
    if (canIntegrateManagedDockerConfig()) {
      return String.format(
          "jq -s 'reduce .[] as $item ({}; . * $item)' %s/* > %s/config.json " +
              " && mkdir %s && cp -r /usr/local/bin/docker-credential-* %s/ ",
          VOLUME_DOCKER_CONFIG_MOUNT_PATH,
          VOLUME_WORKSPACE_MOUNT_PATH,
          VOLUME_WORKSPACE_BIN_PATH,
          VOLUME_WORKSPACE_BIN_PATH);
    }

    return null;
  }

  /**
   * The workspace mount is always present; the docker-config mount is added as the second element
   * only under the same condition that enables the merge command, so both stay consistent.
   */
  public VolumeMount[] getVolumeMountsForDocker() {
    if (canIntegrateManagedDockerConfig()) {
      VolumeMount workspaceMount = new VolumeMountBuilder()
          .withName(VOLUME_WORKSPACE_NAME)
          .withMountPath(VOLUME_WORKSPACE_MOUNT_PATH)
          .build();

      VolumeMount dockerSecretsMount = new VolumeMountBuilder()
          .withName(VOLUME_DOCKER_CONFIG_NAME)
          .withMountPath(VOLUME_DOCKER_CONFIG_MOUNT_PATH)
          .build();

      return new VolumeMount[]{workspaceMount, dockerSecretsMount};
    }
    return new VolumeMount[] {
        new VolumeMountBuilder()
            .withName(VOLUME_WORKSPACE_NAME)
            .withMountPath(VOLUME_WORKSPACE_MOUNT_PATH)
            .build()
    };
  }

  /**
   * True only if the managed registry flag is on and at least one managed Docker secret is
   * configured.
   */
  public boolean canIntegrateManagedDockerConfig() {
    return settings.getBoolean(HopsworksSettingKeys.MANAGED_DOCKER_REGISTRY)
        && settings.getDockerOperationsManagedDockerSecrets().length > 0;
  }

  public String getBuildKitDTomlPath() {
    return String.format("%s/buildkitd.toml", VOLUME_WORKSPACE_MOUNT_PATH);
  }

  public boolean isRegistryHttp() { return settings.getBoolean(HopsworksSettingKeys.DOCKER_OPERATIONS_REGISTRY_HTTP); }

  public boolean isPushInsecure() { return settings.getBoolean(HopsworksSettingKeys.DOCKER_OPERATIONS_PUSH_INSECURE); }

  public boolean isInsecureRegistry() { return isPushInsecure() || isRegistryHttp(); }

  /**
   * Uses the text before the first slash as the host, so "registry.local:5000/proj/img" gives
   * "registry.local:5000". With both flags on, the table gets http = true and insecure = true
   * lines. The result is an echo command that writes /workspace/buildkitd.toml. With neither flag
   * on, only the table header is written, which is why callers check isInsecureRegistry first.
   */
  public String generateBuildKitConfigForInsecureRegistry(String pushingRegistry) {
    String registryHost = pushingRegistry.split("/")[0];

    StringBuilder config = new StringBuilder(String.format("[registry.\"%s\"]\\n", registryHost));

    if (isRegistryHttp()) {
      config.append(" http = true\\n");
    }

    if (isPushInsecure()) {
      config.append(" insecure = true\\n");
    }

    return String.format("echo '%s' >  %s", config, getBuildKitDTomlPath());
  }

  /**
   * Both mounts read single keys from the same "pip-conf" volume via subPath, placing pip.conf at
   * /etc/pip.conf and uv.toml at /etc/uv/uv.toml read-only; the pod also needs getPypiConfigVolume
   * so the volume name resolves.
   */
  public List<VolumeMount> getPypiConfigVolumeMounts() {
    return List.of(
        new VolumeMountBuilder()
            .withName("pip-conf")
            .withReadOnly(true)
            .withMountPath("/etc/pip.conf")
            .withSubPath("pip.conf")
            .build(),
        new VolumeMountBuilder()
            .withName("pip-conf")
            .withReadOnly(true)
            .withMountPath("/etc/uv/uv.toml")
            .withSubPath("uv.toml")
            .build());
  }

  /**
   * Backs the "pip-conf" mounts with the ConfigMap of the same name in the pod's namespace.
   */
  public Volume getPypiConfigVolume() {
    return new VolumeBuilder()
        .withName("pip-conf")
        .withConfigMap(new ConfigMapVolumeSourceBuilder()
            .withName("pip-conf")
            .build())
        .build();
  }
}
