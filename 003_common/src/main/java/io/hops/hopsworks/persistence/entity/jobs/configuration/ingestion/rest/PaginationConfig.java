package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The paging of a REST endpoint. The fields are the paginator's settings, named like the engine's
 * settings in camel case; only those of the chosen type are set. JSON paths point into the
 * response body, for example "meta.total".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaginationConfig {

  private PaginationType type;
  /** JSON_LINK: where the next page's URL is. */
  private String nextUrlPath;
  /** HEADER_LINK: the relation of the next page's link, such as "next". */
  private String linksNextKey;
  /** OFFSET: the page size and the first offset. */
  private Integer limit;
  /**
   * OFFSET: the first offset, the parameters the limit and the offset are sent in, and the maximum
   * offset.
   */
  private Integer offset;
  private String limitParam;
  private String offsetParam;
  private Integer maximumOffset;
  /** PAGE_NUMBER: the first page number. */
  private Integer basePage;
  /**
   * PAGE_NUMBER: the parameter the page number is sent in, and the maximum page.
   */
  private String pageParam;
  private Integer maximumPage;
  /** OFFSET and PAGE_NUMBER: where the total count of items or pages is. */
  private String totalPath;
  /** CURSOR: where the cursor is, and the parameter it is sent in. */
  private String cursorPath;
  private String cursorParam;

  public PaginationConfig() {
  }

  /**
   * Jackson does not use this getter, since getters are hidden by the annotation on the class; the
   * fields are read and written directly.
   */
  public PaginationType getType() {
    return type;
  }
}
