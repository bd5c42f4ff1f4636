package io.hops.hopsworks.restutils;

import java.util.logging.Level;

/**
 * Base of the exceptions that answer a REST call with an error code. It carries the code, the level
 * it is logged at, a message for the user and one for the developer (logged, not sent to the client).
 */
public abstract class RESTException extends Exception {

  private final RESTCodes.RESTErrorCode errorCode;
  private final Level level;
  private final String usrMsg;
  private final String devMsg;

  protected RESTException(RESTCodes.RESTErrorCode errorCode, Level level, String usrMsg, String devMsg,
      Throwable cause) {
    // The message is built by a static helper because super must come first, before the fields are
    // set.
    super(describe(errorCode, usrMsg), cause);
    this.errorCode = errorCode;
    this.level = level;
    this.usrMsg = usrMsg;
    this.devMsg = devMsg;
  }

  /**
   * The exception's message is the code's message followed by the user message, if any.
   */
  private static String describe(RESTCodes.RESTErrorCode errorCode, String usrMsg) {
    // A null code yields a null code message, not an exception.
    String codeMsg = errorCode != null ? errorCode.getMessage() : null;
    if (usrMsg == null || usrMsg.isEmpty()) {
      return codeMsg;
    }
    // For example, code message "Not found." and user message "id 5" give "Not found. id 5".
    return codeMsg == null ? usrMsg : codeMsg + " " + usrMsg;
  }

  public RESTCodes.RESTErrorCode getErrorCode() {
    return errorCode;
  }

  public Level getLevel() {
    return level;
  }

  public String getUsrMsg() {
    return usrMsg;
  }

  public String getDevMsg() {
    return devMsg;
  }
}
