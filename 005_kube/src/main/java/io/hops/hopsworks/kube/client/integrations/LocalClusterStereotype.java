/*
 * Marks a bean class as a runtime-retained CDI alternative stereotype, so classes carrying it stay
 * inactive unless the stereotype is enabled for the deployment.
 */
package io.hops.hopsworks.kube.client.integrations;

import jakarta.enterprise.inject.Alternative;
import jakarta.enterprise.inject.Stereotype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Alternative
@Stereotype
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LocalClusterStereotype { }
