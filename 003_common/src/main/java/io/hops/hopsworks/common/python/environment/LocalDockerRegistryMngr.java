/*
 * Exposes the inherited registry manager as a stateless DockerRegistryMngr bean, adding no
 * behavior of its own.
 */
package io.hops.hopsworks.common.python.environment;

import io.hops.hopsworks.common.integrations.UnmanagedStereotype;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

/**
 * Any caller's transaction is suspended while the inherited methods run.
 */
@Stateless
@UnmanagedStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class LocalDockerRegistryMngr extends DockerRegistryMngrImpl
    implements DockerRegistryMngr {
}
