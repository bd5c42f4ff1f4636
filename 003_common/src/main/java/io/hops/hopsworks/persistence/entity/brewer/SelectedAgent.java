/*
 * Maps brewer_selected_agent rows, each a member's choice of agent and repository version for
 * their brewer chats in a project; Chat rows refer to one of them. Project, user and the default
 * flag are set only through the constructor and have no setters, so they stay fixed, while agent
 * and version can be changed later. findByProjectAndId scopes a lookup to one project, and
 * findDefault lists a member's default rows in id order.
 */
package io.hops.hopsworks.persistence.entity.brewer;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * An agent a member selected for the brewer chats of a project, at a version of its repository. A
 * member's default selection has no agent: its chats use the project's brewer serving as it is.
 */
@Entity
@Table(name = "brewer_selected_agent")
@NamedQueries({
  // Matching on project means a selection id from another project yields no row. findDefault
  // filters on defaultAgent = TRUE with no uniqueness behind it, so it can return several rows;
  // ordering by id makes the oldest, lowest-id one come first for a caller that takes the first
  // result.
  @NamedQuery(name = "SelectedAgent.findByProjectAndId",
    query = "SELECT s FROM SelectedAgent s WHERE s.project = :project AND s.id = :id"),
  @NamedQuery(name = "SelectedAgent.findDefault",
    query = "SELECT s FROM SelectedAgent s WHERE s.project = :project AND s.user = :user AND s.defaultAgent = TRUE "
      + "ORDER BY s.id")})
public class SelectedAgent implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @JoinColumn(name = "user_id", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users user;
  // Nullable column; the constructor stores whatever agent it is given, including null.
  @JoinColumn(name = "agent_id", referencedColumnName = "id")
  @ManyToOne
  private Agent agent;
  // Free-form string of up to 255 characters, which may be null.
  @Column(name = "version", length = 255)
  private String version;
  // No setter exists, so a row cannot switch between default and non-default after it is built.
  @Basic(optional = false)
  @Column(name = "default_agent", nullable = false)
  private boolean defaultAgent;
  @Basic(optional = false)
  @Column(name = "created", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date created = new Date();

  public SelectedAgent() {
  }

  // Neither id nor created is set here: id comes from the database on insert and created from its
  // field initializer.
  public SelectedAgent(Project project, Users user, Agent agent, String version, boolean defaultAgent) {
    this.project = project;
    this.user = user;
    this.agent = agent;
    this.version = version;
    this.defaultAgent = defaultAgent;
  }

  public Integer getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public Users getUser() {
    return user;
  }

  public Agent getAgent() {
    return agent;
  }

  public void setAgent(Agent agent) {
    this.agent = agent;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public boolean isDefaultAgent() {
    return defaultAgent;
  }

  public Date getCreated() {
    return created;
  }
}
