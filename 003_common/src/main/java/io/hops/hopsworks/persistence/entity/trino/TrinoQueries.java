/*
 * Maps the query rows Trino's listener writes so the platform can look up one finished query by
 * its id and remove rows in bulk. Because @Id sits on a field, JPA uses field access and writes
 * the private fields directly, so the class needs no setters. Callers only get instances back from
 * queries. Equality, hashing and the printed form all rest on the query id alone, so two loads of
 * the same row compare equal. The shared cache is switched off, so each read goes to the table the
 * listener keeps adding to.
 */
package io.hops.hopsworks.persistence.entity.trino;

import jakarta.persistence.Basic;
import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * One query Trino ran, as its MySQL event listener records it when the query completes: a row of
 * {@code trino_queries}, keyed by the query id ({@code yyyyMMdd_HHmmss_<index>_<coordinator>}). The
 * rows are written by Trino, so the platform only reads and deletes them; every column but the key
 * is nullable, as the listener fills what its version knows. Durations are in milliseconds, the
 * {@code *_json} columns hold JSON text.
 */
@Entity
@Cacheable(false)
@Table(name = "trino_queries")
@NamedQueries({
  // findByQueryId matches at most one row because queryId is the key, and run with getSingleResult
  // it throws NoResultException for an unknown id. deleteByQueryIds below is a bulk JPQL statement
  // run with executeUpdate inside a transaction. It deletes in the database without loading rows
  // and bypasses the persistence context, so any instances already loaded stay in memory after
  // their rows are gone.
  @NamedQuery(name = "TrinoQueries.findByQueryId",
    query = "SELECT q FROM TrinoQueries q WHERE q.queryId = :queryId"),
  @NamedQuery(name = "TrinoQueries.deleteByQueryIds",
    query = "DELETE FROM TrinoQueries q WHERE q.queryId IN :queryIds")})
public class TrinoQueries implements Serializable {

  // Fixed so that serialized instances stay readable while the class keeps the same shape.
  private static final long serialVersionUID = 1L;

  // The id is not generated: it is the id Trino gave the query when it wrote the row. equals and
  // hashCode both use it.
  @Id
  @Basic(optional = false)
  @Column(name = "query_id", nullable = false, length = 255)
  private String queryId;
  @Column(name = "transaction_id", length = 255)
  private String transactionId;
  // @Lob maps the statement to a large text column, so long SQL is not cut to the 255-character
  // length that the plain String columns around it have.
  @Lob
  @Column(name = "query")
  private String query;
  @Column(name = "update_type", length = 255)
  private String updateType;
  @Lob
  @Column(name = "prepared_query")
  private String preparedQuery;
  @Column(name = "query_state", length = 255)
  private String queryState;
  @Lob
  @Column(name = "plan")
  private String plan;
  // The JSON is kept as raw text, and the entity never parses it, so readers decode it themselves.
  @Lob
  @Column(name = "stage_info_json")
  private String stageInfoJson;
  @Column(name = "user", length = 255)
  private String user;
  @Column(name = "principal", length = 255)
  private String principal;
  @Column(name = "trace_token", length = 255)
  private String traceToken;
  @Column(name = "remote_client_address", length = 255)
  private String remoteClientAddress;
  @Column(name = "user_agent", length = 255)
  private String userAgent;
  @Column(name = "client_info", length = 255)
  private String clientInfo;
  @Lob
  @Column(name = "client_tags_json")
  private String clientTagsJson;
  @Column(name = "source", length = 255)
  private String source;
  @Column(name = "catalog", length = 255)
  private String catalog;
  // The escaped quotes make JPA treat the name as a delimited identifier, so it is sent quoted
  // rather than read as the SQL keyword SCHEMA.
  @Column(name = "\"schema\"", length = 255)
  private String schema;
  @Column(name = "resource_group_id", length = 255)
  private String resourceGroupId;
  @Lob
  @Column(name = "session_properties_json")
  private String sessionPropertiesJson;
  @Column(name = "server_address", length = 255)
  private String serverAddress;
  @Column(name = "server_version", length = 255)
  private String serverVersion;
  @Column(name = "environment", length = 255)
  private String environment;
  @Column(name = "query_type", length = 255)
  private String queryType;
  @Lob
  @Column(name = "inputs_json")
  private String inputsJson;
  @Lob
  @Column(name = "output_json")
  private String outputJson;
  @Column(name = "error_code", length = 255)
  private String errorCode;
  @Column(name = "error_type", length = 255)
  private String errorType;
  @Column(name = "failure_type", length = 255)
  private String failureType;
  @Lob
  @Column(name = "failure_message")
  private String failureMessage;
  @Column(name = "failure_task", length = 255)
  private String failureTask;
  @Column(name = "failure_host", length = 255)
  private String failureHost;
  @Lob
  @Column(name = "failures_json")
  private String failuresJson;
  @Lob
  @Column(name = "warnings_json")
  private String warningsJson;
  // TIMESTAMP maps these three columns to java.util.Date with both date and time of day kept.
  @Column(name = "create_time")
  @Temporal(TemporalType.TIMESTAMP)
  private Date createTime;
  @Column(name = "execution_start_time")
  @Temporal(TemporalType.TIMESTAMP)
  private Date executionStartTime;
  @Column(name = "end_time")
  @Temporal(TemporalType.TIMESTAMP)
  private Date endTime;
  // The counters are boxed Long, so a column the listener left empty reads as null rather than 0,
  // and unboxing one without a null check throws NullPointerException.
  @Column(name = "cpu_time_millis")
  private Long cpuTimeMillis;
  @Column(name = "failed_cpu_time_millis")
  private Long failedCpuTimeMillis;
  @Column(name = "wall_time_millis")
  private Long wallTimeMillis;
  @Column(name = "queued_time_millis")
  private Long queuedTimeMillis;
  @Column(name = "scheduled_time_millis")
  private Long scheduledTimeMillis;
  @Column(name = "failed_scheduled_time_millis")
  private Long failedScheduledTimeMillis;
  @Column(name = "waiting_time_millis")
  private Long waitingTimeMillis;
  @Column(name = "analysis_time_millis")
  private Long analysisTimeMillis;
  @Column(name = "planning_time_millis")
  private Long planningTimeMillis;
  @Column(name = "planning_cpu_time_millis")
  private Long planningCpuTimeMillis;
  @Column(name = "starting_time_millis")
  private Long startingTimeMillis;
  @Column(name = "execution_time_millis")
  private Long executionTimeMillis;
  @Column(name = "input_blocked_time_millis")
  private Long inputBlockedTimeMillis;
  @Column(name = "failed_input_blocked_time_millis")
  private Long failedInputBlockedTimeMillis;
  @Column(name = "output_blocked_time_millis")
  private Long outputBlockedTimeMillis;
  @Column(name = "failed_output_blocked_time_millis")
  private Long failedOutputBlockedTimeMillis;
  @Column(name = "physical_input_read_time_millis")
  private Long physicalInputReadTimeMillis;
  // A Long holds byte counts past 2,147,483,647, where an int would overflow at about 2 GiB.
  @Column(name = "peak_memory_bytes")
  private Long peakMemoryBytes;
  @Column(name = "peak_task_memory_bytes")
  private Long peakTaskMemoryBytes;
  @Column(name = "physical_input_bytes")
  private Long physicalInputBytes;
  @Column(name = "physical_input_rows")
  private Long physicalInputRows;
  @Column(name = "internal_network_bytes")
  private Long internalNetworkBytes;
  @Column(name = "internal_network_rows")
  private Long internalNetworkRows;
  @Column(name = "total_bytes")
  private Long totalBytes;
  @Column(name = "total_rows")
  private Long totalRows;
  @Column(name = "output_bytes")
  private Long outputBytes;
  @Column(name = "output_rows")
  private Long outputRows;
  @Column(name = "written_bytes")
  private Long writtenBytes;
  @Column(name = "written_rows")
  private Long writtenRows;
  // The two memory figures are Double, so they can hold fractions, unlike the Long counters around
  // them.
  @Column(name = "cumulative_memory")
  private Double cumulativeMemory;
  @Column(name = "failed_cumulative_memory")
  private Double failedCumulativeMemory;
  @Column(name = "completed_splits")
  private Long completedSplits;
  // The retry policy is kept as the text the listener wrote rather than as an enum, so a value the
  // platform does not know still loads.
  @Column(name = "retry_policy", length = 255)
  private String retryPolicy;
  @Lob
  @Column(name = "operator_summaries_json")
  private String operatorSummariesJson;

  // JPA needs this public no-argument constructor to build instances when it loads rows. With no
  // setters and no other constructor, loading is the only way the fields get values.
  public TrinoQueries() {
  }

  // Never null for a loaded row, because the key column is non-null.
  public String getQueryId() {
    return queryId;
  }

  public String getTransactionId() {
    return transactionId;
  }

  // Returns the full statement text, which can be long; toString leaves it out.
  public String getQuery() {
    return query;
  }

  public String getUpdateType() {
    return updateType;
  }

  public String getPreparedQuery() {
    return preparedQuery;
  }

  public String getQueryState() {
    return queryState;
  }

  public String getPlan() {
    return plan;
  }

  public String getStageInfoJson() {
    return stageInfoJson;
  }

  public String getUser() {
    return user;
  }

  public String getPrincipal() {
    return principal;
  }

  public String getTraceToken() {
    return traceToken;
  }

  public String getRemoteClientAddress() {
    return remoteClientAddress;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public String getClientInfo() {
    return clientInfo;
  }

  public String getClientTagsJson() {
    return clientTagsJson;
  }

  public String getSource() {
    return source;
  }

  public String getCatalog() {
    return catalog;
  }

  // Maps to the quoted schema column above.
  public String getSchema() {
    return schema;
  }

  public String getResourceGroupId() {
    return resourceGroupId;
  }

  public String getSessionPropertiesJson() {
    return sessionPropertiesJson;
  }

  public String getServerAddress() {
    return serverAddress;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  public String getEnvironment() {
    return environment;
  }

  public String getQueryType() {
    return queryType;
  }

  public String getInputsJson() {
    return inputsJson;
  }

  public String getOutputJson() {
    return outputJson;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorType() {
    return errorType;
  }

  public String getFailureType() {
    return failureType;
  }

  public String getFailureMessage() {
    return failureMessage;
  }

  public String getFailureTask() {
    return failureTask;
  }

  public String getFailureHost() {
    return failureHost;
  }

  public String getFailuresJson() {
    return failuresJson;
  }

  public String getWarningsJson() {
    return warningsJson;
  }

  // Returns the entity's own mutable Date, not a copy; the same holds for the other two time
  // getters.
  public Date getCreateTime() {
    return createTime;
  }

  public Date getExecutionStartTime() {
    return executionStartTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  // This getter and the other Long and Double getters below can return null, so check before doing
  // arithmetic with the result.
  public Long getCpuTimeMillis() {
    return cpuTimeMillis;
  }

  public Long getFailedCpuTimeMillis() {
    return failedCpuTimeMillis;
  }

  public Long getWallTimeMillis() {
    return wallTimeMillis;
  }

  public Long getQueuedTimeMillis() {
    return queuedTimeMillis;
  }

  public Long getScheduledTimeMillis() {
    return scheduledTimeMillis;
  }

  public Long getFailedScheduledTimeMillis() {
    return failedScheduledTimeMillis;
  }

  public Long getWaitingTimeMillis() {
    return waitingTimeMillis;
  }

  public Long getAnalysisTimeMillis() {
    return analysisTimeMillis;
  }

  public Long getPlanningTimeMillis() {
    return planningTimeMillis;
  }

  public Long getPlanningCpuTimeMillis() {
    return planningCpuTimeMillis;
  }

  public Long getStartingTimeMillis() {
    return startingTimeMillis;
  }

  public Long getExecutionTimeMillis() {
    return executionTimeMillis;
  }

  public Long getInputBlockedTimeMillis() {
    return inputBlockedTimeMillis;
  }

  public Long getFailedInputBlockedTimeMillis() {
    return failedInputBlockedTimeMillis;
  }

  public Long getOutputBlockedTimeMillis() {
    return outputBlockedTimeMillis;
  }

  public Long getFailedOutputBlockedTimeMillis() {
    return failedOutputBlockedTimeMillis;
  }

  public Long getPhysicalInputReadTimeMillis() {
    return physicalInputReadTimeMillis;
  }

  public Long getPeakMemoryBytes() {
    return peakMemoryBytes;
  }

  public Long getPeakTaskMemoryBytes() {
    return peakTaskMemoryBytes;
  }

  public Long getPhysicalInputBytes() {
    return physicalInputBytes;
  }

  public Long getPhysicalInputRows() {
    return physicalInputRows;
  }

  public Long getInternalNetworkBytes() {
    return internalNetworkBytes;
  }

  public Long getInternalNetworkRows() {
    return internalNetworkRows;
  }

  public Long getTotalBytes() {
    return totalBytes;
  }

  public Long getTotalRows() {
    return totalRows;
  }

  public Long getOutputBytes() {
    return outputBytes;
  }

  public Long getOutputRows() {
    return outputRows;
  }

  public Long getWrittenBytes() {
    return writtenBytes;
  }

  public Long getWrittenRows() {
    return writtenRows;
  }

  public Double getCumulativeMemory() {
    return cumulativeMemory;
  }

  public Double getFailedCumulativeMemory() {
    return failedCumulativeMemory;
  }

  public Long getCompletedSplits() {
    return completedSplits;
  }

  public String getRetryPolicy() {
    return retryPolicy;
  }

  public String getOperatorSummariesJson() {
    return operatorSummariesJson;
  }

  // instanceof is used rather than a getClass comparison, so a subclass instance such as a
  // provider proxy can still match.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TrinoQueries)) {
      return false;
    }
    TrinoQueries other = (TrinoQueries) o;
    // Two instances are equal only when both carry the same non-null id, for example two loads of
    // row "q1". An instance whose id is null equals only itself, through the identity check above.
    return queryId != null && queryId.equals(other.queryId);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode gives 0 for a null id. This fits equals, since instances with a null id are
    // never equal to one another.
    return Objects.hashCode(queryId);
  }

  @Override
  public String toString() {
    // Prints only the id, the user and the state, and leaves out the SQL text and the JSON
    // columns, which can be large.
    return "TrinoQueries[queryId=" + queryId + ", user=" + user + ", queryState=" + queryState + "]";
  }
}
