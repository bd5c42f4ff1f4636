/*
 * Reports a command failure as a REST error from its code, log level and user message, leaving
 * RESTException's last two arguments null.
 */
package io.hops.hopsworks.common.commands;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;

import java.util.logging.Level;

public class CommandException extends RESTException {

  public CommandException(RESTCodes.CommandErrorCode errorCode, Level level, String usrMsg) {
    super(errorCode, level, usrMsg, null, null);
  }
}
