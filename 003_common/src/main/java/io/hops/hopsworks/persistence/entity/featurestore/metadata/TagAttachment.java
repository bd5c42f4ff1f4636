/*
 * Mapped superclass with the columns shared by tag-value tables: generated id, required schema
 * link, text value and creation time, which each subclass entity gets in its own table. The
 * protected constructors serve subclasses; schema and value come in through the two-argument one,
 * and afterwards only the value can change.
 */
package io.hops.hopsworks.persistence.entity.featurestore.metadata;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * The value of one tag attached to one artifact; the subclasses add the artifact. The creation time
 * is set when the row is first written.
 */
@MappedSuperclass
public abstract class TagAttachment implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Non-optional many-to-one, so a tag value cannot be saved without its schema.
   */
  @JoinColumn(name = "schema_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private TagSchemas schema;
  @Basic(optional = false)
  @Column(name = "tag_value", nullable = false, columnDefinition = "TEXT")
  private String value;
  @Column(name = "created_on")
  @Temporal(TemporalType.TIMESTAMP)
  private Date createdOn;

  protected TagAttachment() {
  }

  protected TagAttachment(TagSchemas schema, String value) {
    this.schema = schema;
    this.value = value;
  }

  /**
   * Runs before the first insert only, and keeps a time set beforehand; updates leave createdOn as
   * it is.
   */
  @PrePersist
  void onCreate() {
    if (createdOn == null) {
      createdOn = new Date();
    }
  }

  public Integer getId() {
    return id;
  }

  public TagSchemas getSchema() {
    return schema;
  }

  /** The name of the tag, that of its schema. */
  public String getName() {
    // Throws NullPointerException when schema is null, as on an instance built with the
    // no-argument constructor and not yet filled.
    return schema.getName();
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public Date getCreatedOn() {
    return createdOn;
  }
}
