/*
 * Maps a row of jupyter_ray_session: one Ray cluster requested for a kernel of a Jupyter project,
 * keyed by a database-generated id. The four-argument constructor fills every non-null column when
 * the session is created. The head node service column stays null until setRayHeadNodeService
 * stores it. Three named queries find sessions by Jupyter project and application id, by the
 * owning project through the Jupyter project, or by Jupyter project and kernel id.
 */
package io.hops.hopsworks.persistence.entity.jupyter;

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

import java.io.Serializable;

/**
 * The Ray cluster started for a kernel of a Jupyter server: its application id, the kernel, when it
 * was asked for and, once up, the service of its head node.
 */
@Entity
@Table(name = "jupyter_ray_session")
@NamedQueries({
  // The second query walks jupyterProject.project, so it returns the sessions of every Jupyter
  // project of the given project. No unique constraint declared here makes any of the three return
  // a single row.
  @NamedQuery(name = "JupyterRaySession.findByProjectAndApplicationId",
    query = "SELECT s FROM JupyterRaySession s WHERE s.jupyterProject = :jupyterProject AND " +
      "s.applicationId = :applicationId"),
  @NamedQuery(name = "JupyterRaySession.findByProject",
    query = "SELECT s FROM JupyterRaySession s WHERE s.jupyterProject.project = :project"),
  @NamedQuery(name = "JupyterRaySession.findByProjectAndKernel",
    query = "SELECT s FROM JupyterRaySession s WHERE s.jupyterProject = :jupyterProject AND s.kernelId = :kernelId")})
public class JupyterRaySession implements Serializable {

  private static final long serialVersionUID = 1L;

  // Both constructors leave this null; with IDENTITY the database assigns it on insert.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // With optional=false and nullable=false, a session can't be persisted without its Jupyter
  // project.
  @JoinColumn(name = "jupyter_project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private JupyterProject jupyterProject;
  @Basic(optional = false)
  @Column(name = "application_id", nullable = false, length = 255)
  private String applicationId;
  @Basic(optional = false)
  @Column(name = "kernel_id", nullable = false, length = 255)
  private String kernelId;
  @Basic(optional = false)
  @Column(name = "creation_time", nullable = false)
  private long creationTime;
  // This is the only column without optional=false, so it may stay null; the four-argument
  // constructor never sets it.
  @Column(name = "ray_head_node_service", length = 255)
  private String rayHeadNodeService;

  // JPA uses this no-argument constructor when it loads rows.
  public JupyterRaySession() {
  }

  public JupyterRaySession(JupyterProject jupyterProject, String applicationId, String kernelId, long creationTime) {
    this.jupyterProject = jupyterProject;
    this.applicationId = applicationId;
    this.kernelId = kernelId;
    this.creationTime = creationTime;
  }

  public JupyterProject getJupyterProject() {
    return jupyterProject;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public String getRayHeadNodeService() {
    return rayHeadNodeService;
  }

  public void setRayHeadNodeService(String rayHeadNodeService) {
    this.rayHeadNodeService = rayHeadNodeService;
  }
}
