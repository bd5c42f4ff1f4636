/*
 * JAXB element for one resource to fetch: its name, endpoint configuration, and the metric and
 * dimension names requested from it.
 */
package io.hops.hopsworks.common.datasource;

import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest.EndpointConfig;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@XmlRootElement
public class SchemaFetchResourceDTO {
    @Getter @Setter
    private String name;
    @Getter @Setter
    private EndpointConfig endpointConfig;
    @Getter @Setter
    private List<String> metrics;
    @Getter @Setter
    private List<String> dimensions;
}
