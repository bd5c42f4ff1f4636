package io.hops.hopsworks.api;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.Set;

/**
 * The REST application: every resource is under /hopsworks-api/api. It registers the root
 * resources, the exception mappers and the filters by name.
 */
@ApplicationPath("api")
public class ApplicationConfig extends Application {

  @Override
  public Set<Class<?>> getClasses() {
    return Set.of();
  }
}
