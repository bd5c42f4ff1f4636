package io.hops.hopsworks.persistence.entity.featurestore.metadata;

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
 * A tag that can be attached to artifacts: its unique name and the JSON schema its values must
 * follow. With archive set, every change of its values is kept in the tag history.
 */
@Entity
@Table(name = "tag_schemas")
public class TagSchemas implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Names are unique across all tag schemas, so a name identifies one schema.
   */
  @Basic(optional = false)
  @Column(name = "name", nullable = false, unique = true, length = 255)
  private String name;
  @Basic(optional = false)
  @Column(name = "json_schema", nullable = false, columnDefinition = "TEXT")
  private String schema;
  @Basic(optional = false)
  @Column(name = "archive", nullable = false)
  private boolean archive;

  public TagSchemas() {
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getSchema() {
    return schema;
  }

  public boolean isArchive() {
    return archive;
  }

  public void setArchive(boolean archive) {
    this.archive = archive;
  }

  /**
   * Equality goes by the generated id only. An unsaved instance, whose id is null, equals only
   * itself.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TagSchemas)) {
      return false;
    }
    TagSchemas other = (TagSchemas) o;
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // An unsaved instance hashes as 0, and its hash changes once persisting assigns the id. Don't
    // keep unsaved instances in hash sets across a persist.
    return Objects.hashCode(id);
  }
}
