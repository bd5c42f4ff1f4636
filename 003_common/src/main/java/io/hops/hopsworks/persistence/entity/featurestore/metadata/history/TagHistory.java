package io.hops.hopsworks.persistence.entity.featurestore.metadata.history;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * One event of the history of an archived tag: a key of the tag's value on one artifact opened or
 * closed at a time, kept as UTC wall-clock time. The event id is a hash of the event's fields, so
 * the same event is stored once. Project id and name are copied so the history outlives the
 * project.
 */
@Entity
@Table(name = "tag_history", indexes = {
  @Index(name = "tag_history_artifact_idx", columnList = "artifact_type,artifact_id,tag_name,tag_key"),
  @Index(name = "tag_history_time_idx", columnList = "event_time")})
public class TagHistory implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;
  // Stored by enum name in at most 32 characters. Renaming a constant leaves existing rows
  // unreadable. Lookups use the index on type, artifact id, tag name and key.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "artifact_type", nullable = false, length = 32)
  private TagHistoryArtifactType artifactType;
  @Basic(optional = false)
  @Column(name = "artifact_id", nullable = false)
  private Integer artifactId;
  @Basic(optional = false)
  @Column(name = "tag_name", nullable = false, length = 255)
  private String tagName;
  @Basic(optional = false)
  @Column(name = "tag_key", nullable = false, length = 255)
  private String tagKey;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "event_type", nullable = false, length = 16)
  private TagHistoryEventType eventType;
  @Column(name = "event_time")
  private LocalDateTime eventTime;
  // The column is unique, so storing an event id a second time fails on the constraint instead of
  // adding a row.
  @Basic(optional = false)
  @Column(name = "event_id", nullable = false, unique = true, length = 64)
  private String eventId;
  // This is nullable and holds at most 1024 characters.
  @Column(name = "tag_value", length = 1024)
  private String value;
  // These are plain columns with no foreign key, so the rows stay after the project is deleted.
  @Column(name = "project_id")
  private Integer projectId;
  @Column(name = "project_name", length = 100)
  private String projectName;

  public TagHistory() {
  }

  public TagHistory(TagHistoryArtifactType artifactType, Integer artifactId, String tagName, String tagKey,
                    TagHistoryEventType eventType, Date at, String eventId, String value, Integer projectId,
                    String projectName) {
    this.artifactType = artifactType;
    this.artifactId = artifactId;
    this.tagName = tagName;
    this.tagKey = tagKey;
    this.eventType = eventType;
    // The instant is stored as a UTC wall-clock time with no zone. A Date at epoch millisecond 0
    // becomes 1970-01-01T00:00. A null time gives a null event_time.
    this.eventTime = at == null ? null : LocalDateTime.ofInstant(at.toInstant(), ZoneOffset.UTC);
    this.eventId = eventId;
    this.value = value;
    this.projectId = projectId;
    this.projectName = projectName;
  }

  public String getTagKey() {
    return tagKey;
  }
}
