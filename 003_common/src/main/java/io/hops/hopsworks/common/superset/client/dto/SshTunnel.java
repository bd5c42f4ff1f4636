package io.hops.hopsworks.common.superset.client.dto;

/**
 * The SSH tunnel a Superset database connection may go through. The platform's connections reach
 * their databases directly, so none is ever set and the field is left out of the JSON.
 */
public class SshTunnel {
}
