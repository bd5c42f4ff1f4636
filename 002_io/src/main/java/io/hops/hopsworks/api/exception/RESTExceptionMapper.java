package io.hops.hopsworks.api.exception;

import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.restutils.RESTException;
import jakarta.ejb.EJBException;
import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns every exception that leaves a resource into a response. A RESTException answers with its
 * code's HTTP status and a JSON body {"errorCode", "errorMsg", "usrMsg"}; its developer message is
 * only logged. A WebApplicationException keeps its own response, an EJBException is judged by its
 * cause, and anything else is an internal server error.
 */
@Provider
public class RESTExceptionMapper implements ExceptionMapper<Throwable> {

  private static final Logger LOGGER = Logger.getLogger(RESTExceptionMapper.class.getName());
  private static final String GENERIC_ERROR_MSG = "An internal server error occurred.";

  @Override
  public Response toResponse(Throwable exception) {
    // Unwrapping comes first, so a RESTException thrown inside a bean keeps its own status instead
    // of becoming a 500.
    Throwable ex = unwrap(exception);
    if (ex instanceof RESTException restException) {
      return toResponse(restException);
    }
    if (ex instanceof WebApplicationException webAppException) {
      // Its response is returned unchanged and is not logged.
      return webAppException.getResponse();
    }
    LOGGER.log(Level.SEVERE, "Unhandled exception in a REST call", ex);
    return internalServerError();
  }

  /**
   * EJBExceptions wrap what a bean threw, possibly more than once.
   */
  private Throwable unwrap(Throwable exception) {
    Throwable ex = exception;
    while (ex instanceof EJBException ejbException) {
      // getCause is tried before getCausedByException. With neither, the EJBException itself is
      // mapped and ends as a 500.
      Throwable cause = ejbException.getCause() != null ? ejbException.getCause()
          : ejbException.getCausedByException();
      if (cause == null) {
        break;
      }
      ex = cause;
    }
    return ex;
  }

  private Response toResponse(RESTException ex) {
    RESTCodes.RESTErrorCode errorCode = ex.getErrorCode();
    // A missing level logs as SEVERE.
    Level level = ex.getLevel() != null ? ex.getLevel() : Level.SEVERE;
    LOGGER.log(level, ex.getClass().getSimpleName() + " " + (errorCode != null ? errorCode.getCode() : null)
        + ": " + ex.getMessage() + (ex.getDevMsg() != null ? " - " + ex.getDevMsg() : ""), ex);
    // Without an error code there is no status to use, so the answer is a 500 with the generic
    // message. The exception is still logged first.
    if (errorCode == null) {
      return internalServerError();
    }
    JsonObjectBuilder body = Json.createObjectBuilder()
        .add("errorCode", errorCode.getCode())
        .add("errorMsg", errorCode.getMessage());
    // usrMsg is left out when null or empty, so the body may hold only errorCode and errorMsg.
    if (ex.getUsrMsg() != null && !ex.getUsrMsg().isEmpty()) {
      body.add("usrMsg", ex.getUsrMsg());
    }
    return Response.status(errorCode.getRespStatus())
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(body.build().toString())
        .build();
  }

  private Response internalServerError() {
    // Here errorCode is the numeric HTTP status 500, not an application code.
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(Json.createObjectBuilder()
            .add("errorCode", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())
            .add("errorMsg", GENERIC_ERROR_MSG)
            .build()
            .toString())
        .build();
  }
}
