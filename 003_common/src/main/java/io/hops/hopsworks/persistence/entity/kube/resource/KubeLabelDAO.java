/*
 * Holds each distinct pair of name and value once, as the unique constraint on both columns
 * enforces. Project rows refer to it by id, and KubeLabel copies its fields. Every field has a
 * setter, and equality and hashing rest on the generated id. So, unlike KubeLabel, two unsaved
 * rows with the same name and value are not equal.
 */
package io.hops.hopsworks.persistence.entity.kube.resource;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Objects;

/**
 * A node label (name and value) the administrators let workloads be scheduled by.
 */
@Entity
@Table(name = "kube_label", uniqueConstraints = @UniqueConstraint(columnNames = {"name", "value"}))
public class KubeLabelDAO implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // The column lengths cap names at 317 characters and values at 63, and both columns are
  // required.
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 317)
  private String name;
  @Basic(optional = false)
  @Column(name = "value", nullable = false, length = 63)
  private String value;

  public KubeLabelDAO() {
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
    if (!(o instanceof KubeLabelDAO)) {
      return false;
    }
    KubeLabelDAO other = (KubeLabelDAO) o;
    // A row whose id is still null equals only itself; rows with the same id are equal whatever
    // their name or value.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // Returns 0 while the id is null, and the hash changes when an id is set.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "KubeLabelDAO[id=" + id + ", name=" + name + ", value=" + value + "]";
  }
}
