/*
 * Maps a git repository belonging to one project: its name, its path, and the provider that hosts
 * it. The id and these fields are set through field access; callers read only id, project and
 * provider.
 */
package io.hops.hopsworks.persistence.entity.git;

import io.hops.hopsworks.persistence.entity.git.config.GitProvider;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import java.io.Serializable;

/**
 * A git repository of a project, kept at a path of the project and hosted by a git provider.
 */
@Entity
@Table(name = "git_repositories")
public class GitRepository implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;
  /**
   * No length is given, so the JPA default of 255 characters applies.
   */
  @Column(name = "name", nullable = false)
  private String name;
  @Column(name = "path", nullable = false, length = 1000)
  private String path;
  @ManyToOne(optional = false)
  @JoinColumn(name = "project", referencedColumnName = "id")
  private Project project;
  /**
   * Stored by constant name, such as GIT_HUB, so renaming a GitProvider constant breaks reading
   * existing rows.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "provider", nullable = false, length = 20)
  private GitProvider gitProvider;

  public Integer getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public GitProvider getGitProvider() {
    return gitProvider;
  }
}
