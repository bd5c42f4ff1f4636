package io.hops.hopsworks.common.featurestore.feature;

import lombok.Getter;
import lombok.Setter;

/**
 * A feature of a feature group: its name, offline (Hive) type, the column type of its online table
 * when not the offline one, and whether it is part of the primary key or a partition column.
 */
@Getter
@Setter
public class FeatureGroupFeatureDTO {

  private String name;
  private String type;
  /**
   * Primitive flags default to false, so a feature is neither primary nor partition unless set.
   */
  private boolean primary;
  private boolean partition;
  private String description;
  private String onlineType;

  public FeatureGroupFeatureDTO() {
  }

  public FeatureGroupFeatureDTO(String name) {
    this.name = name;
  }

  public FeatureGroupFeatureDTO(String name, String type) {
    this.name = name;
    this.type = type;
  }

  /**
   * Lombok skips accessors written by hand, so these replace its own for name.
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
