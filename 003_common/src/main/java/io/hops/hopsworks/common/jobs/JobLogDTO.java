/*
 * Declares the two kinds of job log, OUT and ERR, as a nested enum.
 */
package io.hops.hopsworks.common.jobs;

public class JobLogDTO {

  public enum LogType {
    OUT,
    ERR
  }
}
