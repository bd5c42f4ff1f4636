package io.hops.hopsworks.common.serving.tracing;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A page of trace summaries (root spans): the total count, the items and, for session traces, the
 * offset of the next page.
 */
@XmlRootElement
@Getter
@Setter
public class DeploymentTracesDTO {
  /**
   * The total over all pages, not the size of items.
   */
  private Long count;
  private List<OtelSpanDTO> items;
  /**
   * Only session traces page by it.
   */
  private String nextPage;
}
