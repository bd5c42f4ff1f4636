package io.hops.hopsworks.common.featurestore.query;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;

/**
 * A feature as a query reads it: its name and Hive type, the alias of the feature group occurrence it
 * is read from, and the prefix its join gives it in the query's output.
 */
public class Feature {

  private String name;
  private String fgAlias;
  private String type;
  private boolean primary;
  private boolean partition;
  private String defaultValue;
  private String prefix;
  /**
   * No constructor takes a feature group: Query binds it, and the copy constructor carries it
   * over.
   */
  private Featuregroup featureGroup;

  /**
   * A bare column name, read from no feature group.
   */
  public Feature(String name) {
    this.name = name;
  }

  public Feature(String name, String fgAlias, String type, boolean primary, boolean partition, String defaultValue,
                 String prefix) {
    this.name = name;
    this.fgAlias = fgAlias;
    this.type = type;
    this.primary = primary;
    this.partition = partition;
    this.defaultValue = defaultValue;
    this.prefix = prefix;
  }

  /**
   * The alias, prefix and feature group are all kept, so the copy reads from the same occurrence
   * until a caller changes it.
   */
  public Feature(Feature other) {
    this(other.name, other.fgAlias, other.type, other.primary, other.partition, other.defaultValue, other.prefix);
    this.featureGroup = other.featureGroup;
  }

  public String getName() {
    return name;
  }

  public String getFgAlias() {
    return fgAlias;
  }

  /**
   * The Query constructor overwrites this with its alias for every feature it is given.
   */
  public void setFgAlias(String fgAlias) {
    this.fgAlias = fgAlias;
  }

  public String getType() {
    return type;
  }

  public boolean isPrimary() {
    return primary;
  }

  /**
   * The value a lookup puts in place of a missing one; null for none.
   */
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * The feature group the feature is read from; null for a bare column.
   */
  public Featuregroup getFeatureGroup() {
    return featureGroup;
  }

  void setFeatureGroup(Featuregroup featureGroup) {
    this.featureGroup = featureGroup;
  }

  void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  /**
   * The name in the query's output: with the join prefix when asked and the feature has one.
   */
  public String getAliasFeatureName(boolean withPrefix) {
    // The prefix is joined with no separator. Example: prefix "r_" and name "id" give "r_id".
    return withPrefix && prefix != null ? prefix + name : name;
  }
}
