package io.hops.hopsworks.api.modelregistry.models.dto;

/**
 * A version of a registered model, as clients receive it; its id is {@code <name>_<version>}.
 */
public class ModelDTO {

  /**
   * The model name, an underscore and the version, as the builder sets it.
   */
  private String id;
  private String name;
  /**
   * Boxed, so it is null until it is set.
   */
  private Integer version;

  public ModelDTO() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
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
