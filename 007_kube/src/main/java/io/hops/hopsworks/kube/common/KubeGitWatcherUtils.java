package io.hops.hopsworks.kube.common;

import com.google.common.annotations.VisibleForTesting;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds the sidecar that polls a git remote and asks for a redeploy when the checked-out commit
 * falls behind.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeGitWatcherUtils {

  public static final String GIT_WATCHER_CONTAINER = "git-watcher";

  /** Metadata annotation holding the deployed git commit. */
  public static final String GIT_COMMIT_ANNOTATION_NAME = "hops.works/git-commit";

  /** Accepted format for a git commit hash, short or long. */
  private static final Pattern GIT_COMMIT_PATTERN = Pattern.compile("[0-9a-fA-F]{7,64}");

  /**
   * Returns true when the commit string is a git object name in the hex, short or long format
   * (7-64 characters).
   */
  public static boolean isValidCommit(String commit) {
    // Both null and non-hex input are rejected; a 6-character hash fails because the pattern needs
    // at least 7.
    return commit != null && GIT_COMMIT_PATTERN.matcher(commit).matches();
  }

  private static final String REQUESTS_VERIFY_ENV = "REQUESTS_VERIFY";

  @EJB
  private Settings settings;

  @EJB
  private KubeClientService kubeClientService;

  @EJB
  private ProjectUtils projectUtils;

  /**
   * Builds the git-watcher sidecar container. It compares the commit reported by the remote
   * repository (ls-remote) with the commit checked out in the workspace (rev-parse) and requests
   * an authenticated sync whenever they diverge.
   */
  public Container buildGitWatcherContainer(List<EnvVar> envVars, List<VolumeMount> volumeMounts,
                                            SecurityContext securityContext, String workspaceDir,
                                            String syncUrl, String authHeaderValue)
      throws ServiceDiscoveryException, PythonException {
    // Requests and limits are set from the same configuration, so the sidecar gets a fixed CPU and
    // memory share.
    DockerResourcesConfiguration watcherResources = new DockerResourcesConfiguration(
        BigDecimal.valueOf(settings.getDouble(Settings.HopsworksSettingKeys.GIT_WATCHER_CPU)),
        settings.getInt(Settings.HopsworksSettingKeys.GIT_WATCHER_MEMORY_MB), 0);
    ResourceRequirements resourceRequirements =
        kubeClientService.buildResourceRequirements(watcherResources, watcherResources);

    return new ContainerBuilder()
        .withName(GIT_WATCHER_CONTAINER)
        .withImage(projectUtils.getFullDockerImageName(null,
            settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_PYTHON), true))
        .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
        .withCommand("/bin/bash", "-c")
        .withArgs(buildGitWatcherCommand(settings.getInt(Settings.HopsworksSettingKeys.GIT_SYNC_POLL_INTERVAL_SECONDS),
            workspaceDir, syncUrl, authHeaderValue))
        .withEnv(envVars)
        .withVolumeMounts(volumeMounts)
        .withResources(resourceRequirements)
        .withSecurityContext(securityContext)
        .build();
  }

  /** The watch loop. Split out of {@link #buildGitWatcherContainer} so the script is testable. */
  @VisibleForTesting
  String buildGitWatcherCommand(int pollIntervalSeconds, String workspaceDir, String syncUrl,
                                String authHeaderValue) {
    // Values below 1 are clamped, because the poll interval is also the modulus in the startup
    // stagger and zero would make that arithmetic fail.
    int effectivePollInterval = Math.max(1, pollIntervalSeconds);
    // syncUrl, workspaceDir and authHeaderValue are pasted straight into the shell text, so any
    // quote or space in them changes the script.
    return String.join("\n", List.of(
        // Strict mode without -e: a failed network call must only skip a poll, never kill the sidecar.
        "set -u",
        // Set up the git credentials (GIT_CREDENTIALS) so private repositories can be read.
        "if [ -x /usr/local/bin/setup_git_credentials.sh ]; then /bin/bash /usr/local/bin/setup_git_credentials.sh; fi",
        "SYNC_URL=\"" + syncUrl + "\"",
        "POLL_INTERVAL=" + effectivePollInterval,
        // Convert the per-user trust store to a PEM CA file for curl, if the certificates are available.
        "CA_FILE=\"\"",
        "CERT_DIR=\"${MATERIAL_DIRECTORY:-${CERTS_DIR:-}}\"",
        "if [ -n \"${CERT_DIR}\" ] && [ -n \"${HADOOP_USER_NAME:-}\" ]; then",
        "  TSTORE=\"${CERT_DIR}/${HADOOP_USER_NAME}__tstore.jks\"",
        "  KEY_FILE=\"${CERT_DIR}/${HADOOP_USER_NAME}__cert.key\"",
        "  PEM_DIR=\"${TMPDIR:-/tmp}/hopsworks-ca\"",
        "  if [ -f \"$TSTORE\" ] && [ -f \"$KEY_FILE\" ] && mkdir -p \"$PEM_DIR\"; then",
        "    STORE_PASS=$(cat \"$KEY_FILE\")",
        "    if keytool -importkeystore -noprompt -srckeystore \"$TSTORE\" -destkeystore \"$PEM_DIR/tstore.p12\""
            + " -deststoretype PKCS12 -srcstorepass \"$STORE_PASS\" -deststorepass \"$STORE_PASS\" >/dev/null 2>&1"
            + " && openssl pkcs12 -nokeys -legacy -in \"$PEM_DIR/tstore.p12\" -out \"$PEM_DIR/root_ca.pem\""
            + " -passin file:\"$KEY_FILE\" >/dev/null 2>&1; then",
        "      CA_FILE=\"$PEM_DIR/root_ca.pem\"",
        "    else",
        "      echo \"Could not convert $TSTORE to PEM\" >&2",
        "    fi",
        "    rm -f \"$PEM_DIR/tstore.p12\"",
        "  fi",
        "fi",
        "curl_tls_opts() {",
        "  if [ \"${REQUESTS_VERIFY:-true}\" = \"false\" ]; then echo \"-k\"; return; fi",
        "  if [ -n \"${CA_FILE:-}\" ] && [ -f \"${CA_FILE}\" ]; then",
        "    echo \"--cacert ${CA_FILE}\"; return",
        "  fi",
        "  if [ -n \"${LIBHDFS_ROOT_CA_BUNDLE:-}\" ] && [ -f \"${LIBHDFS_ROOT_CA_BUNDLE}\" ]; then",
        "    echo \"--cacert ${LIBHDFS_ROOT_CA_BUNDLE}\"; return",
        "  fi",
        // No CA file found: curl falls back to the system trust store.
        "  echo \"No readable CA bundle; verifying with the system trust store\" >&2",
        "}",
        // Stagger the replicas so every sidecar does not poll at the same time.
        "sleep $((RANDOM % POLL_INTERVAL))",
        "while true; do",
        "  if [ -n \"${APP_GIT_BRANCH:-}\" ]; then",
        "    remote=$(git ls-remote \"${APP_GIT_URL}\" \"refs/heads/${APP_GIT_BRANCH}\" 2>/dev/null | cut -f1)",
        "  else",
        "    remote=$(git ls-remote \"${APP_GIT_URL}\" HEAD 2>/dev/null | cut -f1)",
        "  fi",
        "  local=$(git -C " + workspaceDir + " rev-parse HEAD 2>/dev/null)",
        "  if [ -n \"${remote:-}\" ] && [ -n \"${local:-}\" ] && [ \"$remote\" != \"$local\" ]; then",
        "    echo \"New commit on remote branch: ${remote} (running: ${local}), requesting redeploy\"",
        "    curl -sS -m 30 $(curl_tls_opts) -X POST \"$SYNC_URL\" -H \"Authorization: "
            + authHeaderValue + "\" -H \"Content-Type: application/json\" -d \"{\\\"commit\\\":\\\"${remote}\\\"}\""
            + " || true",
        "    echo \"\"",
        "  fi",
        "  sleep $POLL_INTERVAL",
        "done"));
  }
}
