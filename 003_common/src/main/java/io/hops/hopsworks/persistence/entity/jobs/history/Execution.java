/*
 * Maps a row of executions, one run of a job, with its user, file-system user, state, final
 * status, progress, workload ids, log paths, arguments, start and stop times, and resource
 * manager. The named queries list a job's executions from the highest id down, one of them leaving
 * out executions in given states. getExecutionDuration derives the run time from the start,
 * submission and stop fields, and getSparkDriverService builds a host name from its arguments.
 * Equality and hashing use only the generated id.
 */
package io.hops.hopsworks.persistence.entity.jobs.history;

import io.hops.hopsworks.persistence.entity.jobs.configuration.JobResourceManagerType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * One run of a job: who started it and with which arguments, its state and outcome, its progress
 * (0 to 1), its start and stop times in milliseconds since the epoch (0 while unset), and where
 * its logs are. The job is null once the job has been deleted.
 */
@Entity
@Table(name = "executions")
@NamedQueries({
  // The highest id comes first, so the head of either result is the execution with the highest id;
  // :states takes a collection of JobState values to leave out.
  @NamedQuery(name = "Execution.findByJob",
    query = "SELECT e FROM Execution e WHERE e.job = :job ORDER BY e.id DESC"),
  @NamedQuery(name = "Execution.findByJobAndStateNotIn",
    query = "SELECT e FROM Execution e WHERE e.job = :job AND e.state NOT IN :states ORDER BY e.id DESC")})
public class Execution implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // Required, and used by getExecutionDuration as the start while executionStart is still 0.
  @Basic(optional = false)
  @Column(name = "submission_time", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date submissionTime;
  // The join column is nullable, so the row survives setJob(null).
  @JoinColumn(name = "job_id", referencedColumnName = "id")
  @ManyToOne
  private Jobs job;
  // Required and joined on the user's uid column rather than an id column.
  @JoinColumn(name = "user_id", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users user;
  /** The file-system user the execution runs as. */
  @Column(name = "hdfs_user", length = 255)
  private String hdfsUser;
  // Both state and final status are stored as enum constant names and must be set before insert.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "state", nullable = false, length = 64)
  private JobState state;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "final_status", nullable = false, length = 64)
  private JobFinalStatus finalStatus;
  // A primitive float, so it is 0 until setProgress runs.
  @Basic(optional = false)
  @Column(name = "progress", nullable = false)
  private float progress;
  /** The id of the execution's workload, such as the name of its Spark application resource. */
  @Column(name = "app_id", length = 255)
  private String appId;
  /** The application id Spark itself reports for the execution. */
  @Column(name = "spark_app_id_internal", length = 255)
  private String sparkAppIdInternal;
  @Column(name = "ray_dashboard_url", length = 255)
  private String rayDashboardUrl;
  @Column(name = "stdout_path", length = 1000)
  private String stdoutPath;
  @Column(name = "stderr_path", length = 1000)
  private String stderrPath;
  // A large object, unlike the other strings, which are capped at 255 or 1000 characters.
  @Lob
  @Column(name = "args")
  private String args;
  // Both times are primitives that the constructor leaves at 0; getExecutionDuration reads 0 as
  // not yet set.
  @Basic(optional = false)
  @Column(name = "execution_start", nullable = false)
  private long executionStart;
  @Basic(optional = false)
  @Column(name = "execution_stop", nullable = false)
  private long executionStop;
  // Stored as the enum constant's name; the column is nullable.
  @Enumerated(EnumType.STRING)
  @Column(name = "resource_manager", length = 64)
  private JobResourceManagerType resourceManager;

  public Execution() {
  }

  // The id, the workload and Spark ids, the dashboard URL and both times are not set here: they
  // stay null or 0 until their setters run.
  public Execution(Jobs job, Users user, Date submissionTime, JobState state, JobFinalStatus finalStatus,
      float progress, String stdoutPath, String stderrPath, String hdfsUser, String args,
      JobResourceManagerType resourceManager) {
    this.job = job;
    this.user = user;
    this.submissionTime = submissionTime;
    this.state = state;
    this.finalStatus = finalStatus;
    this.progress = progress;
    this.stdoutPath = stdoutPath;
    this.stderrPath = stderrPath;
    this.hdfsUser = hdfsUser;
    this.args = args;
    this.resourceManager = resourceManager;
  }

  public Integer getId() {
    return id;
  }

  public Date getSubmissionTime() {
    return submissionTime;
  }

  public Jobs getJob() {
    return job;
  }

  public void setJob(Jobs job) {
    this.job = job;
  }

  public Users getUser() {
    return user;
  }

  public String getHdfsUser() {
    return hdfsUser;
  }

  public JobState getState() {
    return state;
  }

  public void setState(JobState state) {
    this.state = state;
  }

  public JobFinalStatus getFinalStatus() {
    return finalStatus;
  }

  public void setFinalStatus(JobFinalStatus finalStatus) {
    this.finalStatus = finalStatus;
  }

  public void setProgress(float progress) {
    this.progress = progress;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getSparkAppIdInternal() {
    return sparkAppIdInternal;
  }

  public void setSparkAppIdInternal(String sparkAppIdInternal) {
    this.sparkAppIdInternal = sparkAppIdInternal;
  }

  public String getRayDashboardUrl() {
    return rayDashboardUrl;
  }

  public void setRayDashboardUrl(String rayDashboardUrl) {
    this.rayDashboardUrl = rayDashboardUrl;
  }

  public String getStdoutPath() {
    return stdoutPath;
  }

  public void setStdoutPath(String stdoutPath) {
    this.stdoutPath = stdoutPath;
  }

  public String getStderrPath() {
    return stderrPath;
  }

  public void setStderrPath(String stderrPath) {
    this.stderrPath = stderrPath;
  }

  public String getArgs() {
    return args;
  }

  public void setExecutionStart(long executionStart) {
    this.executionStart = executionStart;
  }

  public long getExecutionStop() {
    return executionStop;
  }

  public void setExecutionStop(long executionStop) {
    this.executionStop = executionStop;
  }

  /**
   * How long the execution has run, in milliseconds: from its start (its submission while it has
   * none) to its stop, or to {@code nowInMillis} while it has not stopped.
   */
  public long getExecutionDuration(long nowInMillis) {
    // Example: start 0, submission at 1000, now 5000 gives start 1000. With neither start nor
    // submission, the start is nowInMillis itself, so a run that has not stopped measures 0.
    long start = executionStart > 0 ? executionStart
      : (submissionTime != null ? submissionTime.getTime() : nowInMillis);
    // Example: stop 0 with now 5000 gives end 5000; a stop of 3000 gives end 3000.
    long end = executionStop > 0 ? executionStop : nowInMillis;
    // Clamps a negative span to 0. Example: no start and no submission, stop 3000 and now 5000
    // give 3000 - 5000, returned as 0.
    return Math.max(0, end - start);
  }

  /**
   * The in-cluster host of the Spark driver UI service of the execution's Spark application: the
   * operator names it after the application, "&lt;appId&gt;-ui-svc", in the project's namespace.
   */
  public String getSparkDriverService(String namespace, String appId) {
    // Example: appId "app1" and namespace "proj" give "app1-ui-svc.proj.svc.cluster.local".
    return appId + "-ui-svc." + namespace + ".svc.cluster.local";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Execution)) {
      return false;
    }
    Execution other = (Execution) o;
    // An unsaved execution, with a null id, equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // Every unsaved execution hashes to 0, which agrees with equals.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Shows only the id, state and final status.
    return "Execution[id=" + id + ", state=" + state + ", finalStatus=" + finalStatus + "]";
  }
}
