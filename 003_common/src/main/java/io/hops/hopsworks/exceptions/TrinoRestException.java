/*
 * A REST exception restricted to Trino error codes, with three constructors that add a user
 * message, then a developer message, then a cause. Parts a constructor does not take reach the
 * base class as null.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class TrinoRestException extends RESTException {

  public TrinoRestException(RESTCodes.TrinoErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }

  public TrinoRestException(RESTCodes.TrinoErrorCode errorCode, Level level, String usrMsg, String devMsg) {
    super(errorCode, level, usrMsg, devMsg, null);
  }

  public TrinoRestException(RESTCodes.TrinoErrorCode errorCode, Level level,
      String usrMsg, String devMsg, Throwable cause) {
    super(errorCode, level, usrMsg, devMsg, cause);
  }
}
