/*
 * JAXB root request body carrying the list of resources to fetch.
 */
package io.hops.hopsworks.common.datasource;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@XmlRootElement
public class SchemaFetchRequestDTO {
    @Getter @Setter
    private List<SchemaFetchResourceDTO> resources;
}
