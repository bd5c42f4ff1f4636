/*
 * Carries the fields that all storage connector types share between the stored connector entity
 * and the API, for both XML and JSON binding. Jackson writes and reads a "type" property whose
 * value picks one of the listed subclasses, so a request body is bound to the matching connector
 * class. Each subclass's entity constructor calls the one here first and then copies its own
 * type-specific part. The no-argument constructor and the setters serve deserialization.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.hops.hopsworks.common.featurestore.storageconnectors.bigquery.FeaturestoreBigqueryConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.glue.FeaturestoreGlueConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.googlesheets.FeaturestoreGoogleSheetsConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.jdbc.FeaturestoreJdbcConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.mongodb.FeaturestoreMongoConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.redshift.FeaturestoreRedshiftConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.rest.FeaturestoreRESTConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.saphana.FeatureStoreSapHanaConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.snowflake.FeaturestoreSnowflakeConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.sql.FeaturestoreSqlConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.unitycatalog.FeaturestoreUnityCatalogConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * A storage connector (data source) as the API shows it: the fields every type shares. Each type has
 * its own subclass, chosen in JSON by the "type" property; the subclasses built from a stored
 * connector carry its credentials in clear text.
 */
@XmlRootElement
@XmlSeeAlso({
  // JAXB only knows the subclasses it is told about when it binds this base type, so a new
  // connector subclass has to be listed here as well as in the JSON subtype list below.
  FeaturestoreSqlConnectorDTO.class,
  FeaturestoreJdbcConnectorDTO.class,
  FeaturestoreRedshiftConnectorDTO.class,
  FeaturestoreSnowflakeConnectorDTO.class,
  FeaturestoreBigqueryConnectorDTO.class,
  FeatureStoreSapHanaConnectorDTO.class,
  FeaturestoreGlueConnectorDTO.class,
  FeaturestoreUnityCatalogConnectorDTO.class,
  FeaturestoreMongoConnectorDTO.class,
  FeaturestoreCRMConnectorDTO.class,
  FeaturestoreRESTConnectorDTO.class,
  FeaturestoreGoogleSheetsConnectorDTO.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
  // Each name is the exact "type" value that JSON carries for that class, so renaming one changes
  // what clients must send and receive. The SAP HANA entry keeps the featureStore spelling of its
  // class name.
  @JsonSubTypes.Type(value = FeaturestoreSqlConnectorDTO.class, name = "featurestoreSqlConnectorDTO"),
  @JsonSubTypes.Type(value = FeaturestoreJdbcConnectorDTO.class, name = "featurestoreJdbcConnectorDTO"),
  @JsonSubTypes.Type(value = FeaturestoreRedshiftConnectorDTO.class, name = "featurestoreRedshiftConnectorDTO"),
  @JsonSubTypes.Type(value = FeaturestoreSnowflakeConnectorDTO.class, name = "featurestoreSnowflakeConnectorDTO"),
  @JsonSubTypes.Type(value = FeaturestoreBigqueryConnectorDTO.class, name = "featurestoreBigqueryConnectorDTO"),
  @JsonSubTypes.Type(value = FeatureStoreSapHanaConnectorDTO.class, name = "featureStoreSapHanaConnectorDTO"),
  @JsonSubTypes.Type(value = FeaturestoreGlueConnectorDTO.class, name = "featurestoreGlueConnectorDTO"),
  @JsonSubTypes.Type(value = FeaturestoreUnityCatalogConnectorDTO.class,
    name = "featurestoreUnityCatalogConnectorDTO"),
  @JsonSubTypes.Type(value = FeaturestoreMongoConnectorDTO.class, name = "featurestoreMongoConnectorDTO"),
  @JsonSubTypes.Type(value = FeaturestoreCRMConnectorDTO.class, name = "featurestoreCRMConnectorDTO"),
  @JsonSubTypes.Type(value = FeaturestoreRESTConnectorDTO.class, name = "featurestoreRESTConnectorDTO"),
  @JsonSubTypes.Type(value = FeaturestoreGoogleSheetsConnectorDTO.class,
    name = "featurestoreGoogleSheetsConnectorDTO")
})
public class FeaturestoreStorageConnectorDTO {

  // Key of the stored connector; it stays null on an instance built with the no-argument
  // constructor until it is set.
  private Integer id;
  private String description;
  private String name;
  // Null when the stored connector has no feature store attached; see the constructor.
  private Integer featurestoreId;
  // The connector kind as stored on the entity. It is separate from the JSON "type" property,
  // which names the DTO subclass instead.
  private FeaturestoreConnectorType storageConnectorType;

  // Used by JSON and XML binding, which create the object first and then fill it through the
  // setters.
  public FeaturestoreStorageConnectorDTO() {
  }

  /** Copies the fields every type shares from the stored connector. */
  public FeaturestoreStorageConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    // The entity must be non-null, since each field is read from it without a check.
    this.id = featurestoreConnector.getId();
    this.description = featurestoreConnector.getDescription();
    this.name = featurestoreConnector.getName();
    // Guards the one nested lookup: without a feature store the id stays null instead of throwing.
    this.featurestoreId = featurestoreConnector.getFeaturestore() == null ? null
      : featurestoreConnector.getFeaturestore().getId();
    this.storageConnectorType = featurestoreConnector.getConnectorType();
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getFeaturestoreId() {
    return featurestoreId;
  }

  public void setFeaturestoreId(Integer featurestoreId) {
    this.featurestoreId = featurestoreId;
  }

  public FeaturestoreConnectorType getStorageConnectorType() {
    return storageConnectorType;
  }

  public void setStorageConnectorType(FeaturestoreConnectorType storageConnectorType) {
    this.storageConnectorType = storageConnectorType;
  }
}
