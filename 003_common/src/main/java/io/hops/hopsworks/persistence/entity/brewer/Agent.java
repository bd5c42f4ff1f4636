/*
 * JPA entity for the brewer_agent table; name and repository url are set through setters, the id
 * comes from the database on insert, and the creation time from the field initializer.
 */
package io.hops.hopsworks.persistence.entity.brewer;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Date;

/**
 * A brewer agent: a named agent kept in a git repository. A name and repository url pair identifies
 * it.
 */
@Entity
@Table(name = "brewer_agent",
  uniqueConstraints = @UniqueConstraint(name = "brewer_agent_name_repo", columnNames = {"name", "repo_url"}))
@NamedQueries({
  // Returns at most one row, since the table is unique on name and repo_url.
  @NamedQuery(name = "Agent.findByNameAndRepoUrl",
    query = "SELECT a FROM Agent a WHERE a.name = :name AND a.repoUrl = :repoUrl")})
public class Agent implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 128)
  private String name;
  @Basic(optional = false)
  @Column(name = "repo_url", nullable = false, length = 512)
  private String repoUrl;
  // Initialised when the Java object is built; JPA overwrites it with the stored value on load,
  // and no setter exists.
  @Basic(optional = false)
  @Column(name = "created", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date created = new Date();

  public Agent() {
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  // Changing name or url to a pair another agent already has fails on flush under the unique
  // constraint.
  public void setName(String name) {
    this.name = name;
  }

  public String getRepoUrl() {
    return repoUrl;
  }

  public void setRepoUrl(String repoUrl) {
    this.repoUrl = repoUrl;
  }

  public Date getCreated() {
    return created;
  }
}
