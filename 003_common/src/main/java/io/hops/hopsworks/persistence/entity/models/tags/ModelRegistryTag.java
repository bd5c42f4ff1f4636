/*
 * Maps an attached tag value of the model registry, which points at either a model version or a
 * serving through two nullable foreign keys. The two-argument constructor passes the schema and
 * value to the shared tag attachment base type. The target is then set with setModelVersion or
 * setServing.
 */
package io.hops.hopsworks.persistence.entity.models.tags;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagAttachment;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * A tag attached to a model version or to a deployment (serving); one of the two is set, and each
 * carries a tag at most once.
 */
@Entity
@Table(name = "model_registry_tags", uniqueConstraints = {
  @UniqueConstraint(columnNames = {"model_version_id", "schema_id"}),
  @UniqueConstraint(columnNames = {"serving_id", "schema_id"})})
@NamedQueries({
  // Both target kinds bind the same :artifact parameter, so a caller passes a ModelVersion to the
  // model version queries and a Serving to the serving ones. The two delete queries are bulk JPQL
  // deletes, which leave any managed instance in the persistence context untouched.
  @NamedQuery(name = "ModelRegistryTag.findBySchemaAndModelVersion",
    query = "SELECT m FROM ModelRegistryTag m WHERE m.modelVersion = :artifact AND m.schema = :schema"),
  @NamedQuery(name = "ModelRegistryTag.findBySchemaAndServing",
    query = "SELECT m FROM ModelRegistryTag m WHERE m.serving = :artifact AND m.schema = :schema"),
  @NamedQuery(name = "ModelRegistryTag.deleteBySchemaAndModelVersion",
    query = "DELETE FROM ModelRegistryTag m WHERE m.modelVersion = :artifact AND m.schema = :schema"),
  @NamedQuery(name = "ModelRegistryTag.deleteBySchemaAndServing",
    query = "DELETE FROM ModelRegistryTag m WHERE m.serving = :artifact AND m.schema = :schema")})
public class ModelRegistryTag extends TagAttachment {

  private static final long serialVersionUID = 1L;

  @JoinColumn(name = "model_version_id", referencedColumnName = "id")
  @ManyToOne
  private ModelVersion modelVersion;
  @JoinColumn(name = "serving_id", referencedColumnName = "id")
  @ManyToOne
  private Serving serving;

  public ModelRegistryTag() {
  }

  // Leaves both targets null until one of the two setters runs.
  public ModelRegistryTag(TagSchemas schema, String value) {
    super(schema, value);
  }

  public ModelVersion getModelVersion() {
    return modelVersion;
  }

  public void setModelVersion(ModelVersion modelVersion) {
    this.modelVersion = modelVersion;
  }

  public Serving getServing() {
    return serving;
  }

  public void setServing(Serving serving) {
    this.serving = serving;
  }
}
