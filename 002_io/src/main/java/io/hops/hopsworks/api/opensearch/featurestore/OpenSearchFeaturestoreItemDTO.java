package io.hops.hopsworks.api.opensearch.featurestore;

/**
 * The items of the feature store search index.
 */
public class OpenSearchFeaturestoreItemDTO {

  /**
   * What every hit of the index names: the artifact's feature store, name and version.
   */
  public static class Base {

    /**
     * The three fields are boxed or references, so a field a hit lacks stays null rather than 0.
     */
    private Integer featurestoreId;
    private String name;
    private Integer version;

    public Base() {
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
  }
}
