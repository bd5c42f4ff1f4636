/*
 * Records, for each kernel of one Jupyter server, the Spark application it launched and its port.
 * The class has only getters, so instances get their values when the persistence provider loads
 * rows through the no-argument constructor.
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
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The Spark session a kernel of a Jupyter server started: its application and driver port.
 */
@Entity
@Table(name = "jupyter_spark_session")
public class JupyterSparkSession implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * This relation is required and ties the session to the JupyterProject row of the server whose
   * kernel started it.
   */
  @JoinColumn(name = "jupyter_project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private JupyterProject jupyterProject;
  @Basic(optional = false)
  @Column(name = "kernel_id", nullable = false, length = 255)
  private String kernelId;
  @Basic(optional = false)
  @Column(name = "application_id", nullable = false, length = 255)
  private String applicationId;
  /**
   * Unlike the kernel and application ids, the port is nullable, so getPort may return null and
   * callers must check it before use.
   */
  @Column(name = "port")
  private Integer port;

  public JupyterSparkSession() {
  }

  public Integer getId() {
    return id;
  }

  public String getKernelId() {
    return kernelId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public Integer getPort() {
    return port;
  }
}
