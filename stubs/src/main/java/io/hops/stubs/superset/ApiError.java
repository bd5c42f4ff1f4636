// Stand-in for Apache Superset: the error answers of its REST API.
package io.hops.stubs.superset;

import org.json.JSONArray;
import org.json.JSONObject;

/** An error answer: its status and the {@code message} of its JSON body, a string or an object. */
final class ApiError extends Exception {

  final int status;
  final transient Object message;

  ApiError(int status, Object message) {
    super(String.valueOf(message), null, false, false);
    this.status = status;
    this.message = message;
  }

  static ApiError badRequest(Object message) {
    return new ApiError(400, message);
  }

  /** A 400 naming a missing field, as Superset's schema validation does. */
  static ApiError missingField(String field) {
    return badRequest(new JSONObject().put(field, new JSONArray().put("Missing data for required field.")));
  }

  static ApiError notAuthorized() {
    return new ApiError(401, "Not authorized");
  }

  static ApiError forbidden() {
    return new ApiError(403, "Forbidden");
  }

  static ApiError notFound() {
    return new ApiError(404, "Not found");
  }

  static ApiError notAllowed() {
    return new ApiError(405, "Method Not Allowed");
  }

  static ApiError unprocessable(Object message) {
    return new ApiError(422, message);
  }
}
