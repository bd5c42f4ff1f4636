/*
 * A REST exception restricted to feature store error codes, with four constructors that add, in
 * this order, a user message, a developer message and a cause. Each part a constructor does not
 * take is passed to the base class as null, so the two-argument form carries only the code and the
 * level.
 */
package io.hops.hopsworks.exceptions;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class FeaturestoreException extends RESTException {

  public FeaturestoreException(RESTCodes.FeaturestoreErrorCode errorCode, Level level) {
    super(errorCode, level, null, null, null);
  }

  public FeaturestoreException(RESTCodes.FeaturestoreErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }

  public FeaturestoreException(RESTCodes.FeaturestoreErrorCode errorCode, Level level,
      String usrMsg, String devMsg) {
    super(errorCode, level, usrMsg, devMsg, null);
  }

  public FeaturestoreException(RESTCodes.FeaturestoreErrorCode errorCode, Level level,
      String usrMsg, String devMsg, Throwable cause) {
    super(errorCode, level, usrMsg, devMsg, cause);
  }
}
