/*
 * A REST exception that accepts any REST error code, both messages and a cause, passing them to
 * the base class unchanged.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class HopsSecurityException extends RESTException {

  public HopsSecurityException(RESTCodes.RESTErrorCode errorCode, Level level,
      String usrMsg, String devMsg, Throwable cause) {
    super(errorCode, level, usrMsg, devMsg, cause);
  }
}
