package io.hops.hopsworks.api;

import io.hops.hopsworks.api.admin.trino.TrinoAdminResource;
import io.hops.hopsworks.api.admin.ttl.TtlPurgeAdminResource;
import io.hops.hopsworks.api.admin.websocket.WebSocketPoolResource;
import io.hops.hopsworks.api.airflow.AirflowTaskExchangeResource;
import io.hops.hopsworks.api.exception.RESTExceptionMapper;
import io.hops.hopsworks.api.filter.AuthFilter;
import io.hops.hopsworks.api.filter.ProjectAuthFilter;
import io.hops.hopsworks.api.filter.featureFlags.FeatureFlagFilter;
import io.hops.hopsworks.api.project.ProjectService;
import io.hops.hopsworks.api.tags.MandatoryTagsService;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.Set;

/**
 * The REST application: every resource is under /hopsworks-api/api. It registers the root
 * resources, the exception mappers and the filters by name.
 */
@ApplicationPath("api")
public class ApplicationConfig extends Application {

  /**
   * Only the classes listed here are registered, so a new resource, mapper or filter must be added
   * to this set. Set.of throws on a duplicate entry.
   */
  @Override
  public Set<Class<?>> getClasses() {
    return Set.of(
      // root resources
      AirflowTaskExchangeResource.class,
      MandatoryTagsService.class,
      ProjectService.class,
      TrinoAdminResource.class,
      TtlPurgeAdminResource.class,
      WebSocketPoolResource.class,
      // exception mappers
      RESTExceptionMapper.class,
      // filters
      AuthFilter.class,
      ProjectAuthFilter.class,
      FeatureFlagFilter.class);
  }
}
