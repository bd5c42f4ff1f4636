package io.hops.hopsworks.common.jobs.execution;

/**
 * The logs of the pods of an execution.
 */
public class ExecutionPodLogDTO {
}
