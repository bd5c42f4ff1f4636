package io.hops.hopsworks.common.util;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.spark.SparkJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.restutils.RESTCodes;
import org.apache.hadoop.fs.Path;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

public class HopsUtils {

  private HopsUtils() {
  }

  /**
   * Makes, as the user, the folder the notebook of the execution's job is converted into and gives
   * the path of the Python file there: {@code <project>/Resources/jobs/<job>/<execution id>/<notebook>.py}.
   */
  public static String prepJupyterNotebookConversion(Execution exec, String username, DistributedFsService dfs)
    throws JobException {
    JobConfiguration config = exec.getJob().getJobConfig();
    // The notebook's file name is the last element of the job's app path, taken from the Spark or
    // the Ray configuration. "/p/Jupyter/nb.ipynb" gives "nb.ipynb".
    String notebook = new Path(config instanceof SparkJobConfiguration ? ((SparkJobConfiguration) config).getAppPath()
      : ((RayJobConfiguration) config).getAppPath()).getName();
    String dir = Utils.getProjectPath(exec.getJob().getProject().getName()) + "Resources/jobs/"
      + exec.getJob().getName() + "/" + exec.getId();
    // Starts as null so that the finally block runs even when getDfsOps throws.
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(username);
      // Made as the user, so the user owns the folder.
      udfso.mkdirs(dir, null);
    } catch (IOException e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.FINE,
        "Could not make the folder of the converted notebook: " + dir, e.getMessage(), e);
    } finally {
      dfs.closeDfsClient(udfso);
    }
    // Only a trailing ".ipynb" is removed. "nb.ipynb" gives "nb.py", and "nb.txt" gives
    // "nb.txt.py".
    return dir + "/" + notebook.replaceAll("\\.ipynb$", "") + ".py";
  }

  /**
   * Reads NAME=VALUE lines, in order; blank lines and lines without a name are skipped, the value is kept as written.
   */
  public static Map<String, String> parseEnvVars(String envVars) {
    Map<String, String> parsed = new LinkedHashMap<>();
    // \R matches any line break: \n, \r\n or \r. envVars must not be null.
    for (String line : envVars.split("\\R")) {
      int eq = line.indexOf('=');
      // eq > 0 skips lines that start with '='. The name is trimmed and the value is not, so " A =
      // b" gives "A" and " b". A repeated name takes the later value but keeps its first position.
      if (eq > 0 && !line.substring(0, eq).isBlank()) {
        parsed.put(line.substring(0, eq).trim(), line.substring(eq + 1));
      }
    }
    return parsed;
  }
}
