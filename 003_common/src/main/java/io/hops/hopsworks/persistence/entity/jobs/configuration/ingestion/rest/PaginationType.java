package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest;

/**
 * How a REST endpoint pages its results, by the ingestion engine's paginator type names.
 */
public enum PaginationType {
  /** The next page's URL is in the response body. */
  JSON_LINK("json_link"),
  /** The next page's URL is in the Link header. */
  HEADER_LINK("header_link"),
  OFFSET("offset"),
  PAGE_NUMBER("page_number"),
  /** A cursor from the response body is sent as a parameter of the next request. */
  CURSOR("cursor"),
  SINGLE_PAGE("single_page"),
  /** The engine detects the paging from the first response. */
  AUTO("auto");

  /**
   * The engine's spelling of the type, which differs from the constant's name in case; pass this
   * on, not name().
   */
  private final String type;

  PaginationType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
