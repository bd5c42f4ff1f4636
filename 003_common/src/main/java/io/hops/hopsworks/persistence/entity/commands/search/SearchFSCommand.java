/*
 * Maps command_search_fs, a queue of changes to search index documents. Each row holds the
 * required document key, an optional project, six nullable artifact references, an op and a status
 * from the shared CommandStatus; nothing in the entity checks how many references are set. Only
 * getters exist for attempts and errorMsg, so the entity's own methods never change them. The
 * named queries count rows by a set of statuses and list or count the rows that have been tried at
 * least once.
 */
package io.hops.hopsworks.persistence.entity.commands.search;

import io.hops.hopsworks.persistence.entity.commands.CommandStatus;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.persistence.Basic;
import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * One queued change of a document of the feature store search index. The document is named by
 * {@code hopsworksId}, a kind prefix and the artifact's id ("fg12", "job3"), and the command refers
 * to the one artifact it is about. A command logged by a reindex run refers to that run. Rows are
 * changed under row locks, so they are not cached.
 */
@Entity
@Cacheable(false)
@Table(name = "command_search_fs")
@NamedQueries({
  // findAttempted and countAttempted share one filter, so at the same moment the count equals the
  // size of the list. attempts > 0 picks rows tried at least once, and ORDER BY id gives those
  // rows a stable order. For example, passing NEW and ONGOING to countByStatuses counts the work
  // not yet finished.
  @NamedQuery(name = "SearchFSCommand.countByStatuses",
    query = "SELECT COUNT(c) FROM SearchFSCommand c WHERE c.status IN :statuses"),
  @NamedQuery(name = "SearchFSCommand.findAttempted",
    query = "SELECT c FROM SearchFSCommand c WHERE c.attempts > 0 AND c.status IN :statuses ORDER BY c.id"),
  @NamedQuery(name = "SearchFSCommand.countAttempted",
    query = "SELECT COUNT(c) FROM SearchFSCommand c WHERE c.attempts > 0 AND c.status IN :statuses")})
public class SearchFSCommand implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;
  // Required and at most 64 characters.
  @Basic(optional = false)
  @Column(name = "hopsworks_id", nullable = false, length = 64)
  private String hopsworksId;
  // Nullable, like every artifact reference below.
  @JoinColumn(name = "project_id", referencedColumnName = "id")
  @ManyToOne
  private Project project;
  @JoinColumn(name = "feature_group_id", referencedColumnName = "id")
  @ManyToOne
  private Featuregroup featureGroup;
  @JoinColumn(name = "feature_view_id", referencedColumnName = "id")
  @ManyToOne
  private FeatureView featureView;
  @JoinColumn(name = "training_dataset_id", referencedColumnName = "id")
  @ManyToOne
  private TrainingDataset trainingDataset;
  @JoinColumn(name = "job_id", referencedColumnName = "id")
  @ManyToOne
  private Jobs job;
  @JoinColumn(name = "model_version_id", referencedColumnName = "id")
  @ManyToOne
  private ModelVersion modelVersion;
  @JoinColumn(name = "serving_id", referencedColumnName = "id")
  @ManyToOne
  private Serving serving;
  // Stored as the constant's name, so renaming a SearchFSCommandOp constant leaves existing rows
  // unreadable.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "op", nullable = false, length = 32)
  private SearchFSCommandOp op;
  // Non-null column, so a command built with the no-argument constructor needs a status before it
  // is persisted.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false, length = 16)
  private CommandStatus status;
  // Starts at 0 on a new object.
  @Basic(optional = false)
  @Column(name = "attempts", nullable = false)
  private int attempts;
  // Up to 10000 characters; null when no error was recorded.
  @Column(name = "error_msg", length = 10000)
  private String errorMsg;
  /** The reindex run that logged the command; null for a command logged by a change. */
  @JoinColumn(name = "run_id", referencedColumnName = "id")
  @ManyToOne
  private SearchFSCommandRun run;

  // Leaves op and status null, yet both columns are non-null, so callers set them before
  // persisting.
  public SearchFSCommand() {
  }

  public Long getId() {
    return id;
  }

  public String getHopsworksId() {
    return hopsworksId;
  }

  public void setHopsworksId(String hopsworksId) {
    this.hopsworksId = hopsworksId;
  }

  public void setProject(Project project) {
    this.project = project;
  }

  public void setFeatureGroup(Featuregroup featureGroup) {
    this.featureGroup = featureGroup;
  }

  public void setFeatureView(FeatureView featureView) {
    this.featureView = featureView;
  }

  public void setTrainingDataset(TrainingDataset trainingDataset) {
    this.trainingDataset = trainingDataset;
  }

  public void setJob(Jobs job) {
    this.job = job;
  }

  public void setModelVersion(ModelVersion modelVersion) {
    this.modelVersion = modelVersion;
  }

  public void setServing(Serving serving) {
    this.serving = serving;
  }

  public void setOp(SearchFSCommandOp op) {
    this.op = op;
  }

  public CommandStatus getStatus() {
    return status;
  }

  // Changes the managed entity.
  public void setStatus(CommandStatus status) {
    this.status = status;
  }

  public int getAttempts() {
    return attempts;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public void setRun(SearchFSCommandRun run) {
    this.run = run;
  }

  @Override
  public String toString() {
    // Uses only scalar fields and names none of the referenced entities.
    return "SearchFSCommand{id=" + id + ", hopsworksId=" + hopsworksId + ", op=" + op + ", status=" + status
      + ", attempts=" + attempts + "}";
  }
}
