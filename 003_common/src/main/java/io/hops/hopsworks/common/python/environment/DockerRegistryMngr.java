package io.hops.hopsworks.common.python.environment;

/**
 * Management of the Docker registry that holds the environments' images.
 */
public interface DockerRegistryMngr {
}
