/*
 * Persists a tag value attached to a job: TagAttachment holds the schema and value, and this class
 * adds the owning Jobs row through job_id. The table's unique pair of job_id and schema_id lets a
 * job hold one value per tag schema.
 */
package io.hops.hopsworks.persistence.entity.jobs.tags;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagAttachment;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * A tag attached to a job; a job carries each tag at most once.
 */
@Entity
@Table(name = "job_tags", uniqueConstraints = @UniqueConstraint(columnNames = {"job_id", "schema_id"}))
public class JobTag extends TagAttachment {

  private static final long serialVersionUID = 1L;

  // This relation is required: the column is not nullable and the relation is not optional, so
  // setJob must be called before the tag is persisted.
  @JoinColumn(name = "job_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Jobs job;

  public JobTag() {
  }

  public JobTag(TagSchemas schema, String value) {
    super(schema, value);
  }

  public Jobs getJob() {
    return job;
  }

  public void setJob(Jobs job) {
    this.job = job;
  }
}
