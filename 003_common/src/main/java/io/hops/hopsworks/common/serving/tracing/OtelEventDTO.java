/*
 * One event of a span, tied to deployment, trace, span and event ids, with its time and name.
 */
package io.hops.hopsworks.common.serving.tracing;

import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * One timestamped event of a span.
 */
@XmlRootElement
@Getter
@Setter
public class OtelEventDTO {
  private Long deploymentId;
  private String traceId;
  private String spanId;
  private Long eventId;
  private Long timeNs;
  private String name;
}
