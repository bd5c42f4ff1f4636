package io.hops.hopsworks.common.serving.tracing;

import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * One span of a deployment's trace, as stored in the span table; root spans stand for their trace.
 */
@XmlRootElement
@Getter
@Setter
public class OtelSpanDTO {
  private Long deploymentId;
  private String traceId;
  private String spanId;
  /**
   * A root span has no parent span, and such spans stand for their trace in trace lists.
   */
  private String parentSpanId;
  private String serviceName;
  private String scopeName;
  private String name;
  private String kind;
  /**
   * Nanoseconds. End minus start is the duration, e.g. 1,500,000 ns is 1.5 ms.
   */
  private Long startTimeNs;
  private Long endTimeNs;
  private String statusCode;
  private String statusMessage;
  private String sessionId;
  private String userId;
  private String messages;
  private String metadata;
  private String tags;
  private String promptTemplate;
  private String promptTemplateVersion;
  private String promptTemplateVariables;
}
