package io.hops.hopsworks.api.util;

import jakarta.ws.rs.QueryParam;

/**
 * The offset and limit query parameters of a collection call; absent values stay null.
 */
public class Pagination {

  /**
   * Any integer is accepted here, negatives included. A value that is not an integer fails
   * conversion of the parameter.
   */
  @QueryParam("offset")
  private Integer offset;
  @QueryParam("limit")
  private Integer limit;

  public Integer getOffset() {
    return offset;
  }

  public void setOffset(Integer offset) {
    this.offset = offset;
  }

  public Integer getLimit() {
    return limit;
  }

  public void setLimit(Integer limit) {
    this.limit = limit;
  }
}
