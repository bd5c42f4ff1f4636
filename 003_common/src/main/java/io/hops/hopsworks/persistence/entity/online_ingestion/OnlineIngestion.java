package io.hops.hopsworks.persistence.entity.online_ingestion;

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
 * One ingestion of rows into the online feature store, with the number of rows it brings. The
 * online ingestion service reports the rows written so far as results of the ingestion.
 */
@Entity
@Table(name = "online_ingestion")
public class OnlineIngestion implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * The total rows the ingestion brings. The rows written so far are the sum of its results' rows:
   * results of 400 and 350 against 1000 entries leave 250 to go.
   */
  @Basic(optional = false)
  @Column(name = "num_entries", nullable = false)
  private Long numOfEntries;

  public OnlineIngestion() {
  }

  public Integer getId() {
    return id;
  }

  public Long getNumOfEntries() {
    return numOfEntries;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OnlineIngestion)) {
      return false;
    }
    OnlineIngestion other = (OnlineIngestion) o;
    // Equality is by database id only. An unsaved ingestion equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
