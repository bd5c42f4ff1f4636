/*
 * Maps rows of feature_store_mandatory_tags, each pairing a tag schema with an optional project
 * and three flags for the artifact kinds that must carry the tag. The named queries pick either
 * cluster-wide rows or one project's rows, optionally narrowed to one kind through its flag,
 * ordered by id. As a MandatoryTag it also answers for models and deployments, which this table
 * has no columns for.
 */
package io.hops.hopsworks.persistence.entity.featurestore.metadata;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.tags.MandatoryTag;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * A tag that feature groups, feature views and/or training datasets must carry: cluster-wide when
 * the project is null, else within the project.
 */
@Entity
@Table(name = "feature_store_mandatory_tags")
@NamedQueries({
  // Cluster queries take no parameter; project queries bind :project to a Project entity. A row
  // with all three flags false appears in getForCluster or getForProject but in no kind-specific
  // query; a row with fgSpecific and tdSpecific true shows in the FG and TD queries but not the FV
  // one.
  @NamedQuery(name = "MandatoryTagDAO.getForCluster",
    query = "SELECT m FROM MandatoryTagDAO m WHERE m.project IS NULL ORDER BY m.id"),
  @NamedQuery(name = "MandatoryTagDAO.getForClusterAndFG",
    query = "SELECT m FROM MandatoryTagDAO m WHERE m.project IS NULL AND m.fgSpecific = true ORDER BY m.id"),
  @NamedQuery(name = "MandatoryTagDAO.getForClusterAndFV",
    query = "SELECT m FROM MandatoryTagDAO m WHERE m.project IS NULL AND m.fvSpecific = true ORDER BY m.id"),
  @NamedQuery(name = "MandatoryTagDAO.getForClusterAndTD",
    query = "SELECT m FROM MandatoryTagDAO m WHERE m.project IS NULL AND m.tdSpecific = true ORDER BY m.id"),
  @NamedQuery(name = "MandatoryTagDAO.getForProject",
    query = "SELECT m FROM MandatoryTagDAO m WHERE m.project = :project ORDER BY m.id"),
  @NamedQuery(name = "MandatoryTagDAO.getForProjectAndFG",
    query = "SELECT m FROM MandatoryTagDAO m WHERE m.project = :project AND m.fgSpecific = true ORDER BY m.id"),
  @NamedQuery(name = "MandatoryTagDAO.getForProjectAndFV",
    query = "SELECT m FROM MandatoryTagDAO m WHERE m.project = :project AND m.fvSpecific = true ORDER BY m.id"),
  @NamedQuery(name = "MandatoryTagDAO.getForProjectAndTD",
    query = "SELECT m FROM MandatoryTagDAO m WHERE m.project = :project AND m.tdSpecific = true ORDER BY m.id")})
public class MandatoryTagDAO implements MandatoryTag, Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // Required link to the tag schema; the row cannot be saved without one, and the tag's name comes
  // from that schema.
  @JoinColumn(name = "schema_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private TagSchemas tag;
  // Null marks a cluster-wide tag; since m.project = :project never matches a NULL column,
  // getForProject leaves cluster-wide rows out and callers wanting both sets run both queries.
  @JoinColumn(name = "project_id", referencedColumnName = "id")
  @ManyToOne
  private Project project;
  // Primitive booleans default to false and the columns are non-null, so an unset flag is stored
  // as false.
  @Basic(optional = false)
  @Column(name = "fg_specific", nullable = false)
  private boolean fgSpecific;
  @Basic(optional = false)
  @Column(name = "fv_specific", nullable = false)
  private boolean fvSpecific;
  @Basic(optional = false)
  @Column(name = "td_specific", nullable = false)
  private boolean tdSpecific;

  public MandatoryTagDAO() {
  }

  @Override
  public TagSchemas getTag() {
    return tag;
  }

  public void setTag(TagSchemas tag) {
    this.tag = tag;
  }

  public void setProject(Project project) {
    this.project = project;
  }

  @Override
  public boolean isFgSpecific() {
    return fgSpecific;
  }

  public void setFgSpecific(boolean fgSpecific) {
    this.fgSpecific = fgSpecific;
  }

  @Override
  public boolean isFvSpecific() {
    return fvSpecific;
  }

  public void setFvSpecific(boolean fvSpecific) {
    this.fvSpecific = fvSpecific;
  }

  @Override
  public boolean isTdSpecific() {
    return tdSpecific;
  }

  public void setTdSpecific(boolean tdSpecific) {
    this.tdSpecific = tdSpecific;
  }

  // Fixed false because this table has no column for model or deployment tags.
  @Override
  public boolean isModelSpecific() {
    return false;
  }

  // Fixed false for the same reason as models.
  @Override
  public boolean isDeploymentSpecific() {
    return false;
  }
}
