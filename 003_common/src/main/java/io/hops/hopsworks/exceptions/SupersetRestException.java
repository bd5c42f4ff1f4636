/*
 * A REST exception restricted to Superset error codes, with three constructors that take a user
 * message, then a developer message, then a cause. Any part a constructor does not take is passed
 * to the base class as null.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class SupersetRestException extends RESTException {

  public SupersetRestException(RESTCodes.SupersetErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }

  public SupersetRestException(RESTCodes.SupersetErrorCode errorCode, Level level,
      String usrMsg, String devMsg) {
    super(errorCode, level, usrMsg, devMsg, null);
  }

  public SupersetRestException(RESTCodes.SupersetErrorCode errorCode, Level level,
      String usrMsg, String devMsg, Throwable cause) {
    super(errorCode, level, usrMsg, devMsg, cause);
  }
}
