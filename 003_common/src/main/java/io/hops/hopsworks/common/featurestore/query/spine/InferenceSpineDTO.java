/*
 * A JSON/XML-bound bean for the inference spine contract. It carries the spine table and its
 * columns, row statistics, an optional parquet basename and an optional feature view identity.
 * Numeric fields are boxed, so a property missing from the JSON stays null rather than becoming
 * zero. Unknown properties are ignored. The column list is stored and returned as the same object,
 * so changes made through the getter are seen by every holder.
 */
package io.hops.hopsworks.common.featurestore.query.spine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * The inference spine resolution contract, exchanged as JSON.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class InferenceSpineDTO {

  private String tableName;
  private String eventTimeColumn;
  /**
   * Null when the JSON has no columns property; nothing here replaces it with an empty list.
   */
  private List<InferenceSpineColumnDTO> columns;
  /**
   * Boxed, unlike a primitive count, so "absent" and "zero rows" can be told apart.
   */
  private Long rowCount;
  private Long maxEventTime;
  /**
   * The spine parquet's basename, when there is one.
   */
  private String parquetBasename;
  /**
   * The feature view the resolution was driven from, when it was.
   */
  private Integer featureViewFeaturestoreId;
  private String featureViewName;
  private Integer featureViewVersion;
  
  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getEventTimeColumn() {
    return eventTimeColumn;
  }

  public void setEventTimeColumn(String eventTimeColumn) {
    this.eventTimeColumn = eventTimeColumn;
  }

  public List<InferenceSpineColumnDTO> getColumns() {
    return columns;
  }

  public void setColumns(List<InferenceSpineColumnDTO> columns) {
    this.columns = columns;
  }

  public Long getRowCount() {
    return rowCount;
  }

  public void setRowCount(Long rowCount) {
    this.rowCount = rowCount;
  }

  public Long getMaxEventTime() {
    return maxEventTime;
  }

  public void setMaxEventTime(Long maxEventTime) {
    this.maxEventTime = maxEventTime;
  }

  public String getParquetBasename() {
    return parquetBasename;
  }

  public void setParquetBasename(String parquetBasename) {
    this.parquetBasename = parquetBasename;
  }

  public Integer getFeatureViewFeaturestoreId() {
    return featureViewFeaturestoreId;
  }

  public void setFeatureViewFeaturestoreId(Integer featureViewFeaturestoreId) {
    this.featureViewFeaturestoreId = featureViewFeaturestoreId;
  }

  public String getFeatureViewName() {
    return featureViewName;
  }

  public void setFeatureViewName(String featureViewName) {
    this.featureViewName = featureViewName;
  }

  public Integer getFeatureViewVersion() {
    return featureViewVersion;
  }

  public void setFeatureViewVersion(Integer featureViewVersion) {
    this.featureViewVersion = featureViewVersion;
  }
}
