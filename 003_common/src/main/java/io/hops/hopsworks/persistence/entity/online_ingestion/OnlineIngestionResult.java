/*
 * Maps one reported batch of an online ingestion: its generated id, the ingestion it belongs to
 * and the number of rows in the batch. The named query lists every result of one ingestion in no
 * set order, and summing their rows gives the rows written so far. For an ingestion with results
 * of 500 and 300 rows, that sum is 800.
 */
package io.hops.hopsworks.persistence.entity.online_ingestion;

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
import java.util.Objects;

/**
 * A batch of rows of an online ingestion written to the online feature store.
 */
@Entity
@Table(name = "online_ingestion_result")
@NamedQueries({
  @NamedQuery(name = "OnlineIngestionResult.findByOnlineIngestion",
    query = "SELECT r FROM OnlineIngestionResult r WHERE r.onlineIngestion = :onlineIngestion")})
public class OnlineIngestionResult implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // Required: every result belongs to exactly one ingestion, and an ingestion can have many
  // results.
  @JoinColumn(name = "online_ingestion_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private OnlineIngestion onlineIngestion;
  @Basic(optional = false)
  @Column(name = "num_rows", nullable = false)
  private Long rows;

  public OnlineIngestionResult() {
  }

  public Integer getId() {
    return id;
  }

  public Long getRows() {
    return rows;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OnlineIngestionResult)) {
      return false;
    }
    OnlineIngestionResult other = (OnlineIngestionResult) o;
    // Equality and the hash follow the id, so an unsaved result equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
