/*
 * A REST exception restricted to platform intelligence error codes, taking a user message and
 * optionally a developer message; no constructor records a cause, so the base class always
 * receives null for it.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class PlatformIntelligenceException extends RESTException {

  public PlatformIntelligenceException(RESTCodes.PlatformIntelligenceErrorCode errorCode, Level level,
      String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }

  public PlatformIntelligenceException(RESTCodes.PlatformIntelligenceErrorCode errorCode, Level level,
      String usrMsg, String devMsg) {
    super(errorCode, level, usrMsg, devMsg, null);
  }
}
