/*
 * Carries a priority class between its stored row and JSON. One constructor copies id and name
 * from a KubePriorityClassDAO, and another takes only a name and leaves the id null. Jackson maps
 * the fields directly and ignores unknown properties. Because equality and hashing use only the
 * name, a class read from JSON matches the stored one with the same name.
 */
package io.hops.hopsworks.persistence.entity.kube.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.hops.hopsworks.persistence.entity.kube.resource.KubePriorityClassDAO;

import java.io.Serializable;
import java.util.Objects;

/**
 * A Kubernetes priority class by name. Two are equal when their names are; the id of the stored
 * priority class is not compared.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KubePriorityClass implements Serializable {

  private static final long serialVersionUID = 1L;

  private Integer id;
  private String name;

  public KubePriorityClass() {
  }

  public KubePriorityClass(String name) {
    this.name = name;
  }

  /**
   * The constructor dereferences the row, so a null argument throws NullPointerException.
   */
  public KubePriorityClass(KubePriorityClassDAO priorityClass) {
    this.id = priorityClass.getId();
    this.name = priorityClass.getName();
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KubePriorityClass)) {
      return false;
    }
    return Objects.equals(name, ((KubePriorityClass) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    // Prints only the name, or "null" when the name is unset.
    return name;
  }
}
