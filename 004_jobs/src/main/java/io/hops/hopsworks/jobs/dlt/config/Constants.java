/*
 * Holds the job directory and its .dlt subdirectory, which resolves to /app/hops_dlt_job/.dlt.
 */
package io.hops.hopsworks.jobs.dlt.config;

public class Constants {
  public static final String DLT_JOB_DIR = "/app/hops_dlt_job";
  public static final String DLT_CONFIG_DIR = DLT_JOB_DIR + "/.dlt";
}
