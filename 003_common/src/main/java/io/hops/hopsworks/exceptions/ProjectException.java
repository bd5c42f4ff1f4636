/*
 * A REST exception restricted to project error codes, with constructors for no message, a user
 * message, or user and developer messages; none of them records a cause.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class ProjectException extends RESTException {

  public ProjectException(RESTCodes.ProjectErrorCode errorCode, Level level) {
    super(errorCode, level, null, null, null);
  }

  public ProjectException(RESTCodes.ProjectErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }

  public ProjectException(RESTCodes.ProjectErrorCode errorCode, Level level, String usrMsg, String devMsg) {
    super(errorCode, level, usrMsg, devMsg, null);
  }
}
