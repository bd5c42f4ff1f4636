/*
 * Builds a per-connector property reference from a TrinoConnectorProperties table for a
 * caller-chosen set of connector names. The static factory from looks up each name in the table
 * and maps every entry to a nested PropertyDTO carrying name, description and secret flag, then
 * records the table's generatedFrom value. PropertyDTO has a public no-argument constructor and
 * setters for deserialization, plus a package-private constructor that from uses.
 */
package io.hops.hopsworks.api.trino;

import io.hops.hopsworks.common.trino.TrinoConnectorProperties;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wire representation of the per-connector property reference, grouped by connector and sorted by connector name.
 */
@XmlRootElement
public class TrinoConnectorPropertiesDTO {

  private Map<String, List<PropertyDTO>> connectors;
  private String generatedFrom;

  public static TrinoConnectorPropertiesDTO from(Collection<String> availableConnectors,
      TrinoConnectorProperties table) {
    TrinoConnectorPropertiesDTO dto = new TrinoConnectorPropertiesDTO();
    dto.generatedFrom = table.getGeneratedFrom();
    // A TreeMap orders keys by natural String order whatever the order of availableConnectors; for
    // example, input [hive, bigquery] comes out as bigquery then hive. If a name is given twice,
    // the later put replaces the earlier list.
    dto.connectors = new TreeMap<>();
    // Only names passed in become keys, and each name gets a key even when forConnector yields no
    // entries, in which case its list is empty.
    for (String connector : availableConnectors) {
      List<PropertyDTO> properties = new ArrayList<>();
      for (TrinoConnectorProperties.Property property : table.forConnector(connector)) {
        properties.add(new PropertyDTO(property.getName(), property.getDescription(), property.isSecret()));
      }
      dto.connectors.put(connector, properties);
    }
    return dto;
  }

  public Map<String, List<PropertyDTO>> getConnectors() {
    return connectors;
  }

  public void setConnectors(Map<String, List<PropertyDTO>> connectors) {
    this.connectors = connectors;
  }

  public String getGeneratedFrom() {
    return generatedFrom;
  }

  public void setGeneratedFrom(String generatedFrom) {
    this.generatedFrom = generatedFrom;
  }

  @XmlRootElement
  public static class PropertyDTO {

    private String name;
    private String description;
    private boolean secret;

    public PropertyDTO() {
    }

    PropertyDTO(String name, String description, boolean secret) {
      this.name = name;
      this.description = description;
      this.secret = secret;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public boolean isSecret() {
      return secret;
    }

    public void setSecret(boolean secret) {
      this.secret = secret;
    }
  }
}
