/*
 * Validates a Ray job in two independent steps. The configuration check rejects bad resources and
 * worker counts, and can also confirm that the program exists in the user's file system. The
 * runtime environment check rejects files without a YAML suffix or with content that does not
 * parse. Malformed settings raise JOB_CREATION_ERROR through invalid(). A missing program raises
 * JOB_DEPENDENCY_NOT_FOUND, and I/O or parse failures raise JOB_DEPENDENCY_INSPECTION_ERROR. Under
 * TransactionAttributeType.NEVER, the EJB container rejects calls made inside a transaction.
 */
package io.hops.hopsworks.common.jobs.ray;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.logging.Level;

/**
 * Checks a Ray job configuration and the runtime environment file it names.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class RayJobValidator {

  @EJB
  private DistributedFsService dfs;

  /**
   * Resources must be positive, the workers' minimum no more than their maximum and, when checkAppPath
   * is set, the program must be a file the user sees.
   */
  public void validateRayJobConfiguration(Project project, Users user, RayJobConfiguration config,
    boolean checkAppPath) throws JobException {
    // Cores are BigDecimal and are tested by sign, so 0.5 passes and 0 fails. Memory must be
    // non-null and above zero for both the driver and the workers.
    if (!isPositive(config.getDriverCores()) || !isPositive(config.getWorkerCores())
      || config.getDriverMemory() == null || config.getDriverMemory() <= 0
      || config.getWorkerMemory() == null || config.getWorkerMemory() <= 0) {
      throw invalid("Cores and memory of the driver and the workers must be positive");
    }
    // Nulls are tested first, so the comparisons after them never unbox null. With min 0 and max 0
    // the check passes; min 2 with max 1, or min -1, fails.
    if (config.getWorkerMinInstances() == null || config.getWorkerMaxInstances() == null
      || config.getWorkerMinInstances() < 0 || config.getWorkerMinInstances() > config.getWorkerMaxInstances()) {
      throw invalid("Worker instances: min " + config.getWorkerMinInstances() + ", max "
        + config.getWorkerMaxInstances());
    }
    // When checkAppPath is false, the file system is never opened.
    if (!checkAppPath) {
      return;
    }
    if (config.getAppPath() == null || config.getAppPath().isEmpty()) {
      throw invalid("No program given");
    }
    // Starts as null so the finally block can run even when getDfsOps fails. In that case null is
    // passed to closeDfsClient.
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(project, user);
      if (!udfso.exists(config.getAppPath())) {
        throw new JobException(RESTCodes.JobErrorCode.JOB_DEPENDENCY_NOT_FOUND, Level.FINE,
          "Program: " + config.getAppPath());
      }
    } catch (IOException e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_DEPENDENCY_INSPECTION_ERROR, Level.FINE,
        "Program: " + config.getAppPath(), e.getMessage(), e);
    } finally {
      // Runs on every path, including when the program is not found, so the client opened for this
      // user is always handed back.
      dfs.closeDfsClient(udfso);
    }
  }

  /**
   * The runtime environment file, read as the user; it must be a YAML file.
   */
  public String getAndValidateRuntimeEnvironmentYaml(String path, DistributedFileSystemOps udfso)
    throws JobException {
    // The suffix test is case-sensitive and runs before any read. "env.yml" passes, and "env.YAML"
    // is rejected without touching the file.
    if (!path.endsWith(".yaml") && !path.endsWith(".yml")) {
      throw invalid("The runtime environment must be a .yaml or .yml file: " + path);
    }
    try {
      String yaml = udfso.cat(path);
      // The parse serves only as validation: its result is discarded and the raw text is returned.
      // The udfso belongs to the caller and is not closed here.
      new Yaml().load(yaml);
      return yaml;
    } catch (IOException | YAMLException e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_DEPENDENCY_INSPECTION_ERROR, Level.FINE,
        "Runtime environment: " + path, e.getMessage(), e);
    }
  }

  private boolean isPositive(BigDecimal value) {
    // A null value counts as not positive.
    return value != null && value.signum() > 0;
  }

  /**
   * Returns the exception rather than throwing it, so callers write "throw invalid(...)".
   */
  private JobException invalid(String message) {
    return new JobException(RESTCodes.JobErrorCode.JOB_CREATION_ERROR, Level.FINE, message);
  }
}
