/*
 * Maps a mandatory tag rule: a tag schema, an optional project and two flags that say whether the
 * rule covers models, deployments or both. The named queries pick rules by scope and flag, and
 * each orders its results by id. The cluster queries match only rows with no project, and the
 * project queries match only rows of the given project, so a project's full set is the union of
 * both. The class implements the shared mandatory tag interface and answers false for every
 * feature store artifact kind.
 */
package io.hops.hopsworks.persistence.entity.models.tags;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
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
 * A tag that models and/or deployments must carry: cluster-wide when the project is null, else
 * within the project.
 */
@Entity
@Table(name = "model_registry_mandatory_tags")
@NamedQueries({
  // The plain getForCluster and getForProject queries ignore both flags, so they also return rules
  // with both flags false, which the model and deployment variants never return.
  @NamedQuery(name = "ModelRegistryMandatoryTag.getForCluster",
    query = "SELECT m FROM ModelRegistryMandatoryTag m WHERE m.project IS NULL ORDER BY m.id"),
  @NamedQuery(name = "ModelRegistryMandatoryTag.getForClusterAndModel",
    query = "SELECT m FROM ModelRegistryMandatoryTag m WHERE m.project IS NULL AND m.modelSpecific = true "
      + "ORDER BY m.id"),
  @NamedQuery(name = "ModelRegistryMandatoryTag.getForClusterAndDeployment",
    query = "SELECT m FROM ModelRegistryMandatoryTag m WHERE m.project IS NULL AND m.deploymentSpecific = true "
      + "ORDER BY m.id"),
  @NamedQuery(name = "ModelRegistryMandatoryTag.getForProject",
    query = "SELECT m FROM ModelRegistryMandatoryTag m WHERE m.project = :project ORDER BY m.id"),
  @NamedQuery(name = "ModelRegistryMandatoryTag.getForProjectAndModel",
    query = "SELECT m FROM ModelRegistryMandatoryTag m WHERE m.project = :project AND m.modelSpecific = true "
      + "ORDER BY m.id"),
  @NamedQuery(name = "ModelRegistryMandatoryTag.getForProjectAndDeployment",
    query = "SELECT m FROM ModelRegistryMandatoryTag m WHERE m.project = :project "
      + "AND m.deploymentSpecific = true ORDER BY m.id")})
public class ModelRegistryMandatoryTag implements MandatoryTag, Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "schema_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private TagSchemas tag;
  // Optional: a rule with a null project is cluster-wide, which is the case the project IS NULL
  // queries read.
  @JoinColumn(name = "project_id", referencedColumnName = "id")
  @ManyToOne
  private Project project;
  @Basic(optional = false)
  @Column(name = "model_specific", nullable = false)
  private boolean modelSpecific;
  @Basic(optional = false)
  @Column(name = "deployment_specific", nullable = false)
  private boolean deploymentSpecific;

  public ModelRegistryMandatoryTag() {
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
    // Constant false, as are the next two methods: a rule of this table never applies to feature
    // groups, feature views or training datasets, whatever its flags.
    return false;
  }

  @Override
  public boolean isFvSpecific() {
    return false;
  }

  @Override
  public boolean isTdSpecific() {
    return false;
  }

  @Override
  public boolean isModelSpecific() {
    return modelSpecific;
  }

  public void setModelSpecific(boolean modelSpecific) {
    this.modelSpecific = modelSpecific;
  }

  @Override
  public boolean isDeploymentSpecific() {
    return deploymentSpecific;
  }

  public void setDeploymentSpecific(boolean deploymentSpecific) {
    this.deploymentSpecific = deploymentSpecific;
  }
}
