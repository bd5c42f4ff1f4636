package io.hops.hopsworks.common.models.version;

import jakarta.ejb.Stateless;

/**
 * The facade of the model registry's model versions. The brewer chats hold it without calling it
 * yet.
 */
@Stateless
public class ModelVersionFacade {
}
