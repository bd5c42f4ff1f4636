/*
 * Gives administrators a list and a count of search commands that have been attempted, and a way
 * to cancel one. All storage work is delegated to SearchFSCommandFacade, and the controller turns
 * the facade's cancel outcome into an error or a log entry. Because of the NOT_SUPPORTED
 * attribute, its methods run outside any container transaction the caller may hold.
 */
package io.hops.hopsworks.common.commands.featurestore.search;

import io.hops.hopsworks.common.commands.CommandException;
import io.hops.hopsworks.common.dao.commands.search.SearchFSCommandFacade;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommand;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class SearchFSCommandAdminController {

  private static final Logger LOGGER = Logger.getLogger(SearchFSCommandAdminController.class.getName());

  // Upper bound on how many rows a single admin query may return.
  private static final int MAX_LISTED = 1000;

  @EJB
  private SearchFSCommandFacade commandFacade;

  // Commands that have been attempted, capped at MAX_LISTED.
  public List<SearchFSCommand> attempted() {
    return commandFacade.findAttempted(MAX_LISTED);
  }

  public long countAttempted() {
    return commandFacade.countAttempted();
  }

  /**
   * The facade decides whether the command can be cancelled and reports why. This method only maps
   * that result: a missing id or a non-FAILED command becomes an ILLEGAL_ARGUMENT CommandException
   * logged at FINE, and any other result is logged as a warning.
   */
  public void cancel(Long commandId, String cancelledBy) throws CommandException {
    SearchFSCommandFacade.CancelOutcome outcome = commandFacade.cancelIfFailed(commandId);
    switch (outcome.getResult()) {
      case NOT_FOUND:
        throw new CommandException(RESTCodes.CommandErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
            "no search command with id " + commandId);
      case NOT_FAILED:
        throw new CommandException(RESTCodes.CommandErrorCode.ILLEGAL_ARGUMENT, Level.FINE, "search command " +
            commandId + " is " + outcome.getStatus() + ", not FAILED. A command that is being attempted right now " +
            "cannot be cancelled: wait for the attempt to finish and retry.");
      default:
        // The numbers go through String.valueOf because the logger's MessageFormat would otherwise
        // group digits, so id 12345 would print as 12,345. A null commandId prints as null.
        LOGGER.log(Level.WARNING, "cancelling search command {0} on document {1} after {2} attempts, requested by " +
            "{3}; last error was: {4}", new Object[] { String.valueOf(commandId), outcome.getHopsworksId(),
            String.valueOf(outcome.getAttempts()), cancelledBy, outcome.getErrorMsg() });
    }
  }
}
