package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.googlesheets;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The settings of a Google Sheets connector: the service account key file in the project's file
 * system, and optionally the spreadsheet read by default.
 */
@Entity
@Table(name = "feature_store_google_sheets_connector")
public class FeaturestoreGoogleSheetsConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * The key path is required. The spreadsheet id may be null, and its 1000 characters leave room
   * for a full URL as well as a bare id.
   */
  @Column(name = "key_path", nullable = false, length = 1000)
  private String keyPath;
  @Column(name = "spreadsheet_id", length = 1000)
  private String spreadsheetId;

  public FeaturestoreGoogleSheetsConnector() {
  }

  public Integer getId() {
    return id;
  }

  public String getKeyPath() {
    return keyPath;
  }

  public void setKeyPath(String keyPath) {
    this.keyPath = keyPath;
  }

  /** The spreadsheet's id or URL; null when each data source names its own. */
  public String getSpreadsheetId() {
    return spreadsheetId;
  }

  public void setSpreadsheetId(String spreadsheetId) {
    this.spreadsheetId = spreadsheetId;
  }
}
