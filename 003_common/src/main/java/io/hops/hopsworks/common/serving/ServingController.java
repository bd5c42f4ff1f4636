package io.hops.hopsworks.common.serving;

import jakarta.ejb.Stateless;

/**
 * The model servings of projects. The brewer chats hold it without calling it yet.
 */
@Stateless
public class ServingController {
}
