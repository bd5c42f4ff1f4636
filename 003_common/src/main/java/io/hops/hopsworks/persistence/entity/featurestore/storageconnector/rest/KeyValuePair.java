package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named value of a REST source, such as a header or a query parameter. The value may be a JSON
 * object or array written as text.
 */
public class KeyValuePair implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private String value;

  public KeyValuePair() {
  }

  public KeyValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KeyValuePair)) {
      return false;
    }
    KeyValuePair that = (KeyValuePair) o;
    // Equality covers both name and value, so two headers with the same name but different values
    // are distinct, and null fields match only null.
    return Objects.equals(name, that.name) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    // The hash uses the same two fields as equals, so equal pairs hash alike in sets and maps.
    return Objects.hash(name, value);
  }
}
