package io.hops.hopsworks.persistence.entity.remote.user;

/**
 * The remote account of a local user; nothing here stores one.
 */
public class RemoteUser {
}
