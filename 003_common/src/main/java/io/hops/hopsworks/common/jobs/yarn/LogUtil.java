/*
 * Puts an execution's failure into its log file in the file system, using the file-system client
 * the caller supplies. The log holds the message, followed by the stack trace when there is an
 * exception. A null path writes nothing. A write failure is only logged here, so reporting one
 * failure never raises another.
 */
package io.hops.hopsworks.common.jobs.yarn;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.fs.Path;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes why an execution failed into its log file, so the user reads it with the other logs.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class LogUtil {

  private static final Logger LOGGER = Logger.getLogger(LogUtil.class.getName());

  public void writeLog(DistributedFileSystemOps udfso, String logPath, String message, Exception e) {
    if (logPath == null) {
      return;
    }
    // With message "Failed" and an exception, the text is "Failed", a newline, then the full stack
    // trace; with no exception it is just "Failed".
    String content = message + (e == null ? "" : "\n" + ExceptionUtils.getStackTrace(e));
    try {
      udfso.create(new Path(logPath), content);
    } catch (IOException ex) {
      // The IOException is not rethrown, so the caller carries on as if the log had been written.
      LOGGER.log(Level.WARNING, "Could not write the log " + logPath, ex);
    }
  }
}
