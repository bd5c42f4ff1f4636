// Stand-in for Apache Superset: an answer of the stand-in before it is sent.
package io.hops.stubs.superset;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

record Reply(int status, String contentType, String body, Map<String, String> headers) {

  static Reply json(int status, JSONObject body) {
    return new Reply(status, "application/json", body.toString(), Map.of());
  }

  static Reply ok(JSONObject body) {
    return json(200, body);
  }

  static Reply html(String body) {
    return new Reply(200, "text/html; charset=utf-8", body, Map.of());
  }

  /**
   * The body stays empty here, where a redirect through Werkzeug carries a short HTML page.
   */
  static Reply redirect(String location) {
    return new Reply(302, "text/html; charset=utf-8", "", Map.of("Location", location));
  }

  Reply with(String header, String value) {
    Map<String, String> more = new LinkedHashMap<>(headers);
    more.put(header, value);
    return new Reply(status, contentType, body, more);
  }
}
