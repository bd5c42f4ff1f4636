package io.hops.hopsworks.common.remote;

/**
 * The account details a remote identity provider returns for a user.
 */
public class RemoteUserDTO {
}
