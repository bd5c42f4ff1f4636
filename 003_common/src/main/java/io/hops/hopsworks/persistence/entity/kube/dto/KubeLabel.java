/*
 * Carries a node label between its stored row and JSON. The KubeLabelDAO constructor copies id,
 * name and value from a stored row, and the name-and-value constructor leaves the id null. Jackson
 * reads and writes the fields directly and skips unknown properties. Because equality and hashing
 * use only name and value, labels from either source match in sets and lists.
 */
package io.hops.hopsworks.persistence.entity.kube.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.hops.hopsworks.persistence.entity.kube.resource.KubeLabelDAO;

import java.io.Serializable;
import java.util.Objects;

/**
 * A node label, name and value, as workloads are scheduled by it. Two labels are equal when name
 * and value are; the id of the stored label is not compared.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KubeLabel implements Serializable {

  private static final long serialVersionUID = 1L;

  private Integer id;
  private String name;
  private String value;

  public KubeLabel() {
  }

  public KubeLabel(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * The constructor reads the row's getters, so a null argument throws NullPointerException.
   */
  public KubeLabel(KubeLabelDAO label) {
    this.id = label.getId();
    this.name = label.getName();
    this.value = label.getValue();
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KubeLabel)) {
      return false;
    }
    KubeLabel other = (KubeLabel) o;
    return Objects.equals(name, other.name) && Objects.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, value);
  }

  @Override
  public String toString() {
    // Joins name and value with "=", so the name "gpu" and the value "true" give "gpu=true"; a
    // null part prints as "null".
    return name + "=" + value;
  }
}
