package io.hops.hopsworks.common.python.environment;

import com.google.common.base.Strings;

import freemarker.template.TemplateException;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.python.library.NpmLibraryValidator;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.util.TemplateEngine;
import io.hops.hopsworks.common.util.templates.python.DockerCustomCommandsTemplateBuilder;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.jupyter.config.GitBackend;
import io.hops.hopsworks.persistence.entity.python.CondaCommands;
import io.hops.hopsworks.persistence.entity.python.CondaInstallType;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * With TransactionAttributeType.NEVER these methods run outside any container transaction, and a
 * caller that already holds one gets an exception from the container.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class DockerFileController {

  private static final Logger LOG = Logger.getLogger(DockerFileController.class.getName());

  private static final String DOCKER_HOST_NETWORK_OPT = "--network=host";
  // Disables layer reuse for the build
  private static final String DOCKER_NO_CACHE_OPT = "--no-cache";
  // The system CA bundle that update-ca-certificates writes.
  private static final String SYSTEM_CA_BUNDLE = "/etc/ssl/certs/ca-certificates.crt";

  // Index configuration, passed to the build as build secrets so that credentials embedded in
  // pip's extra-index-url or conda's channel URLs are not written into an image layer.
  public static final String SECRET_ID_CONDARC = "hopsworks-condarc";
  /**
   * Each SECRET_ID_* value is repeated literally as id= in its *_SECRET_MOUNT string below, so
   * changing one means changing the other.
   */
  public static final String SECRET_ID_PIP_CONF = "hopsworks-pip-conf";
  public static final String SECRET_ID_UV_TOML = "hopsworks-uv-toml";
  /**
   * A netrc file for authenticated HTTP package sources.
   */
  public static final String SECRET_ID_NETRC = "hopsworks-netrc";
  /**
   * An apt auth.conf.d snippet, for authenticated apt repositories.
   */
  public static final String SECRET_ID_APT_AUTH = "hopsworks-apt-auth";
  public static final String SECRET_ID_GIT_TOKEN = "hopsworks-git-token";

  /**
   * Value prefix that marks a custom-command environment variable as a reference to a secret of the
   * installing user rather than a literal value.
   */
  public static final String USER_SECRET_PREFIX = "secret:";
  /** Prefix of the build secret that carries a referenced user secret. */
  private static final String USER_SECRET_ID_PREFIX = "hopsworks-user-";
  /** Where the git token build secret is mounted. */
  private static final String GIT_TOKEN_PATH = "/run/secrets/hopsworks-git-token";

  // Build secret mounts for the index configuration, package auth and the git token.
  private static final String CONDARC_SECRET_MOUNT =
      " --mount=type=secret,id=hopsworks-condarc,target=/etc/conda/.condarc";
  private static final String PIP_CONF_SECRET_MOUNT =
      " --mount=type=secret,id=hopsworks-pip-conf,target=/etc/pip.conf";
  private static final String UV_TOML_SECRET_MOUNT =
      " --mount=type=secret,id=hopsworks-uv-toml,target=/etc/uv/uv.toml";
  private static final String NETRC_SECRET_MOUNT =
      " --mount=type=secret,id=hopsworks-netrc,target=/etc/netrc";
  private static final String APT_AUTH_SECRET_MOUNT =
      " --mount=type=secret,id=hopsworks-apt-auth,target=/etc/apt/auth.conf.d/hopsworks.conf";
  /**
   * With no target=, BuildKit mounts the secret at /run/secrets/<id>, which is GIT_TOKEN_PATH.
   */
  private static final String GIT_TOKEN_SECRET_MOUNT =
      " --mount=type=secret,id=hopsworks-git-token";

  // Legacy bind mounts, used only when the builder does not support build secrets.
  private static final String CONDARC_BIND_MOUNT =
      " --mount=type=bind,source=.condarc,target=/etc/conda/.condarc";
  /**
   * Bind sources are paths inside baseDir, as written by stageIndexConfig and
   * stageAndMountPackageAuth.
   */
  private static final String PIP_CONF_BIND_MOUNT =
      " --mount=type=bind,source=.pip/pip.conf,target=/etc/pip.conf";
  private static final String UV_TOML_BIND_MOUNT =
      " --mount=type=bind,source=uv.toml,target=/etc/uv/uv.toml";
  private static final String NETRC_BIND_MOUNT =
      " --mount=type=bind,source=.netrc,target=/etc/netrc";
  private static final String APT_AUTH_BIND_MOUNT =
      " --mount=type=bind,source=apt-auth.conf,target=/etc/apt/auth.conf.d/hopsworks.conf";

  /**
   * Used both as the cache mount target in uvCacheMount and as UV_CACHE_DIR in pipInstall; the two
   * must stay equal.
   */
  public static final String UV_CACHE_DIR = "/var/cache/hopsworks/uv";
  // Bounding user-controlled strings that reach the build context and the docker command line.
  private static final Pattern ENV_VAR_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");
  // Custom command artifact names are interpolated into the custom-command script. Keep this to
  // ordinary file names so shell metacharacters and path structure are ignored.
  private static final Pattern ARTIFACT_NAME_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._+-]{0,254}");
  /**
   * Group 1 is the user and group 2 the password. A URL matches only when both are present before
   * the @.
   */
  private static final Pattern URL_CREDENTIAL_PATTERN =
      Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://([^/\\s:@]+):([^/\\s@]+?)@");
  // Text-shaped artifacts are scanned before they enter the build.
  private static final Pattern SCANNABLE_ARTIFACT_PATTERN =
      Pattern.compile("(?i).*\\.(txt|ya?ml|cfg|conf|ini|in|sh|env)$");
  private static final Pattern CREDENTIAL_NAME_PATTERN =
      Pattern.compile("(?i).*(token|secret|password|passwd|api[_-]?key|access[_-]?key|credential|private[_-]?key).*");
  // Token vendor prefixes and private key headers. This is intentionally heuristic: it only
  // produces a warning, so valid package extras or repository names never fail a build.
  private static final Pattern CREDENTIAL_VALUE_PATTERN = Pattern.compile(
      "(ghp_|gho_|ghu_|ghs_|ghr_|github_pat_|glpat-|xox[baprs]-|" +
          "AKIA|ASIA|sk-|AIza)\\S+|-----BEGIN [A-Z ]*PRIVATE KEY-----");

  @EJB
  private Settings settings;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private SecretsController secretsController;
  @EJB
  private TemplateEngine templateEngine;

  /**
   * The npm cache and every cache a script declares are mounted under this root.
   */
  private static final String BUILD_CACHE_ROOT = "/var/cache/hopsworks/build";
  public static final String BUILD_CACHE_VAR = "HOPSWORKS_BUILD_CACHE";
  public static final String BUILD_HERMETIC_VAR = "HOPSWORKS_BUILD_HERMETIC";

  public File createTmpDir(Environment environment) {
    // One directory per project and environment. The result of mkdirs is not checked, and an
    // existing directory is reused with its contents, which stagedCaCertNames, hasNetrc and the
    // docker_commands_generated check all see.
    File tmpDir = new File("/tmp/docker/"
        + environment.getProject().getName() + "/"
        + environment.getName());
    tmpDir.mkdirs();
    return tmpDir;
  }

  public static class BuildImageDetails {
    public final File dockerFile;
    public final ArrayList<String> dockerBuildOpts;
    public final String gitApiKeyName;
    public final String gitApiToken;
    // Secrets passed to the build via --secret. Empty when the builder cannot
    // receive them, in which case the material is staged into the build context instead.
    public final Map<String, String> buildSecrets;

    public BuildImageDetails(File dockerFile, ArrayList<String> dockerBuildOpts,
        String gitApiKeyName, String gitApiToken, Map<String, String> buildSecrets) {
      this.dockerFile = dockerFile;
      this.dockerBuildOpts = dockerBuildOpts;
      this.gitApiKeyName = gitApiKeyName;
      this.gitApiToken = gitApiToken;
      this.buildSecrets = buildSecrets;
    }
  }

  /**
   * Defaults to passing the index configuration as build secrets.
   */
  public BuildImageDetails installLibrary(File baseDir, String dockerFileName, String baseImage, CondaCommands cc)
      throws UserException, ServiceException, PythonException {
    return installLibrary(baseDir, dockerFileName, baseImage, cc, true);
  }

  // useBuildSecrets reflects whether the docker client building the image supports
  // BuildKit secrets. When it does not, the index configuration is mounted from the build
  // context instead, which is weaker (the context outlives the RUN) but still functional.
  public BuildImageDetails installLibrary(File baseDir, String dockerFileName, String baseImage,
      CondaCommands cc, boolean useBuildSecrets)
      throws UserException, ServiceException, PythonException {
    String anaconda_dir = "/srv/hops/anaconda";
    String anaconda_project_dir = anaconda_dir + "/envs/"
        + settings.getString(Settings.HopsworksSettingKeys.CONDA_ENV_NAME);
    ArrayList<String> dockerBuildOpts = new ArrayList<>();
    dockerBuildOpts.add(DOCKER_HOST_NETWORK_OPT);
    boolean declaredHermetic = false;

    // All staged configuration is read from the server process's home directory: sources.list,
    // .condarc, .pip/pip.conf, uv.toml, package-auth/ and ca-certs/.
    File home = new File(System.getProperty("user.home"));
    File aptSources = new File(home, "sources.list");

    Map<String, String> buildSecrets = new HashMap<>();
    try {
      // commons-io throws when ~/sources.list is absent, and that IOException surfaces as
      // LOCAL_FILESYSTEM_ERROR below.
      FileUtils.copyFileToDirectory(aptSources, baseDir);
      if (useBuildSecrets) {
        readPypiConfigSecrets(home, buildSecrets);
      } else {
        stageIndexConfig(home, baseDir);
      }
      String packageAuthMounts = stageAndMountPackageAuth(baseDir, home, buildSecrets, useBuildSecrets);

      // NPM installs get the locked per-project npm cache. Every other type gets the uv cache,
      // which is "" for custom commands, for inexact versions, or when caching is off.
      String cacheMount = CondaInstallType.NPM.equals(cc.getInstallType())
          ? npmCacheMount(cc) : uvCacheMount(cc, buildSecrets);

      File dockerFile = new File(baseDir, dockerFileName);
      String apiToken = null;
      // A token is fetched only for an external git backend with a named key. Built-in git
      // installs never read a secret.
      if (CondaInstallType.GIT.equals(cc.getInstallType()) &&
          cc.getGitBackend() != null && cc.getGitApiKeyName() != null) {
        apiToken = secretsController.get(cc.getUserId(), cc.getGitApiKeyName()).getPlaintext();
        if (useBuildSecrets) {
          // In build-secret mode the token also feeds cacheKeyPrefix, so changing the token
          // changes the layer key.
          buildSecrets.put(SECRET_ID_GIT_TOKEN, apiToken);
        }
      }
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(dockerFile))) {
        writer.write("FROM " + baseImage);
        writer.newLine();
        writer.write("USER root");
        writer.newLine();
        // The RUN options are written in this order, with packageAuthMounts last, because
        // packageAuthMounts can end in shell commands (update-ca-certificates, export NETRC ...
        // &&). The trailing space starts the shell command that the switch below writes.
        writer.write("RUN" + indexConfigMounts(baseDir, useBuildSecrets, buildSecrets)
            + (apiToken != null && useBuildSecrets ? GIT_TOKEN_SECRET_MOUNT : "")
            + cacheMount + packageAuthMounts + " ");

        // BuildKit reuses a layer when its command is unchanged and cannot see the secrets that fed the RUN,
        // so the project and the secret values are keyed into the command itself.
        String cacheKey = cacheKeyPrefix(cc, buildSecrets, dockerBuildOpts);
        switch (cc.getInstallType()) {
          case CONDA:
          case EGG:
          case ENVIRONMENT_YAML:
            throw new PythonException(RESTCodes.PythonErrorCode.INSTALL_TYPE_NOT_SUPPORTED, Level.FINE,
                cc.getInstallType()
                    + " installs are no longer supported: conda channels, easy_install and conda environment"
                    + " files are all gone from the base images. Install from PyPI, a wheel, a requirements file"
                    + " or git instead.");
          case PIP:
            String pipLib;
            // cc.getVersion() must be non-null here. "UNKNOWN" installs unpinned; otherwise lib
            // numpy with version 1.26.4 becomes numpy==1.26.4, which is then quoted as one shell
            // word.
            if (cc.getVersion().equals("UNKNOWN")) {
              pipLib = cc.getLib();
            } else {
              pipLib = cc.getLib() + "==" + cc.getVersion();
            }
            writer.write(prepareInstallCommand(cacheKey,
                pipInstall(anaconda_project_dir, shellQuote(pipLib), cc)));
            break;
          case WHEEL:
            String wheelName = cc.getLib();
            String localWheelPath = baseDir + File.separator + wheelName;
            copyCondaArtifactToLocal(cc.getArg(), localWheelPath);
            writer.write("--mount=type=bind,source=" + wheelName + ",target=/root/" + wheelName + " ");
            writer.write(prepareInstallCommand(cacheKey,
                pipInstall(anaconda_project_dir, shellQuote("/root/" + wheelName), cc)));
            break;
          case NPM:
            // Cluster default first, per-library {@code arg=--registry=...} last so it wins.
            writer.write(prepareInstallCommand(cacheKey, npmInstall(cc)));
            break;
          case REQUIREMENTS_TXT:
            String requirementsName = cc.getLib();
            String localRequirementsName = baseDir + File.separator + requirementsName;
            copyCondaArtifactToLocal(cc.getArg(), localRequirementsName);
            writer.write("--mount=type=bind,source=" + requirementsName + ",target=/root/" + requirementsName + " ");
            writer.write(prepareInstallCommand(cacheKey,
                pipInstall(anaconda_project_dir, "-r " + shellQuote("/root/" + requirementsName), cc)));
            break;
          case GIT:
            if (cc.getGitBackend() != null && cc.getGitApiKeyName() != null) {
              URL repoUrl = new URL(cc.getArg());
              if (useBuildSecrets) {
                // GitLab takes the token under the user name oauth2; the other backends get
                // x-access-token.
                String credential = cc.getGitBackend().equals(GitBackend.GITLAB) ? "oauth2:${HOPSWORKS_GIT_TOKEN}"
                    : "x-access-token:${HOPSWORKS_GIT_TOKEN}";
                String target = "\"git+https://" + credential + "@\""
                    + shellQuote(repoUrl.getHost() + repoUrl.getPath());
                // The token is read from the build secret into a shell variable, so it never appears in the
                // Dockerfile.
                writer.write(prepareInstallCommand(cacheKey,
                    "HOPSWORKS_GIT_TOKEN=\"$(cat " + GIT_TOKEN_PATH + ")\" && "
                        + pipInstall(anaconda_project_dir, target, cc)));
              } else {
                String credential = cc.getGitBackend().equals(GitBackend.GITLAB) ? "oauth2:" + apiToken
                    : "x-access-token:" + apiToken;
                writer.write(prepareInstallCommand(cacheKey,
                    pipInstall(anaconda_project_dir,
                        shellQuote("git+https://" + credential + "@" + repoUrl.getHost() + repoUrl.getPath()), cc)));
              }
            } else {
              // built-in git backend
              String target = cc.getArg().startsWith("https://") ? shellQuote("git+" + cc.getArg())
                  : shellQuote(cc.getArg());
              writer.write(prepareInstallCommand(cacheKey, pipInstall(anaconda_project_dir, target, cc)));
            }
            break;
          case CUSTOM_COMMANDS:
            copyCustomCommandsArtifactsToLocal(baseDir.getPath(), cc);
            declaredHermetic = customCommandsDockerfile(writer, cc, baseDir, buildSecrets,
                useBuildSecrets, cacheKey);
            break;
          default:
            throw new UnsupportedOperationException("install type unknown: " + cc.getInstallType());
        }
        // Joined to the last shell command above, so the caches are removed in the same layer that
        // created them. For custom commands it joins "RUN echo ''".
        writer.write(" && " + getCleanupCommand(anaconda_dir));
        // The package listing is only written when no environment metadata is generated.
        if (!buildMetadataEnabled()) {
          writer.write(" && " + EnvironmentCommands.listPackages(
              settings.getString(Settings.HopsworksSettingKeys.CONDA_ENV_NAME), anaconda_project_dir));
        }
        writer.newLine();

        // Writes an extra layer describing the built environment.
        if (buildMetadataEnabled()) {
          writeEnvironmentMetadata(writer, cc);
        }
        writer.write("USER $USER");
      }

      // Layers are only reused for hermetic installs, or for custom commands that declared themselves
      // hermetic on a cluster that allows it.
      if (!isHermetic(cc) && !declaredHermetic) {
        dockerBuildOpts.add(DOCKER_NO_CACHE_OPT);
      }

      return new BuildImageDetails(dockerFile, dockerBuildOpts,
          cc.getGitApiKeyName(), apiToken, buildSecrets);
    } catch (IOException e) {
      String errorMsg = "Failed to write docker file";
      throw new ServiceException(RESTCodes.ServiceErrorCode.LOCAL_FILESYSTEM_ERROR, Level.INFO,
          errorMsg, errorMsg, e);
    }
  }

  /**
   * A short tag that changes exactly when any of {@code inputs} changes.
   * <p>
   * The tag is an HMAC keyed with the master encryption password, so a secret value never appears in the
   * Dockerfile or the build log.
   *
   * @return the tag, or null when no key is available
   */
  private String cacheKeyTag(String... inputs) {
    byte[] key = readMasterKey();
    if (key == null) {
      return null;
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      for (String input : inputs) {
        // Length-prefixed, so that ("ab", "c") and ("a", "bc") cannot produce the same key.
        mac.update(Integer.toString(input == null ? -1 : input.length()).getBytes(StandardCharsets.UTF_8));
        mac.update((byte) ':');
        if (input != null) {
          mac.update(input.getBytes(StandardCharsets.UTF_8));
        }
      }
      byte[] tag = mac.doFinal();
      // The first 64 bits, as hex.
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        // Only 8 of the 32 HMAC bytes are used, giving 16 hex digits. The & 0xF undoes sign
        // extension: byte 0xA3 is -93, -93 >> 4 is -6, and -6 & 0xF is 10, so the pair is "a3".
        hex.append(Character.forDigit((tag[i] >> 4) & 0xF, 16)).append(Character.forDigit(tag[i] & 0xF, 16));
      }
      return hex.toString();
    } catch (GeneralSecurityException e) {
      LOG.log(Level.WARNING, "Could not derive a build cache key tag", e);
      return null;
    }
  }

  private byte[] readMasterKey() {
    try {
      String path = settings.getHopsworksMasterEncPasswordFile();
      if (Strings.isNullOrEmpty(path)) {
        return null;
      }
      byte[] key = Files.readAllBytes(Paths.get(path));
      // An empty key file counts as no key, so every caller falls back to --no-cache or to no
      // shared cache.
      return key.length == 0 ? null : key;
    } catch (Exception e) {
      // A layer that cannot be keyed is rebuilt rather than reused, and nothing breaks.
      LOG.log(Level.WARNING, "Cannot read the master encryption password, so build steps that consume credentials "
          + "will not reuse cached layers",
          e);
      return null;
    }
  }

  /**
   * Keys the following RUN on the project and the build secret values.
   * <p>
   * When no key can be derived, layer reuse is turned off for the whole build.
   *
   * @param dockerBuildOpts the options of this docker build, gaining {@code --no-cache} if the key is missing
   * @return the shell prefix that keys the following RUN, or the empty string if no key could be derived
   */
  private String cacheKeyPrefix(CondaCommands cc, Map<String, String> buildSecrets, List<String> dockerBuildOpts) {
    List<String> parts = new ArrayList<>();
    // Builds of different projects never share a key.
    parts.add("project=" + cc.getEnvironment().getProject().getId());
    for (String id : new TreeSet<>(buildSecrets.keySet())) {
      parts.add(id + "=" + buildSecrets.get(id));
    }
    // The prefix then reads ": hopsworks-build-inputs=<16 hex digits> && ", so a change of project
    // or of any secret value changes the RUN text.
    String tag = cacheKeyTag(parts.toArray(new String[0]));
    if (tag == null) {
      if (!dockerBuildOpts.contains(DOCKER_NO_CACHE_OPT)) {
        dockerBuildOpts.add(DOCKER_NO_CACHE_OPT);
      }
      return "";
    }
    // ':' is a shell no-op; the tag only changes the command string and so the layer key.
    return ": hopsworks-build-inputs=" + tag + " && ";
  }

  /**
   * Ignore umask inherited from docker images, e.g., jupyter/docker-stacks-foundation, drop any stale lock file,
   * then install the library.
   *
   * @param install the install invocation, e.g. pipInstall(...)
   */
  private String prepareInstallCommand(String cacheKey, String install) {
    // umask 0000 keeps files installed as root readable and writable after the Dockerfile switches
    // back to $USER. Removing the lock means any /tmp/requirements.lock that
    // writeEnvironmentMetadata later finds was written by this RUN and not inherited from the base
    // image.
    return cacheKey + "umask 0000 && rm -f /tmp/requirements.lock && " + install;
  }

  /**
   * Single-quotes a value as one shell word, escaping any single quote it contains.
   */
  private static String shellQuote(String value) {
    // For example, it's becomes 'it'\''s': close the quote, add an escaped quote, then reopen.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * Installs the target with uv when the base image ships it, otherwise with the environment's pip.
   *
   * @param target the pip arguments: a shell-quoted requirement, or {@code -r <file>}
   */
  private String pipInstall(String envDir, String target, CondaCommands cc) {
    String pip = envDir + "/bin/pip install --upgrade " + target;
    // The uv cache lives outside the build context.
    String uvPrefix = "UV_CACHE_DIR=" + UV_CACHE_DIR + " UV_LINK_MODE=copy uv pip ";
    String uv = uvPrefix + "install --python " + envDir + "/bin/python " + target;
    // Locking needs uv, so without it the build fails instead of installing unlocked.
    if (lockDependenciesEnabled() && lockable(cc)) {
      String lock = "/tmp/requirements.lock";
      String compile = compileCommand(uvPrefix, envDir, lock, target);
      // Installs exactly the hash-pinned set that was just compiled.
      String install = uvPrefix + "install --python " + envDir + "/bin/python --require-hashes -r " + lock;
      // Decided inside the image at build time. With locking on there is no pip fallback, because
      // the compile and the hash-checked install both need uv.
      return "if command -v uv >/dev/null 2>&1; then " + compile + " && " + install
          + "; else echo 'docker_operations_lock_dependencies is on but this base image has no uv, so the"
          + " dependency set cannot be locked. Use a base image that ships uv, or turn locking off.' >&2; exit 1;"
          + " fi";
    }
    return "if command -v uv >/dev/null 2>&1; then " + uv + "; else " + pip + "; fi";
  }

  private String compileCommand(String uvPrefix, String envDir, String lock, String target) {
    String compile = uvPrefix + "compile --python " + envDir + "/bin/python --generate-hashes --output-file "
        + lock + " ";
    // A requirements file is compiled directly; any other target is piped in on stdin.
    if (target.startsWith("-r ")) {
      // Drops the "-r " prefix, so "-r '/root/req.txt'" becomes "'/root/req.txt'".
      return compile + target.substring(3);
    }
    // For example, printf '%s\n' 'numpy==1.26.4' | uv pip compile ... -, where the final "-" makes
    // uv read the requirement from stdin.
    return "printf '%s\\n' " + target + " | " + compile + "-";
  }

  private boolean lockDependenciesEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_LOCK_DEPENDENCIES);
  }

  /**
   * Build caches a custom-command script may declare through {@code HOPSWORKS_BUILD_CACHE}.
   * <p>
   * A fixed vocabulary rather than arbitrary ids or paths is deliberate. The list is known and small, so the
   * platform can namespace, size and purge a mount that it chose, whereas an arbitrary id from one project could
   * be chosen to collide with another project's cache.
   */
  private enum BuildCache {
    /**
     * name is what a script writes and is matched without regard to case. dir is the subdirectory
     * under BUILD_CACHE_ROOT, so UV mounts at /var/cache/hopsworks/build/uv, which is not
     * UV_CACHE_DIR.
     */
    UV("uv", "uv", "UV_CACHE_DIR"),
    PIP("pip", "pip", "PIP_CACHE_DIR"),
    CCACHE("ccache", "ccache", "CCACHE_DIR"),
    SCCACHE("sccache", "sccache", "SCCACHE_DIR"),
    // Maven has no cache variable; its repository is set through MAVEN_OPTS.
    MAVEN("maven", "m2", null),
    GRADLE("gradle", "gradle", "GRADLE_USER_HOME"),
    CARGO("cargo", "cargo", "CARGO_HOME"),
    NPM("npm", "npm", "NPM_CONFIG_CACHE"),
    GO("go", "go", "GOMODCACHE");

    private final String name;
    private final String dir;
    private final String envVar;

    BuildCache(String name, String dir, String envVar) {
      this.name = name;
      this.dir = dir;
      this.envVar = envVar;
    }

    /** The fixed mount point inside the build container. */
    String target() {
      return BUILD_CACHE_ROOT + "/" + dir;
    }

    /**
     * The directive a build needs to use the cache. The location is pinned, so
     * the directive is a fixed literal built HERE and never anything the author supplied.
     */
    String envDirective() {
      // PIP gives PIP_CACHE_DIR=/var/cache/hopsworks/build/pip and MAVEN gives
      // MAVEN_OPTS=-Dmaven.repo.local=/var/cache/hopsworks/build/m2. MAVEN is the only entry with
      // a null envVar.
      return this == MAVEN ? "MAVEN_OPTS=-Dmaven.repo.local=" + target() : envVar + "=" + target();
    }

    /**
     * Returns null for an unknown name; appendDeclaredBuildCaches turns that into
     * INVALID_BUILD_CACHE.
     */
    static BuildCache byName(String name) {
      for (BuildCache c : values()) {
        if (c.name.equalsIgnoreCase(name)) {
          return c;
        }
      }
      return null;
    }

    static String names() {
      return Arrays.stream(values()).map(c -> c.name).collect(Collectors.joining(", "));
    }
  }

  /**
   * Whether a custom-command script's {@code HOPSWORKS_BUILD_HERMETIC} declaration is honoured. It only counts
   * when it is true and the cluster allows hermetic custom commands.
   */
  boolean hermeticCustomCommandsAllowed(String declaration) {
    // Only "true", in any case, counts. "yes", "1" or an empty value do not.
    if (!Boolean.parseBoolean(declaration)) {
      return false;
    }
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_ALLOW_HERMETIC_CUSTOM_COMMANDS)) {
      LOG.log(Level.INFO, "Ignoring {0}: docker_operations_allow_hermetic_custom_commands is off, so custom-command"
          + " layers are never reused on this cluster", BUILD_HERMETIC_VAR);
      return false;
    }
    LOG.log(Level.INFO, "{0} is set, so this custom-command layer may be reused. The build asserts that its script"
        + " fetches nothing that can change; the platform cannot verify that.", BUILD_HERMETIC_VAR);
    return true;
  }

  /**
   * Builds the global npm install command, pinned to the cluster registry when one is configured.
   */
  private String npmInstall(CondaCommands cc) throws PythonException {
    StringBuilder sb = new StringBuilder();
    // The npm cache lives outside the build context.
    boolean cacheMounted = !npmCacheMount(cc).isEmpty();
    String cacheDir = cacheMounted ? "/var/cache/hopsworks/build/npm" : "/tmp/npm-cache";
    sb.append("export NPM_CONFIG_CACHE='").append(cacheDir).append("' && ");
    // The cluster default registry is part of the image recipe, so pin it explicitly instead of inheriting
    // whatever the base image has. Without one, any registry setting of the base image is removed.
    String registry = settings.getString(Settings.HopsworksSettingKeys.NPM_REGISTRY_URL);
    if (!Strings.isNullOrEmpty(registry)) {
      // Validated before it is placed inside single quotes on the command line.
      NpmLibraryValidator.validateRegistryUrl(registry);
      sb.append("npm config set --global registry '").append(registry).append("' && ");
    } else {
      sb.append("{ npm config delete --global registry >/dev/null 2>&1 || true; } && ");
    }
    sb.append("npm install -g");
    if (!Strings.isNullOrEmpty(cc.getArg())) {
      // Each whitespace-separated flag is quoted on its own, so "--foo  --bar=x" becomes '--foo'
      // '--bar=x'.
      for (String flag : cc.getArg().trim().split("\\s+")) {
        if (!flag.isEmpty()) {
          sb.append(' ').append(shellQuote(flag));
        }
      }
    }
    // The package spec is single-quoted for the shell; flags come before it.
    sb.append(' ').append(shellQuote(cc.getLib() + "@" + cc.getVersion()));
    // Without a cache mount the cache directory would stay in the layer, so it is removed in the
    // same RUN.
    if (!cacheMounted) {
      sb.append(" && rm -rf '").append(cacheDir).append("'");
    }
    return sb.toString();
  }

  /**
   * Adds the cache mounts and environment for the caches a custom-command script declared through
   * {@code HOPSWORKS_BUILD_CACHE}. Each cache is namespaced by project and mounted at a fixed location chosen
   * here, never by the script.
   */
  void appendDeclaredBuildCaches(String declaration, CondaCommands cc, long uid, StringBuilder mounts,
      List<String> envPairs) throws PythonException {
    String scope = settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_CACHE_SCOPE);
    if (scope == null || "off".equalsIgnoreCase(scope)) {
      LOG.log(Level.INFO, "Ignoring {0}: build caches are turned off cluster-wide", BUILD_CACHE_VAR);
      return;
    }
    // Caches are per project, so projects never share one.
    Integer projectId = cc.getEnvironment().getProject().getId();
    // A set, in the order the script wrote them, so an id is mounted once however many times it is named.
    Set<BuildCache> requested = new LinkedHashSet<>();
    // For example, "pip, PIP ,,npm" requests pip and npm once each; empty entries are skipped.
    for (String raw : declaration.split(",")) {
      String name = raw.trim();
      if (name.isEmpty()) {
        continue;
      }
      BuildCache cache = BuildCache.byName(name);
      if (cache == null) {
        // Refused, not skipped, so a typo does not silently leave the build uncached.
        throw new PythonException(RESTCodes.PythonErrorCode.INVALID_BUILD_CACHE, Level.FINE,
            "HOPSWORKS_BUILD_CACHE names an unknown cache: '" + name + "'. Known caches: "
                + BuildCache.names() + ".");
      }
      requested.add(cache);
    }
    for (BuildCache cache : requested) {
      // With project 42 this gives id=build-pip-42 at /var/cache/hopsworks/build/pip, owned by the
      // given uid. sharing=locked makes concurrent builds wait for the cache instead of writing to
      // it together.
      mounts.append(" --mount=type=cache,sharing=locked,id=build-")
          .append(cache.name).append("-").append(projectId)
          .append(",target=").append(cache.target()).append(",uid=").append(uid);
      envPairs.add(cache.envDirective());
    }
  }

  // The index configuration feeds package resolution, so the shared cache is keyed on it.
  private String[] indexConfigMaterial(Map<String, String> buildSecrets) {
    List<String> parts = new ArrayList<>();
    for (String id : new TreeSet<>(buildSecrets.keySet())) {
      if (id.equals(SECRET_ID_CONDARC) || id.equals(SECRET_ID_PIP_CONF)
          || id.equals(SECRET_ID_UV_TOML) || id.equals(SECRET_ID_NETRC)
          || id.equals(SECRET_ID_APT_AUTH)) {
        parts.add(id + "=" + buildSecrets.get(id));
      }
    }
    return parts.toArray(new String[0]);
  }

  private String uvCacheMount(CondaCommands cc, Map<String, String> buildSecrets) {
    String scope = settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_CACHE_SCOPE);
    // Trimmed and compared without regard to case. Only off, project and shared are understood.
    scope = scope == null ? "" : scope.trim();
    boolean enabled = !"off".equalsIgnoreCase(scope)
        && ("project".equalsIgnoreCase(scope) || "shared".equalsIgnoreCase(scope));
    if (!enabled) {
      if (!"off".equalsIgnoreCase(scope)) {
        // A typo would otherwise disable the cache without any visible error.
        LOG.log(Level.WARNING, "docker_operations_buildkit_cache_scope is \"{0}\", which is not one of off,"
            + " project or shared. Treating it as off.", scope);
      }
      return "";
    }
    if (CondaInstallType.CUSTOM_COMMANDS.equals(cc.getInstallType())) {
      // Custom commands run arbitrary code and never get the package cache.
      return "";
    }
    if (!isReproducible(cc)) {
      // Only exactly versioned installs use the cache.
      return "";
    }
    String id;
    if ("shared".equalsIgnoreCase(scope)) {
      // The shared cache is keyed on the index configuration, so builds against different indexes never share
      // an entry.
      String configTag = cacheKeyTag(indexConfigMaterial(buildSecrets));
      if (configTag == null) {
        LOG.log(Level.INFO, "No cache key available, so the shared package cache is not mounted");
        return "";
      }
      // "uv-shared-" plus 16 hex digits. Identical index configuration yields the same id in every
      // project.
      id = "uv-shared-" + configTag;
    } else {
      // For example, "uv-42" for project 42.
      id = "uv-" + cc.getEnvironment().getProject().getId();
    }
    // Owned by root, which runs the install RUN.
    return " --mount=type=cache,id=" + id + ",target=" + UV_CACHE_DIR + ",uid=0";
  }

  private String npmCacheMount(CondaCommands cc) {
    String scope = settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_CACHE_SCOPE);
    if (scope == null || "off".equalsIgnoreCase(scope.trim())) {
      return "";
    }
    return " --mount=type=cache,sharing=locked,id=build-npm-" + cc.getEnvironment().getProject().getId()
        + ",target=" + BUILD_CACHE_ROOT + "/npm,uid=0";
  }

  boolean isHermetic(CondaCommands cc) {
    // All three must hold, which in practice means a pinned PIP, WHEEL or REQUIREMENTS_TXT install
    // with locking on.
    return isReproducible(cc) && lockDependenciesEnabled() && lockable(cc);
  }

  // An exact version, and neither custom commands nor git. The single predicate both the package cache and
  // layer reuse are held to.
  boolean isReproducible(CondaCommands cc) {
    if (CondaInstallType.CUSTOM_COMMANDS.equals(cc.getInstallType()) || CondaInstallType.GIT.equals(cc.getInstallType())) {
      return false;
    }
    // A pinned PIP install gives true, and version "UNKNOWN" or null gives false. Pinned NPM
    // installs also give true, but NPM is never lockable and so never hermetic.
    return cc.getVersion() != null && !"UNKNOWN".equals(cc.getVersion());
  }

  private boolean lockable(CondaCommands cc) {
    return CondaInstallType.PIP.equals(cc.getInstallType())
        || CondaInstallType.WHEEL.equals(cc.getInstallType())
        || CondaInstallType.REQUIREMENTS_TXT.equals(cc.getInstallType());
  }

  /**
   * Whether environment metadata is written into the image.
   */
  private boolean buildMetadataEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILD_METADATA);
  }

  /**
   * Writes a RUN that records the package listing, the environment export, the dependency check result and a
   * manifest with their digests under /srv/hops/env-metadata.
   *
   * @param writer the open Dockerfile, positioned after this environment's install
   */
  private void writeEnvironmentMetadata(BufferedWriter writer, CondaCommands cc) throws IOException {
    String envName = settings.getString(Settings.HopsworksSettingKeys.CONDA_ENV_NAME);
    String envPython = "/srv/hops/anaconda/envs/" + envName + "/bin/python";
    String conda = "/srv/hops/anaconda/bin/conda";
    String tmp = "\"$tmp\"";

    // set -e stops the RUN at the first failing command. Every line ends in a backslash and
    // newline, so the block is a single RUN; only the final mv line has no backslash, and it ends
    // the RUN.
    writer.write("RUN set -e; \\\n");
    // A fresh temporary directory, moved into place at the end.
    writer.write("    tmp=\"$(mktemp -d /srv/hops/.env-metadata.XXXXXX)\"; \\\n");
    // The temporary directory sits under /srv/hops beside its destination, so no reader ever sees
    // a half-written env-metadata directory.
    writer.write("    if [ -x " + conda + " ]; then \\\n");
    writer.write("      md_kind=conda; md_checker=pip; \\\n");
    writer.write("      " + conda + " list -n " + envName + " > " + tmp + "/conda-list.txt; \\\n");
    writer.write("      " + conda + " env export -n " + envName + " > " + tmp + "/env-export.yml; \\\n");
    writer.write("      md_checker_version=\"$(" + envPython + " -m pip --version | cut -d' ' -f2)\"; \\\n");
    // A command inside an && / || list does not trigger set -e, so a failing check only sets rc
    // and the RUN continues.
    writer.write("      " + envPython + " -m pip check > " + tmp + "/pip-check.txt 2>&1 && rc=0 || rc=$?; \\\n");
    // Without conda the environment is a plain venv managed by uv.
    writer.write("    else \\\n");
    writer.write("      md_kind=venv; md_checker=uv; \\\n");
    // The JSON listing still goes to conda-list.txt, so the file names and manifest keys are the
    // same for both environment kinds.
    writer.write("      uv pip list --python " + envPython + " --format=json > " + tmp + "/conda-list.txt; \\\n");
    writer.write("      { echo 'name: " + envName + "'; echo 'dependencies:'; echo '  - pip:'; uv pip"
        + " freeze --python " + envPython + " | sed 's/^/    - /'; } > " + tmp + "/env-export.yml; \\\n");
    writer.write("      md_checker_version=\"$(uv --version | cut -d' ' -f2)\"; \\\n");
    writer.write("      uv pip check --python " + envPython + " > " + tmp + "/pip-check.txt"
        + " 2>&1 && rc=0 || rc=$?; \\\n");
    writer.write("    fi; \\\n");
    // Credentials in URLs of the exported environment are masked.
    writer.write("    sed -i 's#://[^/@[:space:]]*@#://****@#g' " + tmp + "/env-export.yml; \\\n");
    writer.write("    echo \"$rc\" > " + tmp + "/pip-check.status; \\\n");
    // Exit status 1 means problems were found; any other failure fails the build.
    writer.write("    [ \"$rc\" -eq 0 ] || [ \"$rc\" -eq 1 ]; \\\n");
    writer.write("    md_lock=\"\"; \\\n");
    // The lock is recorded only when this install wrote one.
    if (lockDependenciesEnabled() && lockable(cc)) {
      String src = "/tmp/requirements.lock";
      // A symlinked lock is not copied. A failed cp is ignored, and md_lock then stays empty.
      writer.write("    if [ -f " + src + " ] && [ ! -L " + src + " ]; then cp " + src + " " + tmp
          + "/ 2>/dev/null || true; fi; \\\n");
      writer.write("    if [ -f " + tmp + "/requirements.lock ]; then md_lock=\"$(sha256sum " + tmp
          + "/requirements.lock | cut -d' ' -f1)\"; fi; \\\n");
    }
    writer.write("    md_python=\"$(" + envPython + " -c 'import platform; print(platform.python_version())')\""
        + "; \\\n");
    // Global npm packages are listed separately; an image without npm writes {}.
    String npmListFile = tmp + "/npm-list.json";
    // A failing npm ls is ignored. An empty listing is replaced by a marker, so it stays distinct
    // from the {} written for images without npm.
    writer.write("    if command -v npm >/dev/null 2>&1; then npm ls -g --depth=0 --json > " + npmListFile
        + " 2>/dev/null || true; if [ ! -s " + npmListFile + " ]; then echo"
        + " 'HOPSWORKS_NPM_LS_PRODUCED_NO_OUTPUT' > " + npmListFile + "; fi; else echo '{}' > " + npmListFile + "; fi; \\\n");
    // The md_d1 to md_d4 order must match the order of the digest %s fields in manifestFormat.
    for (String[] pair : new String[][] {
            {"md_d1", "conda-list.txt"},
            {"md_d2", "env-export.yml"},
            {"md_d3", "pip-check.txt"},
            {"md_d4", "npm-list.json"}}) {
      // cut keeps only the digest.
      writer.write("    " + pair[0] + "=\"$(sha256sum " + tmp + "/" + pair[1] + " | cut -d' ' -f1)\"; \\\n");
    }
    // %s arguments in field order: envKind, checker, checker version, python, then the four file digests and
    // the lock digest.
    writer.write("    printf '" + manifestFormat(cc, envPython) + "\\n'"
        + " \"$md_kind\" \"$md_checker\" \"$md_checker_version\" \"$md_python\""
        + " \"$md_d1\" \"$md_d2\" \"$md_d3\" \"$md_d4\" \"$md_lock\" > " + tmp + "/manifest.json; \\\n");
    // mktemp -d creates the directory 0700; make it readable for non-root users.
    writer.write("    chmod 0755 " + tmp + "; chmod 0644 " + tmp + "/*; \\\n");
    // Replace any previous metadata.
    writer.write("    rm -rf /srv/hops/env-metadata; \\\n");
    writer.write("    mv " + tmp + " /srv/hops/env-metadata\n");
  }

  /**
   * Values concatenated here become part of a single-quoted shell word and of a printf format, so
   * they must contain neither ' nor %. condaCommandId is written unquoted as a JSON number.
   */
  private String manifestFormat(CondaCommands cc, String envPython) {
    // A printf format: the %s fields are filled in by the shell at build time.
    return "{\"schema\":2,\"generator\":\"hopsworks-1\""
        + ",\"condaCommandId\":" + cc.getId()
        + ",\"condaOp\":\"" + cc.getOp() + "\""
        + ",\"installType\":\"" + cc.getInstallType() + "\""
        + ",\"envKind\":\"%s\""
        + ",\"checker\":\"%s\""
        + ",\"checkerVersion\":\"%s\""
        + ",\"pythonVersion\":\"%s\""
        + ",\"interpreter\":\"" + envPython + "\""
        + ",\"digests\":{"
        + "\"conda-list.txt\":\"%s\""
        + ",\"env-export.yml\":\"%s\""
        + ",\"pip-check.txt\":\"%s\""
        + ",\"npm-list.json\":\"%s\""
        + ",\"requirements.lock\":\"%s\""
        + "}}";
  }

  public BuildImageDetails uninstallLibrary(File baseDir, String baseImage, CondaCommands cc)
      throws ServiceException {
    return uninstallLibrary(baseDir, baseImage, cc, true);
  }

  public BuildImageDetails uninstallLibrary(File baseDir, String baseImage, CondaCommands cc,
      boolean useBuildSecrets)
      throws ServiceException {
    String anaconda_dir = "/srv/hops/anaconda";
    String anaconda_project_dir = anaconda_dir + "/envs/"
        + settings.getString(Settings.HopsworksSettingKeys.CONDA_ENV_NAME);
    File dockerFile = new File(baseDir, "dockerFile_" + cc.getEnvironment().getName());

    File home = new File(System.getProperty("user.home"));
    Map<String, String> buildSecrets = new HashMap<>();
    ArrayList<String> dockerBuildOpts = new ArrayList<>();
    try {
      if (useBuildSecrets) {
        readPypiConfigSecrets(home, buildSecrets);
      } else {
        stageIndexConfig(home, baseDir);
      }
      String packageAuthMounts = stageAndMountPackageAuth(baseDir, home, buildSecrets, useBuildSecrets);
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(dockerFile))) {
        // The "\n" plus newLine leaves a blank line, which the Dockerfile parser ignores.
        writer.write("FROM " + baseImage + "\n");
        writer.newLine();
        writer.write("USER root");
        writer.newLine();
        // The uninstall gets the same index configuration and package auth as an install.
        writer.write("RUN" + indexConfigMounts(baseDir, useBuildSecrets, buildSecrets)
            + packageAuthMounts + " ");
        // Keyed like the install RUN. Only a missing tag adds --no-cache, so uninstall builds
        // otherwise keep layer reuse.
        writer.write(cacheKeyPrefix(cc, buildSecrets, dockerBuildOpts));
        switch (cc.getInstallType()) {
          case CONDA:
            writer.write(anaconda_dir + "/bin/conda remove -y -n "
                + settings.getString(Settings.HopsworksSettingKeys.CONDA_ENV_NAME)
                + " " + shellQuote(cc.getLib()) + " || true\n");
            break;
          case PIP:
            // Uses pip when the environment has it and uv otherwise. Removing a package that is
            // not installed does not fail the build.
            writer.write("if [ -x " + anaconda_project_dir + "/bin/pip ]; then " + anaconda_project_dir
                + "/bin/pip uninstall -y " + shellQuote(cc.getLib()) + " || true; else uv pip uninstall"
                + " --python " + anaconda_project_dir + "/bin/python " + shellQuote(cc.getLib()) + " || true; fi\n");
            break;
          case NPM:
            // Succeeds when npm uninstall succeeds, or when the package is no longer listed
            // globally afterwards.
            writer.write("npm uninstall -g " + shellQuote(cc.getLib()) + " || ! npm ls -g --depth=0 "
                + shellQuote(cc.getLib()) + " >/dev/null 2>&1\n");
            break;
          default:
            // Only CONDA, PIP and NPM can be uninstalled. This exception is not an IOException, so
            // it is not turned into a ServiceException.
            throw new UnsupportedOperationException("install type unknown: " + cc.getInstallType());
        }
        writer.newLine();
        if (buildMetadataEnabled()) {
          // The recorded metadata no longer describes the environment after an uninstall.
          writer.write("RUN rm -rf /srv/hops/env-metadata");
          writer.newLine();
        }
        writer.write("USER $USER");
      }
      return new BuildImageDetails(dockerFile, dockerBuildOpts, null, null, buildSecrets);
    } catch (IOException e) {
      String errorMsg = "Failed to write docker file";
      throw new ServiceException(RESTCodes.ServiceErrorCode.LOCAL_FILESYSTEM_ERROR, Level.INFO,
          errorMsg, errorMsg, e);
    }
  }

  private static String asUserReadable(String secretMount, long uid) {
    // For example, CONDARC_SECRET_MOUNT + ",uid=<uid>,mode=0400", which is readable only by that
    // uid.
    return secretMount + ",uid=" + uid + ",mode=0400";
  }

  /**
   * Whether a netrc is available, as a build secret or, without build secrets, in the build context.
   */
  private static boolean hasNetrc(File baseDir, Map<String, String> buildSecrets, boolean useBuildSecrets) {
    // In build-secret mode this is true only when the netrc was read into buildSecrets. Otherwise
    // it is true when a .netrc is in baseDir, whether copied by this call or left by an earlier
    // build in the same directory.
    return useBuildSecrets ? buildSecrets.containsKey(SECRET_ID_NETRC) : new File(baseDir, ".netrc").isFile();
  }

  private static boolean hasAptAuth(File baseDir, Map<String, String> buildSecrets, boolean useBuildSecrets) {
    return useBuildSecrets ? buildSecrets.containsKey(SECRET_ID_APT_AUTH)
        : new File(baseDir, "apt-auth.conf").isFile();
  }

  /** A bind mount that installs one platform CA from the build context into the system store. */
  private static String caBindMount(String name) {
    return " --mount=type=bind,source=ca-certs/" + name
        + ",target=/usr/local/share/ca-certificates/" + name;
  }

  /** The CA files staged in the build context, sorted. */
  private static List<String> stagedCaCertNames(File baseDir) {
    File dir = new File(baseDir, "ca-certs");
    File[] entries = dir.isDirectory() ? dir.listFiles() : null;
    if (entries == null || entries.length == 0) {
      return Collections.emptyList();
    }
    List<String> names = new ArrayList<>(entries.length);
    for (File f : entries) {
      if (f.isFile()) {
        names.add(f.getName());
      }
    }
    // File.listFiles has no defined order. Sorting keeps the mount order, and with it the RUN text
    // and layer key, the same across builds with the same CAs.
    Collections.sort(names);
    return names;
  }

  /**
   * The RUN mounts for the index configuration, as build secrets or as bind mounts from the build context.
   */
  private String indexConfigMounts(File baseDir, boolean useBuildSecrets, Map<String, String> buildSecrets) {
    if (useBuildSecrets) {
      // uv.toml is mounted only when one was read.
      return CONDARC_SECRET_MOUNT + PIP_CONF_SECRET_MOUNT
          + (buildSecrets.containsKey(SECRET_ID_UV_TOML) ? UV_TOML_SECRET_MOUNT : "");
    }
    // The .condarc and .pip/pip.conf bind mounts are always written, so both must exist in
    // baseDir.
    return CONDARC_BIND_MOUNT + PIP_CONF_BIND_MOUNT
        + (new File(baseDir, "uv.toml").isFile() ? UV_TOML_BIND_MOUNT : "");
  }

  /**
   * Fallback for builders that reject build secrets. Persists credentials in the build context.
   */
  private boolean stageIndexConfig(File home, File baseDir) throws IOException {
    warnContextStagedCredentials();
    FileUtils.copyFileToDirectory(new File(home, ".condarc"), baseDir);
    // .pip is copied as a directory so PIP_CONF_BIND_MOUNT finds .pip/pip.conf. A missing
    // ~/.condarc or ~/.pip makes these copies throw.
    FileUtils.copyDirectoryToDirectory(new File(home, ".pip"), baseDir);
    File uvToml = new File(home, "uv.toml");
    // A blank uv.toml is not staged.
    if (uvToml.isFile() && !new String(
        Files.readAllBytes(uvToml.toPath()), StandardCharsets.UTF_8).trim().isEmpty()) {
      FileUtils.copyFileToDirectory(uvToml, baseDir);
      return true;
    }
    return false;
  }

  private void warnContextStagedCredentials() {
    LOG.log(Level.WARNING, "This builder does not support build secrets, so the package index credentials in "
        + ".condarc and pip.conf are being staged into the build context. The context outlives the build step that"
        + " reads them.");
  }

  /**
   * Reads the index configuration from the home directory into {@code buildSecrets}.
   */
  private void readPypiConfigSecrets(File home, Map<String, String> buildSecrets) throws IOException {
    File condarc = new File(home, ".condarc");
    if (condarc.isFile()) {
      buildSecrets.put(SECRET_ID_CONDARC,
          new String(Files.readAllBytes(condarc.toPath()), StandardCharsets.UTF_8));
    }
    File pipConf = new File(new File(home, ".pip"), "pip.conf");
    if (pipConf.isFile()) {
      buildSecrets.put(SECRET_ID_PIP_CONF,
          new String(Files.readAllBytes(pipConf.toPath()), StandardCharsets.UTF_8));
    }
    File uvToml = new File(home, "uv.toml");
    if (uvToml.isFile()) {
      String contents = new String(Files.readAllBytes(uvToml.toPath()), StandardCharsets.UTF_8);
      // A blank uv.toml counts as no configuration.
      if (!contents.trim().isEmpty()) {
        buildSecrets.put(SECRET_ID_UV_TOML, contents);
      }
    }
  }

  /**
   * Stage package authentication material (netrc, apt auth and CA certificates) and mount it
   * for the package-install RUN.
   *
   * @return the install RUN options for the mounts, followed by the trust and netrc setup
   */
  public String stageAndMountPackageAuth(File baseDir, File home, Map<String, String> buildSecrets)
      throws IOException {
    return stageAndMountPackageAuth(baseDir, home, buildSecrets, true);
  }

  public String stageAndMountPackageAuth(File baseDir, File home, Map<String, String> buildSecrets,
      boolean useBuildSecrets) throws IOException {
    File pkg = new File(home, "package-auth");
    for (String[] pair : new String[][]{
        {"netrc", SECRET_ID_NETRC},
        {"apt-auth.conf", SECRET_ID_APT_AUTH}
    }) {
      File src = new File(pkg, pair[0]);
      if (!src.isFile()) {
        continue;
      }
      if (useBuildSecrets) {
        buildSecrets.put(pair[1],
            new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8));
      } else {
        // COPY_ATTRIBUTES keeps the file's permissions.
        Files.copy(src.toPath(),
            new File(baseDir, SECRET_ID_NETRC.equals(pair[1]) ? ".netrc" : "apt-auth.conf").toPath(),
            StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // The platform CAs are staged into the build context.
    File caSrc = new File(home, "ca-certs");
    File[] certs = caSrc.isDirectory() ? caSrc.listFiles() : null;
    if (certs != null) {
      File caDst = new File(baseDir, "ca-certs");
      for (File cert : certs) {
        if (cert.isFile()) {
          caDst.mkdirs();
          // Names get a .crt suffix when they lack one.
          String n = cert.getName();
          // update-ca-certificates only picks up files ending in .crt under
          // /usr/local/share/ca-certificates, so corp-root is staged as corp-root.crt.
          String target = n.endsWith(".crt") ? n : n + ".crt";
          Files.copy(cert.toPath(), new File(caDst, target).toPath(),
              StandardCopyOption.COPY_ATTRIBUTES,
              StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    List<String> cas = stagedCaCertNames(baseDir);
    // Mounted by what is present, not only by what this call copied.
    boolean hasNetrc = hasNetrc(baseDir, buildSecrets, useBuildSecrets);
    boolean hasAptAuth = hasAptAuth(baseDir, buildSecrets, useBuildSecrets);
    StringBuilder out = new StringBuilder();
    if (hasNetrc) {
      out.append(useBuildSecrets ? NETRC_SECRET_MOUNT : NETRC_BIND_MOUNT);
    }
    if (hasAptAuth) {
      out.append(useBuildSecrets ? APT_AUTH_SECRET_MOUNT : APT_AUTH_BIND_MOUNT);
    }
    if (!cas.isEmpty()) {
      for (String n : cas) {
        out.append(caBindMount(n));
      }
      // The CAs are installed before the install command runs, and both bundle variables point
      // Python requests and OpenSSL at the rebuilt system bundle. The trailing && lets the next
      // shell text continue the chain.
      out.append(" update-ca-certificates"
          + " && export REQUESTS_CA_BUNDLE=" + SYSTEM_CA_BUNDLE
          + " SSL_CERT_FILE=" + SYSTEM_CA_BUNDLE + " &&");
    }
    // Exported only for the install RUN.
    if (hasNetrc) {
      out.append(" export NETRC=/etc/netrc &&");
    }
    return out.toString();
  }

  private void copyCondaArtifactToLocal(String source, String destPath) throws IOException {
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      dfso.copyToLocal(source, destPath);
      // Only warns; the artifact is used either way.
      warnIfArtifactHasEmbeddedCredentials(new File(destPath));
    } finally {
      if (dfso != null) {
        dfso.close();
      }
    }
  }

  /**
   * Write the custom-commands block of the env dockerfile and generate the combined commands file.
   *
   * @param useBuildSecrets whether a {@code secret:<name>} declaration can be honoured as build secrets.
   *                        When false the directive is refused rather than written into the image in plain text
   * @return whether the script declared itself hermetic and the cluster allows it, so its layer may be reused
   */
  public boolean customCommandsDockerfile(BufferedWriter writer, CondaCommands cc, File baseDir,
      Map<String, String> buildSecrets, boolean useBuildSecrets, String cacheKey)
      throws IOException, PythonException {
    File bashScript = new File(cc.getCustomCommandsFile());
    DockerCustomCommandsTemplateBuilder commandsTemplateBuilder = DockerCustomCommandsTemplateBuilder.newBuilder()
        .setCommandScript(bashScript.getName());

    File dockerCommandsFile = new File(baseDir, "docker_commands_generated");

    boolean hermetic = false;

    // Generation is skipped when the file already exists in baseDir, and its contents are then
    // used as found. The file is deleted after it has been copied into the Dockerfile.
    if (!dockerCommandsFile.exists()) {
      try (Writer out = new FileWriter(dockerCommandsFile, false)) {
        Map<String, Object> dataModel = new HashMap<>(1);
        StringBuilder exportCmds = new StringBuilder();
        // Mounts and exports for referenced user secrets.
        StringBuilder secretMounts = new StringBuilder();
        StringBuilder secretExports = new StringBuilder();
        String buildCacheDeclaration = null;

        if (!Strings.isNullOrEmpty(cc.getArg())) {
          // The env file may arrive as an absolute staged path. Resolve to the
          // leaf name before reading from the staged context.
          String envVarFile = Arrays.stream(cc.getArg().split(","))
              .filter(f -> f.endsWith("build_env_vars")).findFirst().orElse(null);
          if (envVarFile != null) {
            envVarFile = new File(envVarFile).getName();
            Path path = Paths.get(new File(baseDir, envVarFile).toString());
            try (BufferedReader br = Files.newBufferedReader(path)) {
              String envLine;
              while ((envLine = br.readLine()) != null) {
                if (Strings.isNullOrEmpty(envLine)) {
                  continue;
                }
                int eq = envLine.indexOf('=');
                // Not passed to the build: decides whether the layer may be reused.
                if (eq > 0 && BUILD_HERMETIC_VAR.equals(envLine.substring(0, eq).trim())) {
                  // If the variable appears more than once, the last line wins. It is never
                  // emitted as ENV.
                  hermetic = hermeticCustomCommandsAllowed(envLine.substring(eq + 1).trim());
                  continue;
                }
                // Not passed to the build: names the build caches to mount.
                if (eq > 0 && BUILD_CACHE_VAR.equals(envLine.substring(0, eq).trim())) {
                  buildCacheDeclaration = envLine.substring(eq + 1).trim();
                  continue;
                }
                // A user may reference a secret as its value instead of pasting the material.
                if (eq > 0 && envLine.substring(eq + 1).trim().startsWith(USER_SECRET_PREFIX)) {
                  // For example, API_KEY=secret:my-key exports API_KEY from the user's secret
                  // my-key.
                  addUserSecret(envLine.substring(0, eq).trim(),
                      envLine.substring(eq + 1).trim().substring(USER_SECRET_PREFIX.length()).trim(), cc,
                      buildSecrets, secretMounts, secretExports, useBuildSecrets);
                  continue;
                }
                warnIfCredentialLike(envLine);
                // ENV and not export: a build step is not a shell, and an export would not survive into the image
                exportCmds.append("ENV ").append(envLine).append("\n");
              }
            } catch (IOException e) {
              String errorMsg = "Failed to process custom commands environment variables file";
              throw new IOException(errorMsg, e);
            }
          }
        }
        commandsTemplateBuilder.setEnvVarCommands(exportCmds.toString());

        // Package auth for the custom-command RUN, mirroring the install RUN.
        List<String> cas = stagedCaCertNames(baseDir);
        boolean hasNetrc = hasNetrc(baseDir, buildSecrets, useBuildSecrets);
        boolean hasAptAuth = hasAptAuth(baseDir, buildSecrets, useBuildSecrets);
        StringBuilder caSetup = new StringBuilder();
        // The CA store is updated in its own RUN before the script runs.
        if (!cas.isEmpty()) {
          caSetup.append("RUN");
          for (String n : cas) {
            caSetup.append(caBindMount(n));
          }
          caSetup.append(" update-ca-certificates");
        }
        // Trust and netrc locations are set as ENV for the script.
        List<String> envPairs = new ArrayList<>();
        if (hasNetrc) {
          envPairs.add("NETRC=/etc/netrc");
        }
        if (!cas.isEmpty()) {
          envPairs.add("REQUESTS_CA_BUNDLE=" + SYSTEM_CA_BUNDLE);
          envPairs.add("SSL_CERT_FILE=" + SYSTEM_CA_BUNDLE);
        }
        StringBuilder cacheMounts = new StringBuilder();
        // An unknown cache is a build error rather than silently ignored.
        if (!Strings.isNullOrEmpty(buildCacheDeclaration)) {
          appendDeclaredBuildCaches(buildCacheDeclaration, cc,
              settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID), cacheMounts, envPairs);
        }
        // Written in key=value form, for example ENV NETRC=/etc/netrc
        // SSL_CERT_FILE=/etc/ssl/certs/ca-certificates.crt.
        String envDirectives = envPairs.isEmpty() ? "" : "ENV " + String.join(" ", envPairs);
        // The script does not run as root, so secrets are mounted readable by the YARN app uid.
        StringBuilder runMounts = new StringBuilder();
        if (useBuildSecrets) {
          long uid = settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID);
          runMounts.append(asUserReadable(CONDARC_SECRET_MOUNT, uid))
              .append(asUserReadable(PIP_CONF_SECRET_MOUNT, uid));
          if (buildSecrets.containsKey(SECRET_ID_UV_TOML)) {
            runMounts.append(asUserReadable(UV_TOML_SECRET_MOUNT, uid));
          }
          if (hasNetrc) {
            runMounts.append(asUserReadable(NETRC_SECRET_MOUNT, uid));
          }
          if (hasAptAuth) {
            runMounts.append(asUserReadable(APT_AUTH_SECRET_MOUNT, uid));
          }
        } else {
          runMounts.append(CONDARC_BIND_MOUNT).append(PIP_CONF_BIND_MOUNT);
          if (new File(baseDir, "uv.toml").isFile()) {
            runMounts.append(UV_TOML_BIND_MOUNT);
          }
          if (hasNetrc) {
            runMounts.append(NETRC_BIND_MOUNT);
          }
          if (hasAptAuth) {
            runMounts.append(APT_AUTH_BIND_MOUNT);
          }
        }

        commandsTemplateBuilder
            .setPackageAuthCaSetup(caSetup.toString())
            .setPackageAuthEnvDirectives(envDirectives)
            .setPackageAuthRunMounts(runMounts.toString() + secretMounts + cacheMounts)
            .setSecretExports(secretExports.toString())
            .setBuildArtifacts(customCommandsArtifactNames(cc));

        dataModel.put("args", commandsTemplateBuilder.build());
        try {
          templateEngine.template("custom_docker_commands_template", dataModel, out);
        } catch (TemplateException ex) {
          throw new IOException(ex);
        }
      }
    }
    // Keyed like the install commands.
    writer.write(cacheKey + "/usr/bin/whoami");

    // RUN (commands) steps
    String dockerCommands = new String(Files.readAllBytes(Paths.get(dockerCommandsFile.toString())));
    writer.write("\n\n" + dockerCommands + "\n\n");
    // Opens a RUN so that the " && " cleanup which installLibrary appends after the switch has a
    // command to join.
    writer.write("RUN echo '' ");

    //delete the generated file
    try {
      Files.delete(Paths.get(dockerCommandsFile.toString()));
    } catch (IOException e) {
    }
    // hermetic stays false whenever the env-var file was not read here, which includes the case
    // where docker_commands_generated already existed.
    return hermetic;
  }

  /**
   * The file names of the script and its artifacts, in argument order, validated, double-quoted and
   * comma separated.
   */
  String customCommandsArtifactNames(CondaCommands cc) throws IOException {
    // For example, script /x/build.sh with arg "/x/req.txt,/x/a.whl" gives "build.sh", "req.txt",
    // "a.whl".
    List<String> names = new ArrayList<>();
    names.add(new File(cc.getCustomCommandsFile()).getName());
    if (!Strings.isNullOrEmpty(cc.getArg())) {
      for (String artifact : cc.getArg().split(",")) {
        if (!Strings.isNullOrEmpty(artifact)) {
          names.add(new File(artifact).getName());
        }
      }
    }
    // Unsafe names are refused rather than escaped.
    List<String> quoted = new ArrayList<>(names.size());
    for (String name : names) {
      validateArtifactName(name);
      quoted.add("\"" + name + "\"");
    }
    return String.join(", ", quoted);
  }

  private void validateArtifactName(String name) throws IOException {
    // 1 to 255 characters, the first alphanumeric. ../x, a b and $(x) are all rejected.
    if (name.isEmpty() || name.startsWith("-") || !ARTIFACT_NAME_PATTERN.matcher(name).matches()) {
      throw new IOException("Invalid custom command artifact name: " + name);
    }
  }

  /**
   * Make a secret of the installing user available to this one build as a build secret, exported only inside
   * the custom-command RUN. The value never appears in the generated Dockerfile.
   */
  private void addUserSecret(String varName, String secretName, CondaCommands cc,
      Map<String, String> buildSecrets, StringBuilder mounts, StringBuilder exports, boolean useBuildSecrets)
      throws IOException {
    // Checked before the name reaches the mount id and the export line: 1 to 128 characters, a
    // letter or underscore first.
    if (!ENV_VAR_NAME_PATTERN.matcher(varName).matches()) {
      throw new IOException("Invalid environment variable name in secret declaration: " + varName);
    }
    if (!useBuildSecrets) {
      // Refused rather than written into the image as a literal value.
      throw new IOException("This builder cannot receive build secrets, so the secret reference "
          + varName + "=" + USER_SECRET_PREFIX + secretName + " cannot be honoured. Passing it as a literal"
          + " environment variable would put the value in the image configuration.");
    }
    String plaintext;
    try {
      // Any failure, including a missing secret, is rethrown as IOException.
      plaintext = secretsController.get(cc.getUserId(), secretName).getPlaintext();
    } catch (Exception e) {
      // The secret is missing or not readable by this user.
      throw new IOException("Could not read secret '" + secretName + "' for this user", e);
    }
    // API_KEY becomes build secret hopsworks-user-API_KEY, mounted at
    // /run/secrets/hopsworks-user-API_KEY. A repeated variable name overwrites the earlier value.
    String id = USER_SECRET_ID_PREFIX + varName;
    buildSecrets.put(id, plaintext);
    long uid = settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID);
    mounts.append(" --mount=type=secret,id=").append(id)
        .append(",target=/run/secrets/").append(id)
        .append(",uid=").append(uid).append(",mode=0400");
    // The export lives only in this RUN.
    exports.append("export ").append(varName)
        .append("=\"$(cat /run/secrets/").append(id).append(")\" && ");
  }

  /**
   * Check a copied text artifact once and report without blocking.
   * Refusing all URL credentials would reject ordinary public-key and checksum URLs.
   */
  private void warnIfArtifactHasEmbeddedCredentials(File artifact) {
    // Only the listed text extensions are scanned: requirements.txt is checked, a .whl is not.
    if (artifact == null || !artifact.isFile()
        || !SCANNABLE_ARTIFACT_PATTERN.matcher(artifact.getName()).matches()) {
      return;
    }
    try (BufferedReader br = Files.newBufferedReader(artifact.toPath(), StandardCharsets.UTF_8)) {
      String line;
      int lineNumber = 0;
      while ((line = br.readLine()) != null) {
        lineNumber++;
        if (URL_CREDENTIAL_PATTERN.matcher(line).find()) {
          LOG.log(Level.WARNING, "Artifact \"{0}\" line {1} contains a URL with inline credentials. It is stored "
              + "in the build context and, for custom commands, copied into the image, so anyone able to read "
              + "either can recover the credential. Prefer a Hopsworks secret or a cluster-configured index.",
              new Object[]{artifact.getName(), lineNumber});
        }
      }
    } catch (MalformedInputException e) {
      // Binary artifacts cannot contain a textual credential in a meaningful way.
      LOG.log(Level.FINEST, "Skipping non-text artifact {0}", artifact.getName());
    } catch (IOException e) {
      // Best-effort warning only.
      LOG.log(Level.FINE, "Could not scan artifact " + artifact.getName(), e);
    }
  }

  /**
   * Warn for credential-shaped custom-command environment variables. Only the name is logged, never the value.
   */
  private void warnIfCredentialLike(String envLine) {
    int separator = envLine.indexOf('=');
    if (separator < 0) {
      return;
    }
    String name = envLine.substring(0, separator).trim();
    String value = envLine.substring(separator + 1).trim();
    // A name matches anywhere within it, without regard to case, so GITHUB_TOKEN or db_password
    // warn. A value matches on any occurrence, so FOO=ghp_... warns.
    if (CREDENTIAL_NAME_PATTERN.matcher(name).matches() || CREDENTIAL_VALUE_PATTERN.matcher(value).find()) {
      LOG.log(Level.WARNING, "Custom command environment variable \"{0}\" looks like a credential. ENV values "
          + "are stored in the image configuration and can be read by anyone able to pull the resulting "
          + "environment image.", name);
    }
  }

  private void copyCustomCommandsArtifactsToLocal(String path, CondaCommands cc) throws IOException {
    DistributedFileSystemOps udfso = null;
    try {
      // Opened for the project and the installing user, unlike copyCondaArtifactToLocal, which
      // calls getDfsOps() with no arguments.
      udfso = dfs.getDfsOps(cc.getEnvironment().getProject(), cc.getUserId());

      ArrayList<String> artifacts = new ArrayList<>();
      artifacts.add(cc.getCustomCommandsFile());
      if (!Strings.isNullOrEmpty(cc.getArg())) {
        artifacts.addAll(Arrays.asList(cc.getArg().split(",")));
      }

      for (String artifact : artifacts) {
        // Each artifact lands in path under its leaf name, the same name
        // customCommandsArtifactNames validates. Both split arg on "," and must keep doing so
        // alike.
        udfso.copyToLocal(artifact, path);
        warnIfArtifactHasEmbeddedCredentials(new File(path, new File(artifact).getName()));
      }

    } finally {
      if (udfso != null) {
        udfso.close();
      }
    }
  }

  /**
   * The RUN executes as root, so ~/.cache refers to root's cache.
   */
  private String getCleanupCommand(String anaconda_dir) {
    // conda clean runs only when conda is present.
    return "if [ -x " + anaconda_dir + "/bin/conda ]; then " + anaconda_dir + "/bin/conda clean -afy; fi && "
        + "rm -rf ~/.cache && rm -rf /usr/local/share/.cache";
  }
}
