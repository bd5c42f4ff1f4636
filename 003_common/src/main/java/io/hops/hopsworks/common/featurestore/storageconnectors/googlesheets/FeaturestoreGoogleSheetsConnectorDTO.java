/*
 * Carries Google Sheets connector settings to and from the API. The entity constructor copies both
 * fields from the connector's Google Sheets row. The no-argument constructor and the setters let a
 * request fill them for FeaturestoreGoogleSheetsConnectorController, which validates and trims the
 * key path before storing it.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.googlesheets;

import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.googlesheets.FeaturestoreGoogleSheetsConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Google Sheets connector: the service account key file's path and the default spreadsheet.
 */
@XmlRootElement
public class FeaturestoreGoogleSheetsConnectorDTO extends FeaturestoreStorageConnectorDTO {

  private String keyPath;
  private String spreadsheetId;

  public FeaturestoreGoogleSheetsConnectorDTO() {
  }

  public FeaturestoreGoogleSheetsConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    // This is null for a connector of another type; the controller checks for that before calling,
    // and any other caller must do the same.
    FeaturestoreGoogleSheetsConnector sheetsConnector = featurestoreConnector.getGoogleSheetsConnector();
    this.keyPath = sheetsConnector.getKeyPath();
    this.spreadsheetId = sheetsConnector.getSpreadsheetId();
  }

  public String getKeyPath() {
    return keyPath;
  }

  public void setKeyPath(String keyPath) {
    this.keyPath = keyPath;
  }

  public String getSpreadsheetId() {
    return spreadsheetId;
  }

  public void setSpreadsheetId(String spreadsheetId) {
    this.spreadsheetId = spreadsheetId;
  }
}
