/*
 * A REST exception restricted to Kubernetes error codes, with three constructors that take a user
 * message, then a developer message, then a cause; each missing part goes to the base class as
 * null.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class KubeException extends RESTException {

  public KubeException(RESTCodes.KubeErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }

  public KubeException(RESTCodes.KubeErrorCode errorCode, Level level, String usrMsg, String devMsg) {
    super(errorCode, level, usrMsg, devMsg, null);
  }

  public KubeException(RESTCodes.KubeErrorCode errorCode, Level level,
      String usrMsg, String devMsg, Throwable cause) {
    super(errorCode, level, usrMsg, devMsg, cause);
  }
}
