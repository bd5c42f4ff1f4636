/*
 * Holds what reading a data source returned: the schema fetch's status flags and logs, the
 * features found and a preview. It is a plain JAXB-bound bean with no logic, and every field stays
 * null until its setter is called.
 */
package io.hops.hopsworks.common.datasource;

import io.hops.hopsworks.common.featurestore.feature.FeatureGroupFeatureDTO;
import io.hops.hopsworks.common.featurestore.featuregroup.cached.FeaturegroupPreview;
import jakarta.xml.bind.annotation.XmlRootElement;
import java.util.List;

/**
 * What reading a NoSQL data source gave: whether its schema fetch is still running, or failed
 * with the logs of the fetch.
 */
@XmlRootElement
public class DataSourceDataDTO {

  /**
   * The flags are Boolean wrappers, so null (never set) is distinct from false, and callers must
   * check for null before unboxing them.
   */
  private Boolean schemaFetchInProgress;
  private Boolean schemaFetchFailed;
  private String schemaFetchLogs;
  /**
   * Features and preview are whatever the reader sets; the no-argument constructor leaves them
   * null, not empty.
   */
  private List<FeatureGroupFeatureDTO> features;
  private FeaturegroupPreview preview;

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

  public List<FeatureGroupFeatureDTO> getFeatures() {
    return features;
  }

  public void setFeatures(List<FeatureGroupFeatureDTO> features) {
    this.features = features;
  }

  public FeaturegroupPreview getPreview() {
    return preview;
  }

  public void setPreview(FeaturegroupPreview preview) {
    this.preview = preview;
  }
}
