/*
 * Stores each priority class once, under a unique name of up to 253 characters. Project rows refer
 * to it by id, and KubePriorityClass copies its id and name. Every field has a setter. Equality
 * and hashing use the generated id, so an unsaved row equals only itself, while KubePriorityClass
 * compares by name.
 */
package io.hops.hopsworks.persistence.entity.kube.resource;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * A Kubernetes priority class the administrators let workloads run with.
 */
@Entity
@Table(name = "kube_priority_class")
public class KubePriorityClassDAO implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * The name is unique, so inserting a second class with the same name fails.
   */
  @Basic(optional = false)
  @Column(name = "name", unique = true, nullable = false, length = 253)
  private String name;

  public KubePriorityClassDAO() {
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KubePriorityClassDAO)) {
      return false;
    }
    KubePriorityClassDAO other = (KubePriorityClassDAO) o;
    // Rows with equal ids are equal even if their names differ in memory.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "KubePriorityClassDAO[id=" + id + ", name=" + name + "]";
  }
}
