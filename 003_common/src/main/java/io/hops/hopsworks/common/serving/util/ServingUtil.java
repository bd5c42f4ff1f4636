package io.hops.hopsworks.common.serving.util;

import jakarta.ejb.Stateless;

/**
 * Helpers of the model servings. The brewer chats hold it without calling it yet.
 */
@Stateless
public class ServingUtil {
}
