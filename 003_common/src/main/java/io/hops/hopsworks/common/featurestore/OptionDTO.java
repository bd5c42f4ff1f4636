/*
 * A name-value pair that is bound by JAXB and compared by value, so that equal options count as
 * one in sets and as map keys.
 */
package io.hops.hopsworks.common.featurestore;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

/**
 * A named option, such as an extra argument of a connection.
 */
@XmlRootElement
public class OptionDTO {

  private String name;
  private String value;

  public OptionDTO() {
  }

  public OptionDTO(String name, String value) {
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

  /**
   * Two options are equal only when both name and value match, with nulls compared safely;
   * instanceof lets subclass instances equal this one.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OptionDTO)) {
      return false;
    }
    OptionDTO that = (OptionDTO) o;
    return Objects.equals(name, that.name) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, value);
  }

  @Override
  public String toString() {
    // Only the name is printed, so two options that differ only in value print the same.
    return "OptionDTO[name=" + name + "]";
  }
}
