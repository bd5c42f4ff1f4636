/*
 * A REST exception restricted to service error codes, with four constructors that add, in order, a
 * user message, a developer message and a cause. Every part a constructor does not take is passed
 * to the base class as null.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class ServiceException extends RESTException {

  public ServiceException(RESTCodes.ServiceErrorCode errorCode, Level level) {
    super(errorCode, level, null, null, null);
  }

  public ServiceException(RESTCodes.ServiceErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }

  public ServiceException(RESTCodes.ServiceErrorCode errorCode, Level level, String usrMsg, String devMsg) {
    super(errorCode, level, usrMsg, devMsg, null);
  }

  public ServiceException(RESTCodes.ServiceErrorCode errorCode, Level level,
      String usrMsg, String devMsg, Throwable cause) {
    super(errorCode, level, usrMsg, devMsg, cause);
  }
}
