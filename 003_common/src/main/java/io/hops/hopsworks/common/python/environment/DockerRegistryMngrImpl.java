package io.hops.hopsworks.common.python.environment;

/**
 * Base of the Docker registry managers.
 */
public abstract class DockerRegistryMngrImpl implements DockerRegistryMngr {
}
