// Replacement of com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException of the
// outside service discovery client library, which no registry serves.
package com.logicalclocks.servicediscoverclient.exceptions;

/**
 * A service could not be found, or its address could not be resolved.
 */
public class ServiceDiscoveryException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServiceDiscoveryException(String message) {
    super(message);
  }

  public ServiceDiscoveryException(String message, Throwable cause) {
    super(message, cause);
  }
}
