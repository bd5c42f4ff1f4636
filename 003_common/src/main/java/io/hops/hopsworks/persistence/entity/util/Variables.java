/*
 * Maps a variables row: a name of up to 255 characters as primary key, a text value of up to
 * MAX_VALUE_LENGTH characters, and an optional visibility kept by name. Equality and hashing use
 * the name alone, so two objects for the same row are equal whatever their values. Because caching
 * is off, each read goes to the table.
 */
package io.hops.hopsworks.persistence.entity.util;

import jakarta.persistence.Basic;
import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * One setting of the application: its name, its value as text and who may see it. The entity is
 * not kept in the shared cache, so a value changed in the table is read at once.
 */
@Entity
@Cacheable(false)
@Table(name = "variables")
public class Variables implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Serves as the value column's length, so a check against this constant matches the column:
   * 12000 characters.
   */
  public static final int MAX_VALUE_LENGTH = 12000;

  @Id
  @Basic(optional = false)
  @Column(name = "id", nullable = false, length = 255)
  private String id;
  @Column(name = "value", length = MAX_VALUE_LENGTH)
  private String value;
  /**
   * Nullable, so a row without a visibility reads as null; ADMIN, stored as text, fits in 32
   * characters.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "visibility", length = 32)
  private VariablesVisibility visibility;

  public Variables() {
  }

  public Variables(String id, String value, VariablesVisibility visibility) {
    this.id = id;
    this.value = value;
    this.visibility = visibility;
  }

  public String getId() {
    return id;
  }

  /**
   * equals and hashCode follow id, so change it only while the object is in no hash set or map.
   */
  public void setId(String id) {
    this.id = id;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public VariablesVisibility getVisibility() {
    return visibility;
  }

  public void setVisibility(VariablesVisibility visibility) {
    this.visibility = visibility;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Variables)) {
      return false;
    }
    // Equal only when both ids are set and match; with a null id, only the identity check can
    // return true.
    return id != null && id.equals(((Variables) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Leaves the value out of the text.
    return "Variables[id=" + id + ", visibility=" + visibility + "]";
  }
}
