package io.hops.hopsworks.persistence.entity.trino;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.Cacheable;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A Trino catalog a project created. Its definition is kept as the rendered catalog file, with
 * secret and mount references left unresolved; the file Trino reads is written from it. Catalog
 * names are unique across projects, since Trino has one namespace of catalogs.
 */
@Entity
@Cacheable(false)
@Table(name = "trino_catalog")
@NamedQueries({
  // findByName matches across all projects, in line with the catalog name being unique over the
  // whole table.
  @NamedQuery(name = "TrinoCatalog.findByProject",
    query = "SELECT c FROM TrinoCatalog c WHERE c.project = :project ORDER BY c.name"),
  @NamedQuery(name = "TrinoCatalog.findByProjectAndName",
    query = "SELECT c FROM TrinoCatalog c WHERE c.project = :project AND c.name = :name"),
  @NamedQuery(name = "TrinoCatalog.findByName",
    query = "SELECT c FROM TrinoCatalog c WHERE c.name = :name"),
  @NamedQuery(name = "TrinoCatalog.findByStatus",
    query = "SELECT c FROM TrinoCatalog c WHERE c.status = :status ORDER BY c.name")})
public class TrinoCatalog implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // The unique constraint covers every project, so a second catalog with a taken name fails at the
  // database even when the projects differ.
  @Basic(optional = false)
  @Column(name = "name", unique = true, nullable = false, length = 255)
  private String name;
  /** The rows go with their project; the catalog files are removed by the project delete handler. */
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false,
    foreignKey = @ForeignKey(name = "fk_trino_catalog_project",
      foreignKeyDefinition = "FOREIGN KEY (project_id) REFERENCES project (id) ON DELETE CASCADE"))
  @ManyToOne(optional = false)
  private Project project;
  @Basic(optional = false)
  @Column(name = "connector_type", nullable = false, length = 100)
  private String connectorType;
  // A Lob, since the rendered file has no fixed length.
  @Basic(optional = false)
  @Lob
  @Column(name = "catalog_properties", nullable = false)
  private String catalogProperties;
  // Stored by constant name, so renaming a TrinoCatalogStatus constant leaves existing rows
  // unreadable.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false, length = 30)
  private TrinoCatalogStatus status;
  /** The change still to be applied; null once the catalog is loaded as defined. */
  @Enumerated(EnumType.STRING)
  @Column(name = "operation", length = 30)
  private TrinoCatalogOperation operation;
  // Only 255 characters fit, so a longer reason has to be shortened before it is set.
  @Column(name = "failure_reason", length = 255)
  private String failureReason;
  // Unlike the project, the creator may be null; the column allows it.
  @JoinColumn(name = "creator", referencedColumnName = "uid")
  @ManyToOne
  private Users creator;
  // Nothing in this class sets it, and the column is not nullable, so it must be set before the
  // catalog is persisted.
  @Basic(optional = false)
  @Column(name = "created", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date created;
  /** The creator's secrets the definition references, by name. */
  @ElementCollection
  @CollectionTable(name = "trino_catalog_secret", joinColumns = @JoinColumn(name = "catalog_id"),
    foreignKey = @ForeignKey(name = "fk_trino_catalog_secret_catalog",
      foreignKeyDefinition = "FOREIGN KEY (catalog_id) REFERENCES trino_catalog (id) ON DELETE CASCADE"))
  @Column(name = "secret_name", length = 200)
  private Set<String> secretNames = new HashSet<>();

  // Required by JPA; a catalog made this way has no fields set.
  public TrinoCatalog() {
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Project getProject() {
    return project;
  }

  public void setProject(Project project) {
    this.project = project;
  }

  public String getConnectorType() {
    return connectorType;
  }

  public void setConnectorType(String connectorType) {
    this.connectorType = connectorType;
  }

  /**
   * The rendered catalog file: connector.name first, then the properties sorted by key.
   */
  public String getCatalogProperties() {
    return catalogProperties;
  }

  public void setCatalogProperties(String catalogProperties) {
    this.catalogProperties = catalogProperties;
  }

  public TrinoCatalogStatus getStatus() {
    return status;
  }

  public void setStatus(TrinoCatalogStatus status) {
    this.status = status;
  }

  public TrinoCatalogOperation getOperation() {
    return operation;
  }

  public void setOperation(TrinoCatalogOperation operation) {
    this.operation = operation;
  }

  /** Why Trino could not load the catalog, when it is FAILED. */
  public String getFailureReason() {
    return failureReason;
  }

  public void setFailureReason(String failureReason) {
    this.failureReason = failureReason;
  }

  /** The user who created the catalog; its secret references resolve against this user. */
  public Users getCreator() {
    return creator;
  }

  public void setCreator(Users creator) {
    this.creator = creator;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  // Returns the set itself, not a copy; names added or removed here are written to
  // trino_catalog_secret with the catalog.
  public Set<String> getSecretNames() {
    return secretNames;
  }

  public void setSecretNames(Set<String> secretNames) {
    this.secretNames = secretNames;
  }

  // Equality goes by id alone. Two unsaved catalogs, both with a null id, are equal only when they
  // are the same instance.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TrinoCatalog)) {
      return false;
    }
    TrinoCatalog other = (TrinoCatalog) o;
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // The hash of an unsaved catalog is 0 and changes once the id is assigned, so a catalog put in
    // a hash set before persisting cannot be found there afterwards.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Leaves out the properties, project and creator, so the text stays one short line.
    return "TrinoCatalog[id=" + id + ", name=" + name + ", status=" + status + ", operation=" + operation + "]";
  }
}
