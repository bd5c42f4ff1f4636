package io.hops.hopsworks.common.mountablesecrets;

import io.hops.hopsworks.common.async.service.HandlerStatus;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.FsPermissions;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.MountableSecretException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * The mountable-secrets store: credential files kept on HopsFS, one directory
 * of files per secret, under a directory per project.
 *
 * A secret is a directory, not one file, so a bundle may hold several files.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class MountableSecretsController {

  private static final Logger LOGGER = Logger.getLogger(MountableSecretsController.class.getName());

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  // A bundle is addressed by name, so the name has to be a safe path segment:
  // no separators, and no leading dot.
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,62}");

  // A staging directory older than this is an orphan left by a create that
  // never finished.
  private static final long STAGING_ORPHAN_AGE_MS = 60 * 60 * 1000L;

  @EJB
  private DistributedFsService dfs;
  @EJB
  private Settings settings;
  @EJB
  private ProjectFacade projectFacade;
  @Inject
  private Instance<MountableSecretConsumer> consumers;

  /**
   * Whether {@code name} is safe to use as one segment of a path.
   */
  public static boolean isValidName(String name) {
    // One to 63 characters, where the first is a letter or digit. Null is invalid, not an error.
    return name != null && NAME.matcher(name).matches();
  }

  public static void validateName(String name, String what) throws MountableSecretException {
    if (!isValidName(name)) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_INVALID_NAME,
          Level.FINE, "Invalid " + what + " name \"" + name + "\". A name starts with a letter or digit and may then "
              + "contain letters, digits, dots, underscores and hyphens, up to 63 characters.");
    }
  }

  public boolean isEnabled() {
    // This is read on every call, so a settings change takes effect without a restart.
    return settings.getBoolean(Settings.HopsworksSettingKeys.MOUNTABLE_SECRETS_ENABLED);
  }

  private void checkEnabled() throws MountableSecretException {
    if (!isEnabled()) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRETS_NOT_ENABLED,
          Level.FINE, "Mountable secrets are not available on this cluster. An administrator enables the "
              + "credential-file store in the chart.");
    }
  }

  public Limits limits() {
    return new Limits(settings.getInt(Settings.HopsworksSettingKeys.MOUNTABLE_SECRET_MAX_PER_PROJECT),
        settings.getInt(Settings.HopsworksSettingKeys.MOUNTABLE_SECRET_MAX_FILES),
        settings.getLong(Settings.HopsworksSettingKeys.MOUNTABLE_SECRET_MAX_FILE_BYTES),
        settings.getLong(Settings.HopsworksSettingKeys.MOUNTABLE_SECRET_MAX_PROJECT_BYTES));
  }

  public List<Bundle> listBundles(Project project) throws MountableSecretException {
    checkEnabled();
    // References are gathered before storage is opened, so a slow consumer does not hold a file
    // system client.
    Map<String, Set<String>> referencing = references(project);
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      List<Bundle> bundles = new ArrayList<>();
      for (FileStatus dir : bundleDirs(dfso, project)) {
        String name = dir.getPath().getName();
        long bytes = 0;
        int files = 0;
        for (FileStatus f : dfso.listStatus(dir.getPath())) {
          if (f.isFile()) {
            bytes += f.getLen();
            files++;
          }
        }
        // A bundle that no consumer references gets an empty list, never null.
        bundles.add(new Bundle(name, files, bytes, new Date(dir.getModificationTime()), namesOf(referencing.get(name))));
      }
      // Directory listing order is not relied on; results are sorted by name.
      bundles.sort((a, b) -> a.getName().compareTo(b.getName()));
      return bundles;
    } catch (IOException e) {
      throw storageError("list the mountable secrets of project " + project.getName(), e);
    } finally {
      closeQuietly(dfso);
    }
  }

  /**
   * One mountable secret, with its file count and total size.
   */
  public Bundle getBundle(Project project, String bundle) throws MountableSecretException {
    checkEnabled();
    validateName(bundle, "mountable secret");
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      Path path = bundlePath(project, bundle);
      requireBundle(dfso, path, project, bundle);
      long bytes = 0;
      int files = 0;
      for (FileStatus f : dfso.listStatus(path)) {
        if (f.isFile()) {
          bytes += f.getLen();
          files++;
        }
      }
      FileStatus dir = dfso.getFileStatus(path);
      return new Bundle(bundle, files, bytes, new Date(dir.getModificationTime()),
          namesOf(references(project).get(bundle)));
    } catch (IOException e) {
      throw storageError("read mountable secret " + bundle, e);
    } finally {
      closeQuietly(dfso);
    }
  }

  /**
   * The files of one mountable secret, with their SHA-256 checksums and who
   * references each one.
   */
  public List<BundleFile> listFiles(Project project, String bundle) throws MountableSecretException {
    checkEnabled();
    validateName(bundle, "mountable secret");
    Map<String, Set<String>> referencing = references(project);
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      Path path = bundlePath(project, bundle);
      requireBundle(dfso, path, project, bundle);
      List<BundleFile> files = new ArrayList<>();
      for (FileStatus f : dfso.listStatus(path)) {
        if (f.isFile()) {
          String name = f.getPath().getName();
          // The sorted set removes a consumer that references both the file and its whole bundle,
          // and keeps names in alphabetical order.
          Set<String> users = new TreeSet<>(namesOf(referencing.get(bundle + "/" + name)));
          // Whole-bundle consumers show up on every file they mount.
          users.addAll(namesOf(referencing.get(bundle)));
          // The checksum reads every file in full, so listing a bundle reads all of its bytes from
          // HopsFS.
          files.add(new BundleFile(name, f.getLen(), sha256(dfso, f.getPath()),
              new Date(f.getModificationTime()), new ArrayList<>(users)));
        }
      }
      files.sort((a, b) -> a.getName().compareTo(b.getName()));
      return files;
    } catch (IOException e) {
      throw storageError("list the files of mountable secret " + bundle, e);
    } finally {
      closeQuietly(dfso);
    }
  }

  /**
   * Create a mountable secret with its files.
   *
   * The files are written to a staging directory that is then renamed into
   * place, so the secret appears with all of its files or not at all. If the
   * project was deleted while the upload ran, its mountable-secrets directory
   * is removed again and the create fails.
   */
  public Bundle createBundle(Project project, String bundle, List<Upload> uploads, InputStream archive)
      throws MountableSecretException {
    checkEnabled();
    validateName(bundle, "mountable secret");
    // Both forms may be given together. Only a request with neither one is refused.
    if ((uploads == null || uploads.isEmpty()) && archive == null) {
      // There is no way to add a file to a bundle after it exists, so an empty
      // one could never be filled.
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "A mountable secret is created with its files. An empty one could never be filled, because there is no "
              + "way to add a file to one that exists.");
    }
    Limits limits = limits();
    DistributedFileSystemOps dfso = null;
    Path staging = null;
    try {
      dfso = dfs.getDfsOps();
      Path path = bundlePath(project, bundle);
      // This is a quick early answer. The rename in publish is what finally decides a name that
      // two creates race for.
      if (dfso.exists(path)) {
        throw alreadyExists(project, bundle);
      }

      int max = limits.getMaxBundlesPerProject();
      // The guards are advisory: two concurrent creates can each pass, and the
      // cap is then exceeded by however many were in flight.
      int existing = bundleDirs(dfso, project).size();
      if (existing >= max) {
        throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_LIMIT_EXCEEDED,
            Level.FINE, "Project " + project.getName() + " already has " + existing + " mountable secrets and the "
                + "limit is " + max + ". Delete one first, or ask an administrator to raise "
                + Settings.HopsworksSettingKeys.MOUNTABLE_SECRET_MAX_PER_PROJECT.getKey() + ".");
      }

      // Reap first, so orphaned staging directories are not counted against
      // the budget below.
      reapStaging(dfso, project);

      // Everything that can fail without touching storage happens before the
      // first byte is staged, so a bad upload costs no cleanup.
      Map<String, byte[]> content = readAll(uploads, archive, limits, limits.getMaxProjectBytes() - usedBytes(dfso,
          project));

      // Checked once more before anything is staged.
      requireProjectExists(project);

      Path projectPath = projectPath(project);
      // The root is only checked when the project's directory has to be made. Once the directory
      // exists, later creates skip the ownership check.
      if (!dfso.exists(projectPath)) {
        // The store root comes from the chart's HopsFS preset and is never
        // created here; only the project's directory under it is.
        requireStoreRoot(dfso);
        makeDir(dfso, projectPath);
      }

      // Stage, then rename: a bundle is visible only once all of its files are.
      // The staging directory lives under the project's own, so a failed
      // rollback leaves it only where reapStaging looks.
      staging = stagingPath(project);
      makeDir(dfso, staging);
      for (Map.Entry<String, byte[]> file : content.entrySet()) {
        writeFile(dfso, new Path(staging, file.getKey()), file.getValue());
      }

      // A create of the same name that ran at the same time and published first makes this rename
      // fail, and this create then reports the name as taken.
      publish(dfso, staging, path, project, bundle);
      // After the rename the staging path no longer exists. Clearing it means a failure from here
      // on makes rollback do nothing, so it never touches the published bundle.
      staging = null;
      // The project may have been deleted while the upload ran; its directory,
      // which this create may have recreated, is then removed again.
      if (projectFacade.find(project.getId()) == null) {
        // The project row is gone, so the whole project directory is removed by id, including the
        // bundle just published. This also removes a directory this create made in line 259 for a
        // project that no longer exists.
        dfso.rm(projectPath(project.getId()), true);
        throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_PROJECT_DELETED,
            Level.INFO, "Project " + project.getName() + " was deleted while " + bundle + " was being uploaded, so "
                + "the upload was discarded.");
      }

      LOGGER.log(Level.INFO, "Created mountable secret {0} with {1} files in project {2}", new Object[]{bundle, content.size(),
        project.getName()});
      return created(bundle, content);
    } catch (IOException e) {
      // A storage failure is rolled back and then wrapped. Errors that are already a
      // MountableSecretException are rolled back and rethrown unchanged.
      rollback(dfso, staging, bundle);
      throw storageError("create mountable secret " + bundle, e);
    } catch (MountableSecretException | RuntimeException e) {
      rollback(dfso, staging, bundle);
      throw e;
    } finally {
      closeQuietly(dfso);
    }
  }

  /**
   * Fails when the project's row no longer exists.
   */
  private void requireProjectExists(Project project) throws MountableSecretException {
    if (projectFacade.find(project.getId()) == null) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_PROJECT_DELETED, Level.INFO,
          "Project " + project.getName() + " no longer exists.");
    }
  }

  private Bundle created(String bundle, Map<String, byte[]> content) {
    Date now = new Date();
    List<BundleFile> files = new ArrayList<>();
    long size = 0;
    for (Map.Entry<String, byte[]> file : content.entrySet()) {
      // The modified time and checksums come from the bytes in memory and the current clock, not
      // from HopsFS, so they can differ slightly from a later listing.
      files.add(new BundleFile(file.getKey(), file.getValue().length, sha256(file.getValue()), now, Collections.emptyList()));
      size += file.getValue().length;
    }
    return new Bundle(bundle, files.size(), size, now, Collections.emptyList(), files);
  }

  private void publish(DistributedFileSystemOps dfso, Path staging, Path path, Project project, String bundle)
      throws IOException, MountableSecretException {
    try {
      // The last argument asks for no overwrite, so a bundle that appeared after the exists check
      // at line 227 is never replaced.
      dfso.moveWithinHdfs(staging, path, false);
    } catch (FileAlreadyExistsException e) {
      throw alreadyExists(project, bundle);
    }
  }

  /**
   * A fresh dot-directory per create, so concurrent creates never share one.
   * Dot-entries are not listed as bundles.
   */
  private Path stagingPath(Project project) {
    return new Path(projectPath(project), "." + UUID.randomUUID());
  }

  /**
   * Remove orphaned staging directories, so failed creates do not hold a
   * project's budget forever.
   *
   * Only dot-directories older than {@link #STAGING_ORPHAN_AGE_MS} are removed,
   * so a create that is still running keeps its staging directory.
   */
  private void reapStaging(DistributedFileSystemOps dfso, Project project) throws IOException {
    // For example, at time T, a staging directory last modified before T minus one hour is
    // removed.
    long olderThan = System.currentTimeMillis() - STAGING_ORPHAN_AGE_MS;
    for (FileStatus dir : projectDirs(dfso, project, true)) {
      // Age is judged by modification time. A staging directory still being written within the
      // last hour is left alone.
      if (dir.getPath().getName().startsWith(".") && dir.getModificationTime() < olderThan) {
        LOGGER.log(Level.WARNING, "Reaping the orphaned mountable-secret staging directory {0}, left "
            + "by a create that never finished", dir.getPath());
        // A false result is logged, not thrown, so a directory that cannot be reaped does not fail
        // the create that found it.
        if (!dfso.rm(dir.getPath(), true)) {
          LOGGER.log(Level.WARNING, "HopsFS refused to remove the orphaned staging directory {0}; its bytes still "
              + "count against the project's mountable-secret budget", dir.getPath());
        }
      }
    }
  }

  // Directories shared with the rest of the platform. The store writes and
  // recursively deletes under its root, so its root must never be one of these.
  private static final Set<String> RESERVED_ROOTS =
      Set.of("/", "/Projects", "/user", "/apps", "/tmp", "/srv", "/hops", "/Logs");

  /**
   * The configured store root without trailing slashes, or an exception when it
   * is not a dedicated absolute path at least two segments deep outside
   * /Projects.
   */
  private String checkedRoot() throws MountableSecretException {
    String configured = root();
    String normalised = configured == null ? "" : configured.trim();
    // A trailing slash is how an operator writes a directory, so it must not
    // change which guard answers for it.
    while (normalised.length() > 1 && normalised.endsWith("/")) {
      // The loop keeps at least one character, so "/" stays "/" and is refused by the reserved
      // set, not turned into an empty string.
      normalised = normalised.substring(0, normalised.length() - 1);
    }
    // Depth is the number of slashes after trailing ones are trimmed. "/apps/mountable-secrets"
    // has depth 2 and passes; "/apps" or "/apps/" has depth 1 and is refused as shallow.
    long depth = normalised.chars().filter(c -> c == '/').count();
    boolean shallow = depth < 2;
    // A root under /Projects would let this store create and recursively
    // delete directories inside projects.
    boolean insideProjects = normalised.equals("/Projects") || normalised.startsWith("/Projects/");
    // A ".." anywhere is refused, so the root cannot step back out of a deeper path into a shared
    // directory.
    if (normalised.isEmpty() || !normalised.startsWith("/") || normalised.contains("..") || shallow
        || insideProjects || RESERVED_ROOTS.contains(normalised)) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRETS_STORE_MISSING,
          Level.SEVERE, "The mountable secret store is configured at \"" + configured + "\", which is not a "
              + "directory this feature may own. Set " + Settings.HopsworksSettingKeys.MOUNTABLE_SECRETS_PATH.getKey()
              + " to a dedicated absolute path at least two segments deep, such as the default /apps/mountable-secrets, "
              + "and keep it in step with the chart.");
    }
    return normalised;
  }

  /**
   * Fails unless the store root carries the owner and mode the chart's HopsFS
   * preset gives it: the hopsworks service user, the HDFS superuser group, and
   * rwxr-x---. The store writes and recursively deletes under its root, so it
   * refuses a directory it does not own.
   */
  private void requireStoreOwnership(DistributedFileSystemOps dfso)
      throws IOException, MountableSecretException {
    // The root is checked again here, so the ownership test only ever looks at a path that passed
    // the configuration guards.
    FileStatus status = dfso.getFileStatus(new Path(checkedRoot()));
    boolean owned = hopsworksUser().equals(status.getOwner())
        && hdfsSuperGroup().equals(status.getGroup())
        && FsPermissions.rwxr_x___.equals(status.getPermission());
    if (!owned) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRETS_STORE_MISSING,
          Level.SEVERE, "The mountable secret store " + checkedRoot() + " is "
          + status.getOwner() + ":" + status.getGroup() + " " + status.getPermission() + ", not "
          + hopsworksUser() + ":" + hdfsSuperGroup() + " rwxr-x---. This feature writes and "
          + "recursively deletes under that path, so it will not use a directory it does not own. Point "
          + Settings.HopsworksSettingKeys.MOUNTABLE_SECRETS_PATH.getKey() + " at the store the chart "
          + "presets, or have an administrator create it with that owner and mode.");
    }
  }

  /**
   * Fails when the store root is badly configured, missing, or not owned the
   * way the chart's preset leaves it. The root is never created here.
   */
  private void requireStoreRoot(DistributedFileSystemOps dfso) throws IOException, MountableSecretException {
    checkedRoot();
    if (!dfso.exists(new Path(root()))) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRETS_STORE_MISSING,
          Level.WARNING, "The mountable secret store " + root() + " does not exist, so no credential files can be "
              + "stored. It is created by the HopsFS preset job when the feature is deployed; an administrator creates "
              + "it owned by " + hopsworksUser() + ":" + hdfsSuperGroup() + " with mode 0750, or turns the feature off.");
    }
    requireStoreOwnership(dfso);
  }

  private MountableSecretException alreadyExists(Project project, String bundle) {
    return new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_ALREADY_EXISTS,
        Level.FINE, "Mountable secret " + bundle + " already exists in project " + project.getName() + ".");
  }

  private void rollback(DistributedFileSystemOps dfso, Path staging, String bundle) {
    // A null staging path means either nothing was staged yet or the bundle was already published.
    // In both cases there is nothing to remove.
    if (staging == null || dfso == null) {
      return;
    }
    try {
      // A quota or namenode error here must not replace the error that got us
      // into the catch block: that one is what the caller needs to report.
      if (!dfso.rm(staging, true)) {
        LOGGER.log(Level.WARNING, "HopsFS refused to remove the staging directory of the failed mountable secret "
            + "{0} at {1}; the next create in this project reaps it", new Object[]{bundle, staging});
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not remove the staging directory of the failed mountable secret "
          + bundle + " at " + staging + "; it is not visible through the API and goes with the project", e);
    }
  }

  public void deleteBundle(Project project, String bundle) throws MountableSecretException {
    checkEnabled();
    validateName(bundle, "mountable secret");
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      Path path = bundlePath(project, bundle);
      requireBundle(dfso, path, project, bundle);
      // References do not block the delete.
      if (!dfso.rm(path, true)) {
        throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_STORAGE_ERROR,
            Level.WARNING, "HopsFS refused to delete mountable secret " + bundle + "; it still exists.");
      }
      LOGGER.log(Level.INFO, "Deleted mountable secret {0} in project {1}", new Object[]{bundle, project.getName()});
    } catch (IOException e) {
      throw storageError("delete mountable secret " + bundle, e);
    } finally {
      closeQuietly(dfso);
    }
  }

  /**
   * Whether a mountable secret by this name exists. With no file name it answers
   * for the bundle; with one, for that file in it.
   *
   * Both are checked at the moment of the call rather than remembered from an
   * earlier one.
   */
  public void requireExists(Project project, String bundle, String fileName) throws MountableSecretException {
    checkEnabled();
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      Path path = bundlePath(project, bundle);
      if (!dfso.exists(path)) {
        throw bundleNotFound(project, bundle);
      }
      if (fileName != null && !dfso.exists(new Path(path, fileName))) {
        throw fileNotFound(bundle, fileName);
      }
    } catch (IOException e) {
      throw storageError("check the mountable secret " + bundle, e);
    } finally {
      closeQuietly(dfso);
    }
  }

  public HandlerStatus cleanupProject(Integer projectId, String projectName) {
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      // The delete is recursive, so it only runs under a store root this
      // feature owns.
      requireStoreOwnership(dfso);
      Path path = projectPath(projectId);
      // An absent directory is reported as skipped, not failed, so a project that never used the
      // feature does not count as an error.
      if (!dfso.exists(path)) {
        // Nothing was ever stored for this project.
        return HandlerStatus.skipped("Project " + projectName + " has no mountable secrets.");
      }
      // A false result comes back as a failure status, so the caller can retry without an
      // exception.
      if (!dfso.rm(path, true)) {
        return HandlerStatus.failure(
            "HopsFS refused to remove the mountable secrets of project " + projectName + "; they still exist.");
      }
      return HandlerStatus.success("Removed the mountable secrets of project " + projectName + ".");
    } catch (Exception e) {
      // Reported as a failure rather than thrown.
      LOGGER.log(Level.WARNING, "Could not remove the mountable secrets of deleted project "
          + projectName + "; will retry", e);
      return HandlerStatus.failure("Could not remove the mountable secrets of project "
          + projectName + ": " + e.getMessage());
    } finally {
      closeQuietly(dfso);
    }
  }

  // --- Paths ---

  private String root() {
    return settings.getString(Settings.HopsworksSettingKeys.MOUNTABLE_SECRETS_PATH);
  }

  private Path projectPath(Project project) {
    return new Path(root() + "/" + projectSegment(project));
  }

  /**
   * The project's directory, by id. A null id is refused rather than turned
   * into a path.
   */
  private Path projectPath(Integer projectId) {
    // A null id would otherwise build a path ending in "null" and point a recursive delete at it.
    if (projectId == null) {
      throw new IllegalStateException("Refusing to build a mountable-secret path for a null project id.");
    }
    return new Path(root() + "/" + projectId);
  }

  public static String projectSegment(Project project) {
    // Directories are keyed by project id, not name, so a renamed project keeps its store and a
    // new project with an old name gets none of its secrets.
    return String.valueOf(project.getId());
  }

  private Path bundlePath(Project project, String bundle) {
    return new Path(projectPath(project), bundle);
  }

  private List<FileStatus> bundleDirs(DistributedFileSystemOps dfso, Project project) throws IOException {
    return projectDirs(dfso, project, false);
  }

  private List<FileStatus> projectDirs(DistributedFileSystemOps dfso, Project project, boolean includeStaging)
      throws IOException {
    Path path = projectPath(project);
    List<FileStatus> dirs = new ArrayList<>();
    if (!dfso.exists(path)) {
      return dirs;
    }
    for (FileStatus s : dfso.listStatus(path)) {
      // Names starting with a dot are staging directories. Bundle names cannot begin with a dot,
      // because the NAME pattern forbids it, so the two never collide. Plain files at this level
      // are ignored either way.
      if (s.isDirectory() && (includeStaging || !s.getPath().getName().startsWith("."))) {
        dirs.add(s);
      }
    }
    return dirs;
  }

  /**
   * Bytes of all files already stored in the project, staging directories
   * included.
   */
  private long usedBytes(DistributedFileSystemOps dfso, Project project) throws IOException {
    long bytes = 0;
    for (FileStatus dir : projectDirs(dfso, project, true)) {
      for (FileStatus f : dfso.listStatus(dir.getPath())) {
        if (f.isFile()) {
          bytes += f.getLen();
        }
      }
    }
    return bytes;
  }

  private void makeDir(DistributedFileSystemOps dfso, Path path) throws IOException {
    dfso.mkdir(path, FsPermissions.rwxr_xr_x);
    // The mode is set again after mkdir, so the result does not depend on the umask applied to
    // mkdir.
    dfso.setPermission(path, FsPermissions.rwxr_xr_x);
    dfso.setOwner(path, hopsworksUser(), hdfsSuperGroup());
  }

  private String hopsworksUser() {
    return settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_USER);
  }

  private String hdfsSuperGroup() {
    return settings.getString(Settings.HopsworksSettingKeys.HDFS_SUPERUSER);
  }

  // --- Guards ---

  private void requireBundle(DistributedFileSystemOps dfso, Path path, Project project, String bundle)
      throws IOException, MountableSecretException {
    if (!dfso.exists(path)) {
      throw bundleNotFound(project, bundle);
    }
  }

  private MountableSecretException bundleNotFound(Project project, String bundle) {
    return new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_NOT_FOUND, Level.FINE,
        "Mountable secret " + bundle + " not found in project " + project.getName() + ".");
  }

  private MountableSecretException fileNotFound(String bundle, String fileName) {
    return new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_FILE_NOT_FOUND,
        Level.FINE, "File " + fileName + " not found in mountable secret " + bundle + ".");
  }

  private MountableSecretException storageError(String what, IOException e) {
    return new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_STORAGE_ERROR,
        Level.WARNING, "Failed to " + what + ".", e.getMessage(), e);
  }

  private void closeQuietly(DistributedFileSystemOps dfso) {
    if (dfso != null) {
      dfs.closeDfsClient(dfso);
    }
  }

  // --- Input decoding ---

  /**
   * One file of an upload: its name, and the stream to read its bytes from.
   */
  public static class Upload {
    private final String name;
    private final InputStream content;

    public Upload(String name, InputStream content) {
      this.name = name;
      this.content = content;
    }

    public String getName() {
      return name;
    }

    public InputStream getContent() {
      return content;
    }
  }

  /**
   * Read an upload into memory, bounded by the per-file limit, the per-bundle
   * file count and {@code budget}, what the project had left when the read
   * began. The limits are checked while reading.
   *
   * Storage is not touched until this returns: a request that is malformed or
   * over a limit costs no cleanup.
   */
  private Map<String, byte[]> readAll(List<Upload> uploads, InputStream archive, Limits limits, long budget)
      throws MountableSecretException {
    // Insertion order is kept, so files are staged and returned in the order they were uploaded.
    Map<String, byte[]> content = new LinkedHashMap<>();
    long total = 0;

    if (uploads != null) {
      for (Upload upload : uploads) {
        // Separate uploads are read before the archive, so a name clash between the two is
        // reported against the archive entry.
        total += add(content, upload.getName(), readBounded(upload.getContent(), limits.getMaxFileBytes(),
            upload.getName()), limits, budget, total);
      }
    }
    if (archive != null) {
      total += expand(archive, content, limits, budget, total);
    }
    return content;
  }

  private long add(Map<String, byte[]> content, String name, byte[] bytes, Limits limits, long budget, long total)
      throws MountableSecretException {
    // File names pass the same pattern as bundle names, so no separator or leading dot can reach
    // the path join in writeFile.
    validateName(name, "file");
    // Duplicate names are refused instead of letting the later file win, so no uploaded file is
    // silently dropped.
    if (content.containsKey(name)) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "The upload holds " + name + " twice. A mountable secret is a directory, so each file in it needs its own "
              + "name.");
    }
    // The count is checked before the file is added. With a limit of 5, the sixth file fails,
    // because five are already held.
    if (content.size() >= limits.getMaxFilesPerBundle()) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_LIMIT_EXCEEDED,
          Level.FINE, "The upload holds more than the " + limits.getMaxFilesPerBundle()
              + " files a mountable secret may have.");
    }
    // The budget is what the project had left when the read began. For example, with a 10 MB
    // project limit and 9 MB already stored, the budget is 1 MB. Two 600 KB files then fail on the
    // second, because 600 KB + 600 KB is more than 1 MB.
    if (total + bytes.length > budget) {
      // Before storage: a create with nowhere to put its bytes writes none.
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_LIMIT_EXCEEDED,
          Level.FINE, "The upload does not fit the project's remaining " + budget + " bytes of mountable-secret "
              + "storage. Delete a mountable secret, or ask an administrator to raise "
              + Settings.HopsworksSettingKeys.MOUNTABLE_SECRET_MAX_PROJECT_BYTES.getKey() + ".");
    }
    content.put(name, bytes);
    return bytes.length;
  }

  private long expand(InputStream archive, Map<String, byte[]> content, Limits limits, long budget, long total)
      throws MountableSecretException {
    long added = 0;
    try (ZipInputStream zip = new ZipInputStream(archive)) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        String name = entry.getName();
        // Both separators are refused, so a name written with Windows backslashes cannot slip a
        // directory past the check.
        if (entry.isDirectory() || name.contains("/") || name.contains("\\")) {
          // Only flat archives are accepted; a name with a separator must
          // never reach a path join.
          throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_INVALID_ARCHIVE,
              Level.FINE, "The archive holds " + name + " inside a directory. A mountable secret is one flat "
                  + "directory of files, so the archive must hold them at its top level.");
        }
        // "total + added" carries the bytes of the separate uploads and of earlier entries, so the
        // budget covers the whole request, not each entry alone.
        added += add(content, name, read(zip, limits.getMaxFileBytes(), name), limits, budget, total + added);
      }
    } catch (IOException e) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_INVALID_ARCHIVE,
          Level.FINE, "The archive could not be read as a zip.", e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      // A malformed entry name is reported as an unreadable archive too.
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_INVALID_ARCHIVE,
          Level.FINE, "The archive could not be read as a zip.", e.getMessage(), e);
    }
    // This is reached only when the archive had no entries and no separate uploads were given. An
    // archive with no entries next to real uploads is accepted.
    if (added == 0 && content.isEmpty()) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_INVALID_ARCHIVE,
          Level.FINE, "The archive holds no files.");
    }
    return added;
  }

  private void writeFile(DistributedFileSystemOps dfso, Path path, byte[] bytes) throws IOException {
    // The false argument asks not to overwrite. Each staging directory is new, and names are
    // unique within an upload.
    dfso.create(path, bytes, false);
    // Owner and mode are set after the bytes are written, so each file ends owned by the service
    // user and group with mode rw-r--r--.
    dfso.setPermission(path, FsPermissions.rw_r__r__);
    dfso.setOwner(path, hopsworksUser(), hdfsSuperGroup());
  }

  /**
   * Read one uploaded file into memory, reporting a failed read as a storage
   * error.
   */
  private byte[] readBounded(InputStream in, long max, String fileName) throws MountableSecretException {
    try {
      return read(in, max, fileName);
    } catch (IOException e) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_STORAGE_ERROR,
          Level.WARNING, "Failed to read the uploaded file " + fileName + ".", e.getMessage(), e);
    }
  }

  private byte[] read(InputStream in, long max, String fileName) throws IOException, MountableSecretException {
    // A missing stream is a request error, not a storage error.
    if (in == null) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "No file content was uploaded for " + fileName + ".");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    while ((count = in.read(buffer)) != -1) {
      // Fail while reading, so an oversized file is never read to its end. The
      // archive path calls here per entry, so the limit holds per file there
      // too.
      if (out.size() + count > max) {
        throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.MOUNTABLE_SECRET_LIMIT_EXCEEDED,
            Level.FINE, "File " + fileName + " is larger than the " + max + " byte limit for one mountable-secret "
                + "file.");
      }
      out.write(buffer, 0, count);
    }
    // Empty files are refused, which also guarantees every stored file has at least one byte.
    if (out.size() == 0) {
      throw new MountableSecretException(RESTCodes.MountableSecretErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "File " + fileName + " is empty.");
    }
    return out.toByteArray();
  }

  private String sha256(byte[] content) {
    MessageDigest digest = sha256Digest();
    digest.update(content);
    return hex(digest.digest());
  }

  private String sha256(DistributedFileSystemOps dfso, Path path) throws IOException {
    MessageDigest digest = sha256Digest();
    byte[] buffer = new byte[8192];
    try (FSDataInputStream in = dfso.open(path)) {
      int read;
      while ((read = in.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
    }
    return hex(digest.digest());
  }

  private static MessageDigest sha256Digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is not available", e);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // The mask removes the sign extension of a negative byte. For example, 0xAB gives 'a' then
      // 'b', and 0x05 gives "05", so each byte always yields two characters.
      out.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
    }
    return out.toString();
  }

  /**
   * User references to this project's mountable secrets, keyed by what is
   * referenced: a bundle name, or "bundle/file". A bad consumer must not take
   * the listing with it.
   */
  private Map<String, Set<String>> references(Project project) {
    Map<String, Set<String>> references = new HashMap<>();
    for (MountableSecretConsumer consumer : consumers) {
      try {
        for (Map.Entry<String, Set<String>> e : consumer.mountableSecretReferences(project).entrySet()) {
          // Sets from several consumers are merged per key, so each user appears once even when
          // two consumers report them.
          references.computeIfAbsent(e.getKey(), k -> new TreeSet<>()).addAll(e.getValue());
        }
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "A mountable-secret consumer could not report what it references in project "
            + project.getName() + "; its references are missing from the listing", e);
      }
    }
    return references;
  }

  private static List<String> namesOf(Set<String> names) {
    // A fresh list is returned each time, so callers may change it without touching the shared
    // map.
    return names == null ? new ArrayList<>() : new ArrayList<>(names);
  }

  /**
   * One mountable secret: its name, file count, total size, and who references
   * it.
   */
  public static class Bundle {
    private final String name;
    private final int fileCount;
    private final long size;
    private final Date modified;
    private final List<String> referencedBy;
    // Only the result of a create carries its files.
    private final List<BundleFile> files;

    public Bundle(String name, int fileCount, long size, Date modified, List<String> referencedBy) {
      this(name, fileCount, size, modified, referencedBy, Collections.emptyList());
    }

    public Bundle(String name, int fileCount, long size, Date modified, List<String> referencedBy,
        List<BundleFile> files) {
      this.name = name;
      this.fileCount = fileCount;
      this.size = size;
      this.modified = modified;
      // Both lists are copied, so a Bundle does not change when the caller's lists do.
      this.referencedBy = List.copyOf(referencedBy);
      this.files = List.copyOf(files);
    }

    public String getName() {
      return name;
    }

    public int getFileCount() {
      return fileCount;
    }

    public long getSize() {
      return size;
    }

    public Date getModified() {
      return modified;
    }

    public List<String> getReferencedBy() {
      return referencedBy;
    }

    public List<BundleFile> getFiles() {
      return files;
    }
  }

  /**
   * One file of a mountable secret, with its SHA-256 checksum and who
   * references it.
   */
  public static class BundleFile {
    private final String name;
    private final long size;
    private final String sha256;
    private final Date modified;
    private final List<String> referencedBy;

    public BundleFile(String name, long size, String sha256, Date modified, List<String> referencedBy) {
      this.name = name;
      this.size = size;
      this.sha256 = sha256;
      this.modified = modified;
      this.referencedBy = List.copyOf(referencedBy);
    }

    public String getName() {
      return name;
    }

    public long getSize() {
      return size;
    }

    public String getSha256() {
      return sha256;
    }

    public Date getModified() {
      return modified;
    }

    public List<String> getReferencedBy() {
      return referencedBy;
    }
  }

  /**
   * Guard limits, read from settings.
   */
  public static class Limits {
    private final int maxBundlesPerProject;
    private final int maxFilesPerBundle;
    private final long maxFileBytes;
    private final long maxProjectBytes;

    public Limits(int maxBundlesPerProject, int maxFilesPerBundle, long maxFileBytes, long maxProjectBytes) {
      this.maxBundlesPerProject = maxBundlesPerProject;
      this.maxFilesPerBundle = maxFilesPerBundle;
      this.maxFileBytes = maxFileBytes;
      this.maxProjectBytes = maxProjectBytes;
    }

    public int getMaxBundlesPerProject() {
      return maxBundlesPerProject;
    }

    public int getMaxFilesPerBundle() {
      return maxFilesPerBundle;
    }

    public long getMaxFileBytes() {
      return maxFileBytes;
    }

    public long getMaxProjectBytes() {
      return maxProjectBytes;
    }
  }
}
