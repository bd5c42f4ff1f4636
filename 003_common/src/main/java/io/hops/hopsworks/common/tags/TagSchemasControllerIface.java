package io.hops.hopsworks.common.tags;

/**
 * The controller of the tag schemas. The job tag controller injects it; nothing here calls a
 * member of it.
 */
public interface TagSchemasControllerIface {
}
