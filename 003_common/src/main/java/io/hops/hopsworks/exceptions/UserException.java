/*
 * A REST exception restricted to user error codes, with constructors for the code and level alone,
 * for user and developer messages, or for both messages plus a cause; missing parts go to the base
 * class as null.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class UserException extends RESTException {

  public UserException(RESTCodes.UserErrorCode errorCode, Level level) {
    super(errorCode, level, null, null, null);
  }

  public UserException(RESTCodes.UserErrorCode errorCode, Level level, String usrMsg, String devMsg) {
    super(errorCode, level, usrMsg, devMsg, null);
  }

  public UserException(RESTCodes.UserErrorCode errorCode, Level level,
      String usrMsg, String devMsg, Throwable cause) {
    super(errorCode, level, usrMsg, devMsg, cause);
  }
}
