package io.hops.hopsworks.common.models;

import jakarta.ejb.Stateless;

/**
 * The facade of the model registry's models. The brewer chats hold it without calling it yet.
 */
@Stateless
public class ModelFacade {
}
