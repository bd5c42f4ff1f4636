/*
 * Queues a project's metric-changing events as rows with a type, a time, a status and optional
 * JSON args. The named queries read them back by status, or by project, type and status, and purge
 * them by status. A new instance starts QUEUED with no args. After construction only the status,
 * args and error message can change, through their setters. Args pass through ArgsConverter, which
 * turns the args object into a JSON text column and back.
 */
package io.hops.hopsworks.persistence.entity.featurestore.metrics;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Converter;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * Something that happened in a project and changes its feature store metrics, queued until the
 * metrics events monitor processes it. A new event is QUEUED.
 */
@Entity
@Table(name = "feature_store_metrics_event")
@NamedQueries({
  // findByStatus orders by id ascending, so events of one status come back in id order.
  // deleteByStatus is a bulk JPQL delete, which bypasses entity callbacks and does not update
  // instances already loaded in the persistence context.
  @NamedQuery(name = "FeatureStoreMetricsEvent.findByStatus",
    query = "SELECT e FROM FeatureStoreMetricsEvent e WHERE e.status = :status ORDER BY e.id ASC"),
  @NamedQuery(name = "FeatureStoreMetricsEvent.findByProjectAndId",
    query = "SELECT e FROM FeatureStoreMetricsEvent e WHERE e.project = :project AND e.id = :id"),
  @NamedQuery(name = "FeatureStoreMetricsEvent.findByTypeAndStatus",
    query = "SELECT e FROM FeatureStoreMetricsEvent e WHERE e.project = :project AND e.status = :status "
      + "AND e.eventType = :eventType"),
  @NamedQuery(name = "FeatureStoreMetricsEvent.deleteByStatus",
    query = "DELETE FROM FeatureStoreMetricsEvent e WHERE e.status = :status")})
public class FeatureStoreMetricsEvent implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "event_type", nullable = false, length = 64)
  private FeatureStoreMetricEventType eventType;
  /** When it happened, in milliseconds since the epoch. */
  @Basic(optional = false)
  @Column(name = "timestamp", nullable = false)
  private Long timestamp;
  // The QUEUED default applies to both constructors; when a row is loaded, the provider overwrites
  // it with the stored status.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false, length = 16)
  private FeatureStoreMetricEventStatus status = FeatureStoreMetricEventStatus.QUEUED;
  // Converted by ArgsConverter: a null args object gives a NULL column, and a NULL or blank column
  // gives null args.
  @Convert(converter = ArgsConverter.class)
  @Column(name = "args", columnDefinition = "TEXT")
  private FeatureStoreMetricsEventArgs args;
  @Column(name = "error_msg", length = 2000)
  private String errorMsg;

  public FeatureStoreMetricsEvent() {
  }

  // Leaves the id null until persisted, the args and error message null, and the status QUEUED.
  public FeatureStoreMetricsEvent(Project project, FeatureStoreMetricEventType eventType, Long timestamp) {
    this.project = project;
    this.eventType = eventType;
    this.timestamp = timestamp;
  }

  public Integer getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public FeatureStoreMetricEventType getEventType() {
    return eventType;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public FeatureStoreMetricEventStatus getStatus() {
    return status;
  }

  public void setStatus(FeatureStoreMetricEventStatus status) {
    this.status = status;
  }

  public FeatureStoreMetricsEventArgs getArgs() {
    return args;
  }

  public void setArgs(FeatureStoreMetricsEventArgs args) {
    this.args = args;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureStoreMetricsEvent)) {
      return false;
    }
    FeatureStoreMetricsEvent other = (FeatureStoreMetricsEvent) o;
    // Unsaved events have a null id and equal only themselves.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "FeatureStoreMetricsEvent[id=" + id + ", eventType=" + eventType + ", status=" + status + "]";
  }

  /**
   * Stores the event's args as the JSON text of one column; null fields are left out.
   */
  @Converter
  public static class ArgsConverter implements AttributeConverter<FeatureStoreMetricsEventArgs, String> {

    /**
     * One mapper is shared by all converter instances. Unset args fields are not written, so args
     * holding only featureGroupId 5 are stored as {"featureGroupId":5}. Unknown JSON fields are
     * ignored when read rather than failing the load.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
      .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public String convertToDatabaseColumn(FeatureStoreMetricsEventArgs args) {
      if (args == null) {
        return null;
      }
      try {
        return MAPPER.writeValueAsString(args);
      } catch (JsonProcessingException e) {
        // AttributeConverter methods cannot throw checked exceptions, so JSON errors are rethrown
        // unchecked with the cause kept.
        throw new IllegalArgumentException("Could not write the event args as JSON", e);
      }
    }

    @Override
    public FeatureStoreMetricsEventArgs convertToEntityAttribute(String json) {
      // Blank text, such as a column holding only spaces, is read as no args instead of causing a
      // parse error.
      if (json == null || json.isBlank()) {
        return null;
      }
      try {
        return MAPPER.readValue(json, FeatureStoreMetricsEventArgs.class);
      } catch (JsonProcessingException e) {
        throw new IllegalArgumentException("Could not read the event args JSON", e);
      }
    }
  }
}
