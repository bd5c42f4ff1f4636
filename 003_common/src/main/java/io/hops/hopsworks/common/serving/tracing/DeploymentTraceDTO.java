/*
 * Carries one deployment trace as a JAXB-mappable bean: the trace's spans and events, with their
 * attributes, are held in four separate flat lists, plus token and cost totals.
 * DeploymentTracingController.getTrace returns it from the tracing store facade, wrapped in an
 * Optional.
 */
package io.hops.hopsworks.common.serving.tracing;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class DeploymentTraceDTO {
  /**
   * Each list is stored by reference exactly as passed to its setter, and stays null until set.
   */
  private List<OtelSpanDTO> spans;
  private List<OtelSpanAttributeDTO> spanAttributes;
  private List<OtelEventDTO> events;
  private List<OtelEventAttributeDTO> eventAttributes;
  /**
   * Totals use boxed types, so a total that was never set reads as null rather than zero.
   */
  private Long totalInputTokens;
  private Long totalOutputTokens;
  /**
   * Costs are Double while token counts are Long, so costs can carry fractional amounts.
   */
  private Double totalInputCost;
  private Double totalOutputCost;

  public List<OtelSpanDTO> getSpans() { return spans; }
  public void setSpans(List<OtelSpanDTO> spans) { this.spans = spans; }

  public List<OtelSpanAttributeDTO> getSpanAttributes() { return spanAttributes; }
  public void setSpanAttributes(List<OtelSpanAttributeDTO> spanAttributes) { this.spanAttributes = spanAttributes; }

  public List<OtelEventDTO> getEvents() { return events; }
  public void setEvents(List<OtelEventDTO> events) { this.events = events; }

  public List<OtelEventAttributeDTO> getEventAttributes() { return eventAttributes; }
  public void setEventAttributes(List<OtelEventAttributeDTO> eventAttributes) {
    this.eventAttributes = eventAttributes;
  }

  public Long getTotalInputTokens() { return totalInputTokens; }
  public void setTotalInputTokens(Long totalInputTokens) { this.totalInputTokens = totalInputTokens; }

  public Long getTotalOutputTokens() { return totalOutputTokens; }
  public void setTotalOutputTokens(Long totalOutputTokens) { this.totalOutputTokens = totalOutputTokens; }

  public Double getTotalInputCost() { return totalInputCost; }
  public void setTotalInputCost(Double totalInputCost) { this.totalInputCost = totalInputCost; }

  public Double getTotalOutputCost() { return totalOutputCost; }
  public void setTotalOutputCost(Double totalOutputCost) { this.totalOutputCost = totalOutputCost; }
}
