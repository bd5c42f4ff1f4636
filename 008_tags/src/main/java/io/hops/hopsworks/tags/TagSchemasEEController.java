package io.hops.hopsworks.tags;

import io.hops.hopsworks.common.integrations.EnterpriseStereotype;
import io.hops.hopsworks.common.tags.TagSchemasControllerIface;

import jakarta.ejb.Stateless;

/**
 * The tag schemas controller the job tag controller is injected with; no member of it is called
 * here.
 */
@Stateless
@EnterpriseStereotype
public class TagSchemasEEController implements TagSchemasControllerIface {
}
