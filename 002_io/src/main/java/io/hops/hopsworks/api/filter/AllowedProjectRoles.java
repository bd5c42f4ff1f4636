package io.hops.hopsworks.api.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only members of the project in the path, with one of these roles, may call the resource.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AllowedProjectRoles {

  // Compared with the caller's project role by exact, case-sensitive string equality.
  String DATA_OWNER = "Data owner";
  String DATA_SCIENTIST = "Data scientist";

  String[] value();
}
