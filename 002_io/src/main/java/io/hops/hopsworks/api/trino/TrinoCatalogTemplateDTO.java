/*
 * Flattens a TrinoCatalogTemplate into a serializable bean through the static factory
 * fromTemplate. Because no constructor is declared, the implicit public no-argument constructor
 * and the setters let a binding framework rebuild an instance from JSON or XML.
 */
package io.hops.hopsworks.api.trino;

import io.hops.hopsworks.common.trino.TrinoCatalogTemplate;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Map;

/**
 * Wire representation of a {@link TrinoCatalogTemplate}.
 */
@XmlRootElement
public class TrinoCatalogTemplateDTO {

  private boolean supported;
  private String reason;
  private String suggestedName;
  private String connectorType;
  private Map<String, String> properties;

  /**
   * Calls each template getter once and stores the result; a null template throws
   * NullPointerException. The properties field holds whatever map getProperties returns, with no
   * copy made here, so changes to that map after this call also show in the DTO.
   */
  public static TrinoCatalogTemplateDTO fromTemplate(TrinoCatalogTemplate template) {
    TrinoCatalogTemplateDTO dto = new TrinoCatalogTemplateDTO();
    dto.supported = template.isSupported();
    dto.reason = template.getReason();
    dto.suggestedName = template.getSuggestedName();
    dto.connectorType = template.getConnectorType();
    dto.properties = template.getProperties();
    return dto;
  }

  public boolean isSupported() {
    return supported;
  }

  public void setSupported(boolean supported) {
    this.supported = supported;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public String getSuggestedName() {
    return suggestedName;
  }

  public void setSuggestedName(String suggestedName) {
    this.suggestedName = suggestedName;
  }

  public String getConnectorType() {
    return connectorType;
  }

  public void setConnectorType(String connectorType) {
    this.connectorType = connectorType;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, String> properties) {
    this.properties = properties;
  }
}
