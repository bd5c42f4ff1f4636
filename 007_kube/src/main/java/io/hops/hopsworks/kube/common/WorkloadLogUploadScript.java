package io.hops.hopsworks.kube.common;

import io.hops.hopsworks.common.util.Settings;

import jakarta.ejb.EJB;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supplies the pod-side upload tool (workload_log_upload.py), read from the templates directory
 * under the Hopsworks directory.
 */
@Singleton
@TransactionAttribute(TransactionAttributeType.NEVER)
public class WorkloadLogUploadScript {
  private static final Logger LOGGER = Logger.getLogger(WorkloadLogUploadScript.class.getName());

  public static final String SCRIPT_NAME = "workload_log_upload.py";

  @EJB
  private Settings settings;

  /**
   * Volatile so the flag written by one READ-locked caller is seen by the others. It only
   * throttles the warning.
   */
  private volatile boolean warned = false;

  /** The tool source, re-read on every call; {@code null} when the file cannot be read, with one
   * warning until the next successful read. */
  @Lock(LockType.READ)
  public String get() {
    // Resolves to <HOPSWORKS_DIR>/templates/workload_log_upload.py. The file is read fresh each
    // call, so replacing it takes effect without a redeploy.
    Path path = Paths.get(settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_DIR),
        "templates", SCRIPT_NAME);
    try {
      String script = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
      // Reset on success so a later disappearance of the file is warned about again.
      warned = false;
      return script;
    } catch (IOException e) {
      if (!warned) {
        warned = true;
        LOGGER.log(Level.WARNING, "No " + SCRIPT_NAME + " at " + path
            + "; workload logs will not be archived until hopsworks-helm ships it", e);
      }
      // Callers pass this null on to runUpload, which then emits a run_upload that always fails,
      // so workloads run without archiving.
      return null;
    }
  }
}
