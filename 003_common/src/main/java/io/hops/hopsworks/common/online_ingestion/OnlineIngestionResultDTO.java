package io.hops.hopsworks.common.online_ingestion;

/**
 * A result of an online ingestion: rows written to the online feature store.
 */
public class OnlineIngestionResultDTO {

  /**
   * This is boxed, so a missing count stays null and differs from zero rows.
   */
  private Long rows;

  public OnlineIngestionResultDTO() {
  }

  public OnlineIngestionResultDTO(Long rows) {
    this.rows = rows;
  }

  public Long getRows() {
    return rows;
  }

  public void setRows(Long rows) {
    this.rows = rows;
  }
}
