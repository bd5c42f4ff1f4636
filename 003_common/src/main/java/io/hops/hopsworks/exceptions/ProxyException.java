/*
 * A REST exception restricted to proxy error codes; the short constructor takes only a user
 * message, while the long one also passes a developer message and a cause.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class ProxyException extends RESTException {

  public ProxyException(RESTCodes.ProxyErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }

  public ProxyException(RESTCodes.ProxyErrorCode errorCode, Level level,
      String usrMsg, String devMsg, Throwable cause) {
    super(errorCode, level, usrMsg, devMsg, cause);
  }
}
