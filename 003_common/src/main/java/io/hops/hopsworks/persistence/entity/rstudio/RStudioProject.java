/*
 * Records one RStudio server for a project: the project, the file system user id it belongs to,
 * its port, a secret, a process id, when it expires, and a username and password for the server.
 * Every field is set through the constructor, and only the secret is read back here. The named
 * queries list all servers or look them up by file system user id, alone or together with a port.
 */
package io.hops.hopsworks.persistence.entity.rstudio;

import io.hops.hopsworks.persistence.entity.project.Project;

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
 * The RStudio server of a project user (its file system user's id), on its own port.
 */
@Entity
@Table(name = "rstudio_project")
@NamedQueries({
  // Nothing in this mapping makes hdfsUserId unique, so findByHdfsUserId can return several rows;
  // findByHdfsUserIdAndPort narrows the match to one port.
  @NamedQuery(name = "RStudioProject.findAll", query = "SELECT r FROM RStudioProject r"),
  @NamedQuery(name = "RStudioProject.findByHdfsUserId",
    query = "SELECT r FROM RStudioProject r WHERE r.hdfsUserId = :hdfsUserId"),
  @NamedQuery(name = "RStudioProject.findByHdfsUserIdAndPort",
    query = "SELECT r FROM RStudioProject r WHERE r.hdfsUserId = :hdfsUserId AND r.port = :port")})
public class RStudioProject implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @Column(name = "secret", nullable = false, length = 64)
  private String secret;
  // A primitive int, so it is 0 rather than null on an entity built with the no-argument
  // constructor.
  @Column(name = "port", nullable = false)
  private int port;
  @Column(name = "hdfs_user_id", nullable = false)
  private Integer hdfsUserId;
  @Column(name = "pid", length = 32)
  private String pid;
  // Mapped as a full date and time; the column allows null.
  @Column(name = "expires")
  @Temporal(TemporalType.TIMESTAMP)
  private Date expires;
  @Column(name = "server_username", length = 64)
  private String serverUsername;
  @Column(name = "server_password", length = 64)
  private String serverPassword;

  public RStudioProject() {
  }

  public RStudioProject(Project project, String secret, int port, Integer hdfsUserId, String pid, Date expires,
    String serverUsername, String serverPassword) {
    this.project = project;
    this.secret = secret;
    this.port = port;
    this.hdfsUserId = hdfsUserId;
    this.pid = pid;
    this.expires = expires;
    this.serverUsername = serverUsername;
    this.serverPassword = serverPassword;
  }

  public String getSecret() {
    return secret;
  }
}
