package io.hops.hopsworks.common.hdfs;

import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The path layout of the distributed file system: every project is a directory under
 * {@code /Projects}, its datasets are the directories in it, and each member has a home under its
 * {@code Users} dataset.
 */
public final class Utils {

  private static final String PROJECTS_DIR = "/Projects";
  private static final String HDFS_SCHEME = "hdfs";

  private Utils() {
  }

  /**
   * The project's directory with a trailing slash: "demo" gives "/Projects/demo/". A glob such as
   * "*" is kept as is.
   */
  public static String getProjectPath(String projectName) {
    return PROJECTS_DIR + "/" + projectName + "/";
  }

  /**
   * The home of a member in the project's Users dataset: "/Projects/demo/Users/alice". The folder is
   * named by the platform username, not by the project user.
   */
  public static String getUserHomePath(String projectName, String username) {
    // The project path already ends in a slash, so exactly one slash separates project and
    // dataset.
    return getProjectPath(projectName) + PlatformConstants.BaseDataset.USERS.getName() + "/" + username;
  }

  /**
   * The folder of an execution's logs in the project's Logs dataset, by job type, job name and
   * execution id: "/Projects/demo/Logs/PythonApp/dashboard/42".
   */
  public static String getLogsPath(Jobs job, Execution execution) {
    return getProjectPath(job.getProject().getName()) + PlatformConstants.BaseDataset.LOGS.getName() + "/"
        + job.getJobType().getName() + "/" + job.getName() + "/" + execution.getId();
  }

  /**
   * Whether the path names a file of the distributed file system: an hdfs URI
   * ("hdfs:///Projects/demo/Resources/app.py", "hdfs://host:8020/…") or an absolute path with no
   * scheme ("/Projects/demo/Resources/app.py"). Relative paths and other schemes (s3://, file:) are
   * not.
   */
  public static boolean isHdfsPath(String path) {
    if (path == null || path.isEmpty()) {
      return false;
    }
    return path.startsWith(HDFS_SCHEME + ":/") || path.startsWith("/");
  }

  /**
   * A path as the file system knows it: the hdfs scheme and authority are dropped and %-escapes
   * decoded, so "hdfs://nn:8020/Projects/demo/my%20file" gives "/Projects/demo/my file". Runs of
   * slashes become one. A path with no scheme is only decoded; null stays null.
   */
  public static String prepPath(String path) throws UnsupportedEncodingException {
    if (path == null) {
      return null;
    }
    String stripped = path;
    String prefix = HDFS_SCHEME + "://";
    if (stripped.startsWith(prefix)) {
      int slash = stripped.indexOf('/', prefix.length());
      stripped = slash < 0 ? "/" : stripped.substring(slash);
    } else if (stripped.startsWith(HDFS_SCHEME + ":/")) {
      // The single-slash form drops the five characters "hdfs:", so "hdfs:/Projects/x" gives
      // "/Projects/x".
      stripped = stripped.substring(HDFS_SCHEME.length() + 1);
    }
    // '+' is a literal plus in a path, not an encoded space
    String decoded = URLDecoder.decode(stripped.replace("+", "%2B"), StandardCharsets.UTF_8.name());
    return decoded.replaceAll("/{2,}", "/");
  }

  /**
   * Like {@link #prepPath(String)}, but a relative path is taken as relative to the project:
   * "Resources/a.csv" gives "/Projects/demo/Resources/a.csv".
   */
  public static String prepProjectPath(Project project, String path) throws UnsupportedEncodingException {
    if (path == null) {
      return null;
    }
    if (isHdfsPath(path)) {
      return prepPath(path);
    }
    // The project path ends in a slash, so a relative path joins without a doubled slash. project
    // is used only on this branch, since absolute and hdfs paths return above.
    return prepPath(getProjectPath(project.getName()) + path);
  }

  /**
   * The path without its leading and trailing slashes: "/apps/hive/warehouse/" gives
   * "apps/hive/warehouse". Null stays null.
   */
  public static String pathStripSlash(String path) {
    if (path == null) {
      return null;
    }
    int start = 0;
    int end = path.length();
    // Both loops stop when they meet, so "/" or "///" gives the empty string.
    while (start < end && path.charAt(start) == '/') {
      start++;
    }
    while (end > start && path.charAt(end - 1) == '/') {
      end--;
    }
    return path.substring(start, end);
  }
}
