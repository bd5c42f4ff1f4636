package io.hops.hopsworks.common.superset.exception;

/**
 * Superset answered a request with an error status; the status and the error body it sent.
 */
public class SupersetClientException extends SupersetException {

  private final int code;
  private final String errors;

  public SupersetClientException(String message, int code, String errors) {
    // The message carries both parts, such as "create failed (HTTP 422): {...}"; the getters still
    // return them separately.
    super(message + " (HTTP " + code + "): " + errors);
    this.code = code;
    this.errors = errors;
  }

  public int getCode() {
    return code;
  }

  public String getErrors() {
    return errors;
  }
}
