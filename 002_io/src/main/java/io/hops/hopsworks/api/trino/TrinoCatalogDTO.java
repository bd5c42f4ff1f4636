package io.hops.hopsworks.api.trino;

import io.hops.hopsworks.persistence.entity.trino.TrinoCatalog;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalogOperation;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalogStatus;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.Map;

/**
 * Wire form of a Trino catalog. As a response it describes a project catalog or a default catalog
 * of the cluster; as a request it carries what a create, update or connection test needs: the
 * name, the connector, the properties and, to take credentials from a stored data source, the data
 * source's name and feature store.
 */
@XmlRootElement
public class TrinoCatalogDTO {

  private String name;
  private String connectorType;
  /**
   * Only set where the caller fills it, masked; a catalog built from an entity carries none, so
   * stored values never leave in plain form.
   */
  private Map<String, String> properties;
  private String dataSourceName;
  private Integer featurestoreId;
  /** A catalog every project sees, defined by the deployment rather than by a project. */
  private boolean defaultCatalog;
  /**
   * Set only for project catalogs, together with projectName.
   */
  private Integer projectId;
  private String projectName;
  private TrinoCatalogStatus status;
  private TrinoCatalogOperation operation;
  private String failureReason;
  private String creator;
  private Date created;

  public TrinoCatalogDTO() {
  }

  /**
   * A default catalog, known only by its name and connector.
   */
  public static TrinoCatalogDTO forDefault(String name, String connectorName) {
    // A default catalog has no project, status, operation, creator or date; those stay null.
    TrinoCatalogDTO dto = new TrinoCatalogDTO();
    dto.name = name;
    // The connector name fills connectorType.
    dto.connectorType = connectorName;
    dto.defaultCatalog = true;
    return dto;
  }

  /**
   * A project catalog with its lifecycle state, without its properties.
   */
  public static TrinoCatalogDTO fromEntity(TrinoCatalog catalog) {
    TrinoCatalogDTO dto = new TrinoCatalogDTO();
    dto.name = catalog.getName();
    dto.connectorType = catalog.getConnectorType();
    // Set explicitly to false, which marks this as a project catalog.
    dto.defaultCatalog = false;
    // A catalog without a project leaves the project id and name null.
    if (catalog.getProject() != null) {
      dto.projectId = catalog.getProject().getId();
      dto.projectName = catalog.getProject().getName();
    }
    dto.status = catalog.getStatus();
    dto.operation = catalog.getOperation();
    dto.failureReason = catalog.getFailureReason();
    // Only the creator's username is sent, not the user itself; it is null when there is no
    // creator.
    dto.creator = catalog.getCreator() == null ? null : catalog.getCreator().getUsername();
    dto.created = catalog.getCreated();
    return dto;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getConnectorType() {
    return connectorType;
  }

  public void setConnectorType(String connectorType) {
    this.connectorType = connectorType;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  /**
   * The reference is stored as given, so this DTO and the caller's map see each other's changes.
   */
  public void setProperties(Map<String, String> properties) {
    this.properties = properties;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public void setDataSourceName(String dataSourceName) {
    this.dataSourceName = dataSourceName;
  }

  public Integer getFeaturestoreId() {
    return featurestoreId;
  }

  public void setFeaturestoreId(Integer featurestoreId) {
    this.featurestoreId = featurestoreId;
  }

  public boolean isDefaultCatalog() {
    return defaultCatalog;
  }

  public void setDefaultCatalog(boolean defaultCatalog) {
    this.defaultCatalog = defaultCatalog;
  }

  public Integer getProjectId() {
    return projectId;
  }

  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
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

  public String getFailureReason() {
    return failureReason;
  }

  public void setFailureReason(String failureReason) {
    this.failureReason = failureReason;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }
}
