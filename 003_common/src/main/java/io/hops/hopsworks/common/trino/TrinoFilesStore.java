package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.FsPermissions;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.TrinoRestException;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * Reads and publishes the Trino files tree in HopsFS.
 *
 * The directory names come from {@link TrinoFilesLayout}; the store root comes from the
 * {@code TRINO_FILES_PATH} setting.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoFilesStore {

  private static final Logger LOGGER = Logger.getLogger(TrinoFilesStore.class.getName());

  public static final String PASSWORD_DB = "password.db";
  public static final String GROUP_DB = "group.db";

  /** Name prefix of the staging files a publish writes before renaming into place. */
  private static final String STAGING_PREFIX = ".publish-";
  /** Age after which a leftover staging file is reaped. */
  private static final long STAGING_REAP_AFTER_MS = 60 * 60 * 1000;

  /**
   * What {@link #readFile} accepts: a leaf name, never a path. It starts with a word character, so it
   * cannot be {@code .} or {@code ..}, and it cannot contain a path separator.
   */
  private static final Pattern BROWSABLE_FILE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*");

  @EJB
  private DistributedFsService dfs;
  @EJB
  private Settings settings;

  // --- catalogs ------------------------------------------------------------

  /** Publish a catalog properties file under the catalogs directory. */
  public void writeCatalog(String fileName, String content) throws TrinoRestException {
    publish(catalogsDir(), fileName, content, "catalog file " + fileName);
  }

  // --- auth ----------------------------------------------------------------

  /**
   * Publish a Trino auth file, such as password.db or group.db, under the auth directory, then reap
   * old staging files there.
   */
  public void writeAuthFile(String fileName, String content) throws TrinoRestException {
    publish(authDir(), fileName, content, "auth file " + fileName);
    // The reap runs only after a successful publish; a failed publish throws before it.
    reapStaging(authDir());
  }

  /**
   * Read an auth file. A missing file, or an empty password.db, is reported as an error.
   */
  public String readAuthFile(String fileName) throws TrinoRestException {
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      Path path = new Path(authDir(), fileName);
      // A missing file becomes null here and is reported below, not passed on to cat.
      String content = dfso.exists(path) ? dfso.cat(path) : null;
      // Only password.db is checked for blank content; an empty group.db is returned as is.
      if (content == null || (PASSWORD_DB.equals(fileName) && content.isBlank())) {
        throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_STORAGE_ERROR, Level.WARNING,
            "The Trino auth file " + fileName + (content == null ? " does not exist." : " is empty."),
            "Expected it at " + path + ". The chart's seeder Job writes it on a fresh install and "
            + "the pre-upgrade hook migrates it from the Kubernetes Secret on an upgrade; check that "
            + "one of the two ran, and that HopsFS is up.");
      }
      return content;
    } catch (IOException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_STORAGE_ERROR, Level.WARNING,
          "Failed to read the Trino auth file " + fileName + ".", e.getMessage(), e);
    } finally {
      closeQuietly(dfso);
    }
  }

  /**
   * Write to a staging name and rename into place, so a reader of the live name does not see a
   * half-written file. A staging file left behind by a failed write is removed.
   */
  private void publish(Path dir, String fileName, String content, String what) throws TrinoRestException {
    DistributedFileSystemOps dfso = null;
    Path staging = null;
    try {
      dfso = dfs.getDfsOps();
      Path target = new Path(dir, fileName);
      // A random staging name keeps concurrent publishes to the same directory from writing the
      // same file.
      staging = new Path(dir, STAGING_PREFIX + UUID.randomUUID());
      // Fails rather than overwrite, so a staging name that somehow exists is never reused.
      dfso.create(staging, content.getBytes(StandardCharsets.UTF_8), false);
      // Mode and owner are set on the staging file, so the live name has them as soon as it exists.
      dfso.setPermission(staging, FsPermissions.rw_r_____);
      dfso.setOwner(staging, hopsworksUser(), hdfsSuperGroup());
      // The rename overwrites the live file, so readers see either the old content or the new
      // content, never a partial write.
      dfso.moveWithinHdfs(staging, target, true);
      // Cleared once the rename succeeds, so the finally block leaves the live file alone.
      staging = null;
    } catch (IOException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_STORAGE_ERROR, Level.WARNING,
          "Failed to write the Trino " + what + ".", e.getMessage(), e);
    } finally {
      // Runs before closeQuietly because it needs the open client; on any failure it removes a
      // staging file left before the rename.
      discardStaging(dfso, staging);
      closeQuietly(dfso);
    }
  }

  /** Remove a catalog file. */
  public void deleteCatalog(String fileName) throws TrinoRestException {
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      // Non-recursive delete; a directory with that name is not removed with its contents.
      dfso.rm(new Path(catalogsDir(), fileName), false);
    } catch (IOException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_STORAGE_ERROR, Level.WARNING,
          "Failed to delete the Trino catalog file " + fileName + ".", e.getMessage(), e);
    } finally {
      closeQuietly(dfso);
    }
  }

  /**
   * Read every catalog file, keyed by file name in ascending order. Staging files of publishes are
   * skipped.
   */
  public Map<String, String> readCatalogs() throws TrinoRestException {
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      Path dir = catalogsDir();
      if (!dfso.exists(dir)) {
        // A missing directory gives an empty map, not an error.
        return new LinkedHashMap<>();
      }
      Map<String, String> files = new TreeMap<>();
      for (FileStatus status : dfso.listStatus(dir)) {
        if (status.isDirectory()) {
          continue;
        }
        String name = status.getPath().getName();
        // Staging files share the directory, so skipping them keeps an unfinished publish from
        // being read as a catalog.
        if (name.startsWith(STAGING_PREFIX)) {
          continue;
        }
        files.put(name, dfso.cat(status.getPath()));
      }
      // Copied from a TreeMap into a LinkedHashMap, so the ascending name order stays the
      // iteration order.
      return new LinkedHashMap<>(files);
    } catch (IOException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_STORAGE_ERROR, Level.WARNING,
          "Failed to read the Trino catalog files.", e.getMessage(), e);
    } finally {
      closeQuietly(dfso);
    }
  }

  /** List the catalog file names, without staging files. */
  public Set<String> listCatalogNames() throws TrinoRestException {
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      Path dir = catalogsDir();
      Set<String> names = new TreeSet<>();
      if (!dfso.exists(dir)) {
        return names;
      }
      for (FileStatus status : dfso.listStatus(dir)) {
        String name = status.getPath().getName();
        if (status.isDirectory() || name.startsWith(STAGING_PREFIX)) {
          continue;
        }
        names.add(name);
      }
      return names;
    } catch (IOException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_STORAGE_ERROR, Level.WARNING,
          "Failed to list the Trino catalog files.", e.getMessage(), e);
    } finally {
      closeQuietly(dfso);
    }
  }

  // --- staging-file reaper -------------------------------------------------

  /**
   * Remove leftover publish staging files from the catalogs and auth directories.
   * Best-effort: failures are only logged.
   */
  public void reapStaging() {
    reapStaging(catalogsDir(), authDir());
  }

  /** Remove staging files older than {@link #STAGING_REAP_AFTER_MS} from the given directories. */
  private void reapStaging(Path... dirs) {
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      // The cutoff is taken once, so every directory in this call is judged against the same time.
      long cutoff = System.currentTimeMillis() - STAGING_REAP_AFTER_MS;
      for (Path dir : dirs) {
        if (!dfso.exists(dir)) {
          continue;
        }
        for (FileStatus status : dfso.listStatus(dir)) {
          // Only staging files last modified more than an hour ago are removed; everything else in
          // the directory is left alone.
          if (!status.getPath().getName().startsWith(STAGING_PREFIX) || status.getModificationTime() >= cutoff) {
            continue;
          }
          dfso.rm(status.getPath(), false);
          LOGGER.log(Level.INFO, "Reaped abandoned Trino staging file {0}", status.getPath());
        }
      }
    } catch (IOException | RuntimeException e) {
      // Best-effort: logged rather than reported to the caller.
      LOGGER.log(Level.FINE, "Could not reap Trino staging files", e);
    } finally {
      closeQuietly(dfso);
    }
  }

  // --- paths ---------------------------------------------------------------

  public Path catalogsDir() {
    return new Path(storeRoot(), TrinoFilesLayout.CATALOGS_DIR);
  }

  public Path authDir() {
    return new Path(storeRoot(), TrinoFilesLayout.AUTH_DIR);
  }

  public Path accessControlDir() {
    return new Path(storeRoot(), TrinoFilesLayout.ACCESS_CONTROL_DIR);
  }

  // --- browsing ------------------------------------------------------------

  /**
   * The files directly in one browsable directory, sorted by name, without subdirectories and
   * staging files.
   */
  public List<TrinoFileInfo> listFiles(String subDir) throws TrinoRestException {
    // Validated before the file system client is opened, so a bad name throws without opening a
    // client.
    Path dir = browsableDir(subDir);
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      List<TrinoFileInfo> out = new ArrayList<>();
      if (!dfso.exists(dir)) {
        // A missing directory lists as empty.
        return out;
      }
      for (FileStatus status : dfso.listStatus(dir)) {
        String name = status.getPath().getName();
        if (status.isDirectory() || name.startsWith(STAGING_PREFIX)) {
          continue;
        }
        out.add(new TrinoFileInfo(subDir,
            name,
            status.getLen(),
            status.getModificationTime(),
            status.getPermission().toString(),
            status.getOwner(),
            status.getGroup()));
      }
      // Sorted here because the order of listStatus is not relied on.
      out.sort(Comparator.comparing(TrinoFileInfo::getName));
      return out;
    } catch (IOException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_STORAGE_ERROR, Level.WARNING,
          "Failed to list the Trino " + subDir + " directory.", e.getMessage(), e);
    } finally {
      closeQuietly(dfso);
    }
  }

  /**
   * Read one file of a browsable directory. The name is validated so a request cannot escape its
   * directory.
   */
  public String readFile(String subDir, String fileName) throws TrinoRestException {
    Path dir = browsableDir(subDir);
    // A null or path-like name is refused before any file system access.
    if (fileName == null || !BROWSABLE_FILE_NAME.matcher(fileName).matches()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "Not a file name in the Trino files tree: " + fileName + ".");
    }
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      Path path = new Path(dir, fileName);
      // A missing file gets its own not-found code, separate from read failures.
      if (!dfso.exists(path)) {
        throw new TrinoRestException(RESTCodes.TrinoErrorCode.TRINO_FILE_NOT_FOUND, Level.FINE,
            "No such file in the Trino files tree: " + subDir + "/" + fileName + ".");
      }
      return dfso.cat(path);
    } catch (IOException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_STORAGE_ERROR, Level.WARNING,
          "Failed to read " + subDir + "/" + fileName + ".", e.getMessage(), e);
    } finally {
      closeQuietly(dfso);
    }
  }

  /** Reject anything but the directories the browser exposes. */
  private Path browsableDir(String subDir) throws TrinoRestException {
    // Exact, case-sensitive match against the fixed list; null and any path such as "catalogs/x"
    // are refused.
    if (!TrinoFilesLayout.browsableDirs().contains(subDir)) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "Not a directory of the Trino files tree: " + subDir + ". Expected one of "
          + TrinoFilesLayout.browsableDirs() + ".");
    }
    return new Path(storeRoot(), subDir);
  }

  public String storeRoot() {
    // Read on every call, so a changed setting takes effect without a restart; every path in this
    // class is built on it.
    return settings.getString(Settings.HopsworksSettingKeys.TRINO_FILES_PATH);
  }

  // --- internals -----------------------------------------------------------

  private void discardStaging(DistributedFileSystemOps dfso, Path staging) {
    if (dfso == null || staging == null) {
      return;
    }
    try {
      dfso.rm(staging, false);
    } catch (IOException e) {
      LOGGER.log(Level.FINE, "Could not remove the Trino catalog staging file " + staging, e);
    }
  }

  private void closeQuietly(DistributedFileSystemOps dfso) {
    if (dfso != null) {
      // Every method opens its own client and closes it here in finally, including when an
      // exception is thrown.
      dfs.closeDfsClient(dfso);
    }
  }

  private String hopsworksUser() {
    return settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_USER);
  }

  private String hdfsSuperGroup() {
    return settings.getString(Settings.HopsworksSettingKeys.HDFS_SUPERUSER);
  }
}
