package io.hops.hopsworks.persistence.entity.python.base;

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
 * A base image the platform ships (python, spark, ray, dlthub, python-app…), which project
 * environments are built on. Its name is the image name the DOCKER_BASE_IMAGE_* settings hold.
 */
@Entity
@Table(name = "base_image")
public class BaseImage implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Unique across all base images, so a name from a DOCKER_BASE_IMAGE_* setting matches at most
   * one row.
   */
  @Basic(optional = false)
  @Column(name = "name", unique = true, nullable = false, length = 255)
  private String name;

  public BaseImage() {
  }

  public String getName() {
    return name;
  }

  /**
   * Same id-only equality as Environment: an unsaved base image equals only itself.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BaseImage)) {
      return false;
    }
    BaseImage other = (BaseImage) o;
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // Changes when the id is assigned, so don't hash unsaved instances.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "BaseImage[id=" + id + ", name=" + name + "]";
  }
}
