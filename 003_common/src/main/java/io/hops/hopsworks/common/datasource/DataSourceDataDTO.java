package io.hops.hopsworks.common.datasource;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * What reading a NoSQL data source gave: whether its schema fetch is still running, or failed
 * with the logs of the fetch.
 */
@XmlRootElement
public class DataSourceDataDTO {

  private Boolean schemaFetchInProgress;
  private Boolean schemaFetchFailed;
  private String schemaFetchLogs;

  public DataSourceDataDTO() {
  }

  public Boolean getSchemaFetchInProgress() {
    return schemaFetchInProgress;
  }

  public void setSchemaFetchInProgress(Boolean schemaFetchInProgress) {
    this.schemaFetchInProgress = schemaFetchInProgress;
  }

  public Boolean getSchemaFetchFailed() {
    return schemaFetchFailed;
  }

  public void setSchemaFetchFailed(Boolean schemaFetchFailed) {
    this.schemaFetchFailed = schemaFetchFailed;
  }

  public String getSchemaFetchLogs() {
    return schemaFetchLogs;
  }

  public void setSchemaFetchLogs(String schemaFetchLogs) {
    this.schemaFetchLogs = schemaFetchLogs;
  }
}
