package io.hops.hopsworks.persistence.entity.project;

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
import java.util.Objects;

/**
 * A project: a named workspace with an owner and a team. Its workloads run in the project's
 * Kubernetes namespace.
 */
@Entity
@Table(name = "project")
@NamedQueries({
  // projectname is unique, so this finds at most one project.
  @NamedQuery(name = "Project.findByName", query = "SELECT p FROM Project p WHERE p.name = :name")})
public class Project implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Basic(optional = false)
  @Column(name = "projectname", unique = true, nullable = false, length = 100)
  private String name;
  @JoinColumn(name = "owner", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users owner;
  @Column(name = "created")
  @Temporal(TemporalType.TIMESTAMP)
  private Date created;
  // At most 63 characters, the length limit of a Kubernetes namespace name.
  @Column(name = "namespace", length = 63)
  private String namespace;
  // Starts false for a new project. The column is non-null, so setting null fails when flushed.
  @Basic(optional = false)
  @Column(name = "online_feature_store_available", nullable = false)
  private Boolean onlineFeatureStoreAvailable = false;
  @Column(name = "description", length = 2000)
  private String description;
  /**
   * The project's own cap on Trino catalogs, -1 for no cap; null means the platform default.
   */
  @Column(name = "trino_max_num_catalogs")
  private Integer trinoMaxNumCatalogs;

  public Project() {
  }

  // The id stays null until persisted, and the online feature store flag stays false.
  public Project(String name, Users owner, Date created, String namespace, String description) {
    this.name = name;
    this.owner = owner;
    this.created = created;
    this.namespace = namespace;
    this.description = description;
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Users getOwner() {
    return owner;
  }

  public void setOwner(Users owner) {
    this.owner = owner;
  }

  public Date getCreated() {
    return created;
  }

  /**
   * The Kubernetes namespace of the project's workloads; null until one is made for it.
   */
  public String getNamespace() {
    return namespace;
  }

  public Boolean getOnlineFeatureStoreAvailable() {
    return onlineFeatureStoreAvailable;
  }

  public void setOnlineFeatureStoreAvailable(Boolean onlineFeatureStoreAvailable) {
    this.onlineFeatureStoreAvailable = onlineFeatureStoreAvailable;
  }

  public Integer getTrinoMaxNumCatalogs() {
    return trinoMaxNumCatalogs;
  }

  /**
   * The OpenSearch index holding the project's Brewer chat messages. Derived from the id, which
   * never changes, so it stays the same if the project is renamed.
   */
  public String getBrewerOpenSearchIndex() {
    // For example, project id 42 gives "42__brewer_chats". Before the project is persisted, the id
    // is null and this gives "null__brewer_chats".
    return id + "__brewer_chats";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Project)) {
      return false;
    }
    Project other = (Project) o;
    // Equality is by database id only. An unsaved project equals only itself, and its hash changes
    // from 0 once persisted.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "Project[id=" + id + ", name=" + name + "]";
  }
}
