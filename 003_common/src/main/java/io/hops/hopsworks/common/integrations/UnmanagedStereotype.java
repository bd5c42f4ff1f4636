package io.hops.hopsworks.common.integrations;

import jakarta.enterprise.inject.Alternative;
import jakarta.enterprise.inject.Stereotype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An alternative stereotype for the implementations used when the platform does not manage the
 * cluster services itself: beans marked with it stay inactive unless the alternative is enabled.
 */
@Alternative
@Stereotype
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UnmanagedStereotype {
}
