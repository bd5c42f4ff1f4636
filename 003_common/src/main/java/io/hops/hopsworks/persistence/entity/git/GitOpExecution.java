/*
 * Records one git command run: the repository and user it ran for, its state, when it started, the
 * command's configuration and the result message. The configuration is stored as JSON text by
 * GitCommandConfigurationConverter, and the named query fetches an execution by id only together
 * with its repository. Only state and the result message have setters, so those are the fields
 * callers can change on a loaded execution.
 */
package io.hops.hopsworks.persistence.entity.git;

import io.hops.hopsworks.persistence.entity.git.config.GitCommandConfiguration;
import io.hops.hopsworks.persistence.entity.git.config.GitCommandConfigurationConverter;
import io.hops.hopsworks.persistence.entity.git.config.GitOpExecutionState;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import java.io.Serializable;

/**
 * One run of a git command on a repository, by a user.
 */
@Entity
@Table(name = "git_executions")
@NamedQuery(name = "GitOpExecution.findByIdAndRepository",
  query = "SELECT e FROM GitOpExecution e WHERE e.id = :id AND e.repository = :repository")
public class GitOpExecution implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;
  /**
   * The named query's repository parameter makes a lookup by id return nothing when the execution
   * belongs to another repository.
   */
  @ManyToOne(optional = false)
  @JoinColumn(name = "repository", referencedColumnName = "id")
  private GitRepository repository;
  @ManyToOne(optional = false)
  @JoinColumn(name = "uid", referencedColumnName = "uid")
  private Users user;
  @Enumerated(EnumType.STRING)
  @Column(name = "state", nullable = false, length = 20)
  private GitOpExecutionState state;
  /**
   * A primitive long, so an instance never given a start time holds 0, which the NOT NULL column
   * accepts.
   */
  @Column(name = "execution_start", nullable = false)
  private long executionStart;
  @Convert(converter = GitCommandConfigurationConverter.class)
  @Column(name = "command_config", columnDefinition = "TEXT")
  private GitCommandConfiguration gitCommandConfiguration;
  @Column(name = "command_result_message", columnDefinition = "TEXT")
  private String commandResultMessage;

  public Integer getId() {
    return id;
  }

  public GitRepository getRepository() {
    return repository;
  }

  public Users getUser() {
    return user;
  }

  public GitOpExecutionState getState() {
    return state;
  }

  public void setState(GitOpExecutionState state) {
    this.state = state;
  }

  public long getExecutionStart() {
    return executionStart;
  }

  public GitCommandConfiguration getGitCommandConfiguration() {
    return gitCommandConfiguration;
  }

  public String getCommandResultMessage() {
    return commandResultMessage;
  }

  public void setCommandResultMessage(String commandResultMessage) {
    this.commandResultMessage = commandResultMessage;
  }
}
