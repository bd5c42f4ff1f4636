/*
 * Builds the absolute URI of a tag schema from the request's base URI. For example, a base of
 * .../api/ and a schema pii give .../api/tags/pii.
 */
package io.hops.hopsworks.api.tags;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;

/**
 * URIs of tag schemas: {@code /tags/{name}}.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TagSchemasBuilder {

  /**
   * The schema name becomes one path segment through UriBuilder.path. A name containing a slash
   * would add further segments.
   */
  public URI uriTagSchema(UriInfo uriInfo, TagSchemas tagSchema) {
    return uriInfo.getBaseUriBuilder()
      .path("tags")
      .path(tagSchema.getName())
      .build();
  }
}
