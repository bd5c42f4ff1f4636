/*
 * A REST exception restricted to git operation error codes and a user message; the developer
 * message and cause are always null.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class GitOpException extends RESTException {

  public GitOpException(RESTCodes.GitOpErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }
}
