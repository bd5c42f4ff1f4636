package io.hops.hopsworks.common.jobs.yarn;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;

import jakarta.ejb.Stateless;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
public class LogUtil {

  private static final Logger LOGGER = Logger.getLogger(LogUtil.class.getName());

  /**
   * Writes the message and the stack trace of the error to the log file at path, replacing it.
   */
  public void writeLog(DistributedFileSystemOps udfso, String path, String message, Exception e) {
    StringWriter trace = new StringWriter();
    if (e != null) {
      e.printStackTrace(new PrintWriter(trace));
    }
    try (FSDataOutputStream out = udfso.create(new Path(path))) {
      out.write((message + "\n" + trace).getBytes(StandardCharsets.UTF_8));
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Could not write log " + path, ex);
    }
  }
}
