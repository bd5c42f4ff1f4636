// Stand-in for Apache Superset: a REST API call as its handlers see it.
package io.hops.stubs.superset;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A call of {@code /api/v1/...}: the method, the path segments after {@code /api/v1/}, the decoded
 * {@code q} parameter (or null), the JSON body (empty for a GET or DELETE) and the authenticated user.
 */
record Call(String method, List<String> path, String q, JSONObject body, SupersetState.User user) {

  /** The path segment at the index, or "" past the end. */
  String at(int index) {
    return index < path.size() ? path.get(index) : "";
  }

  /** The id in the path segment at the index; anything else is an unknown object (404). */
  int id(int index) throws ApiError {
    try {
      return Integer.parseInt(at(index));
    } catch (NumberFormatException e) {
      throw ApiError.notFound();
    }
  }

  ListQuery query() throws ApiError {
    return ListQuery.parse(q);
  }

  /** The ids of the body's array field, or null when the body has no such array. */
  Set<Integer> ids(String field) throws ApiError {
    if (!body.has(field)) {
      return null;
    }
    JSONArray array = body.optJSONArray(field);
    if (array == null) {
      throw ApiError.badRequest(new JSONObject().put(field, new JSONArray().put("Not a valid list.")));
    }
    Set<Integer> ids = new LinkedHashSet<>();
    for (int i = 0; i < array.length(); i++) {
      Object id = array.get(i);
      if (!(id instanceof Number number)) {
        throw ApiError.badRequest(new JSONObject().put(field, new JSONArray().put("Not a valid integer.")));
      }
      ids.add(number.intValue());
    }
    return ids;
  }

  /** The body's string field; null when absent, a 400 when it is not a string. */
  String string(String field) throws ApiError {
    if (!body.has(field) || body.isNull(field)) {
      return null;
    }
    Object value = body.get(field);
    if (!(value instanceof String string)) {
      throw ApiError.badRequest(new JSONObject().put(field, new JSONArray().put("Not a valid string.")));
    }
    return string;
  }

  /** The body's boolean field, or the fallback when absent. */
  boolean flag(String field, boolean fallback) throws ApiError {
    if (!body.has(field) || body.isNull(field)) {
      return fallback;
    }
    Object value = body.get(field);
    if (!(value instanceof Boolean flag)) {
      throw ApiError.badRequest(new JSONObject().put(field, new JSONArray().put("Not a valid boolean.")));
    }
    return flag;
  }
}
