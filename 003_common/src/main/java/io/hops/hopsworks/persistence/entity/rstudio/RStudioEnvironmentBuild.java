/*
 * Records one build of a project's RStudio environment: the project, the user who started it, the
 * build script, an optional name and description, its result and when it began. The constructor
 * fills in everything except the start time, which a caller sets later through setBuildStart. The
 * result moves on through setResult. The named queries list a project's builds or pick out the
 * ones not yet in a final state.
 */
package io.hops.hopsworks.persistence.entity.rstudio;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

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

import java.io.Serializable;

/**
 * A build of a project's RStudio environment from a build script, newest first in findInProject.
 */
@Entity
@Table(name = "rstudio_environment_build")
@NamedQueries({
  // findRunningBuildInProject expects :finalStates to be the set from
  // RStudioEnvironmentBuildResult.getFinalStates(), which is SUCCESS and FAILURE, so it returns
  // only the builds still BUILDING.
  @NamedQuery(name = "RStudioEnvironmentBuild.findInProject",
    query = "SELECT b FROM RStudioEnvironmentBuild b WHERE b.project = :project ORDER BY b.id DESC"),
  @NamedQuery(name = "RStudioEnvironmentBuild.findRunningBuildInProject",
    query = "SELECT b FROM RStudioEnvironmentBuild b WHERE b.project = :project AND b.result NOT IN :finalStates")})
public class RStudioEnvironmentBuild implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @JoinColumn(name = "uid", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users user;
  @Column(name = "secret", length = 64)
  private String secret;
  @Lob
  @Column(name = "build_script")
  private String buildScript;
  @Column(name = "build_name", length = 128)
  private String buildName;
  @Column(name = "description", length = 2000)
  private String description;
  // Stored by constant name, so renaming a RStudioEnvironmentBuildResult constant means existing
  // rows no longer match it; the longest name, 7 letters, fits in 16.
  @Enumerated(EnumType.STRING)
  @Column(name = "result", nullable = false, length = 16)
  private RStudioEnvironmentBuildResult result;
  // Null until setBuildStart is called, because the constructor does not set it.
  @Column(name = "build_start")
  private Long buildStart;

  public RStudioEnvironmentBuild() {
  }

  public RStudioEnvironmentBuild(Project project, Users user, String secret, String buildScript, String buildName,
    String description, RStudioEnvironmentBuildResult result) {
    this.project = project;
    this.user = user;
    this.secret = secret;
    this.buildScript = buildScript;
    this.buildName = buildName;
    this.description = description;
    this.result = result;
  }

  // Null until the entity is persisted, since the database assigns the identity.
  public Integer getId() {
    return id;
  }

  public void setResult(RStudioEnvironmentBuildResult result) {
    this.result = result;
  }

  public void setBuildStart(Long buildStart) {
    this.buildStart = buildStart;
  }
}
