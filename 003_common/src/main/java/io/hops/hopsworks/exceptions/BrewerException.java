/*
 * A REST exception restricted to brewer error codes; the shorter constructor leaves the developer
 * message null, and neither constructor records a cause.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class BrewerException extends RESTException {

  public BrewerException(RESTCodes.BrewerErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }

  public BrewerException(RESTCodes.BrewerErrorCode errorCode, Level level, String usrMsg, String devMsg) {
    super(errorCode, level, usrMsg, devMsg, null);
  }
}
