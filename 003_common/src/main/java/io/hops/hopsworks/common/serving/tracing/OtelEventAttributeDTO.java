/*
 * One attribute of a span event, tied to deployment, trace, span and event ids, with its text key
 * and value.
 */
package io.hops.hopsworks.common.serving.tracing;

import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * One key-value attribute of a span event.
 */
@XmlRootElement
@Getter
@Setter
public class OtelEventAttributeDTO {
  private Long deploymentId;
  private String traceId;
  private String spanId;
  private Long eventId;
  private String attrKey;
  private String attrValue;
}
