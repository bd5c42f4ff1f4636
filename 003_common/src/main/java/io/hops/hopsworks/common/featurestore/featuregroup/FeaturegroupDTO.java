/*
 * Carries a feature group's id, feature store id, name and version between clients and the server.
 * CachedFeaturegroupDTO extends it with the fields needed to create a feature group.
 */
package io.hops.hopsworks.common.featurestore.featuregroup;

/**
 * A feature group of a feature store, as clients send and receive it.
 */
public class FeaturegroupDTO {

  /**
   * All fields are wrapper types, so null marks a value the client did not send.
   */
  private Integer id;
  private Integer featurestoreId;
  private String name;
  private Integer version;
  private Boolean sinkEnabled;

  public FeaturegroupDTO() {
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Integer getFeaturestoreId() {
    return featurestoreId;
  }

  public void setFeaturestoreId(Integer featurestoreId) {
    this.featurestoreId = featurestoreId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public void setSinkEnabled(Boolean sinkEnabled) {
    this.sinkEnabled = sinkEnabled;
  }
}
