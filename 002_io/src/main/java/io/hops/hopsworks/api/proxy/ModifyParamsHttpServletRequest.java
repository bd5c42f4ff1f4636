package io.hops.hopsworks.api.proxy;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A request without some of its query parameters, so that a proxy forwards the request without
 * parameters meant for the platform only.
 */
public class ModifyParamsHttpServletRequest extends HttpServletRequestWrapper {

  /**
   * Names match exactly and case-sensitively. Adding a name twice has no further effect.
   */
  private final Set<String> removed = new HashSet<>();

  public ModifyParamsHttpServletRequest(HttpServletRequest request) {
    super(request);
  }

  public void removeParameter(String name) {
    removed.add(name);
  }

  @Override
  public String getQueryString() {
    String query = super.getQueryString();
    if (query == null) {
      return null;
    }
    // Pairs are kept as they came (still URL-encoded); only the names are compared.
    String kept = Arrays.stream(query.split("&"))
        .filter(pair -> !removed.contains(pair.split("=", 2)[0]))
        .collect(Collectors.joining("&"));
    // When every pair was removed, this returns null, the same as for a request without a query.
    // For example, "a=1&token=x&b" with "token" removed gives "a=1&b". A pair without "=" is
    // compared as a whole.
    return kept.isEmpty() ? null : kept;
  }

  @Override
  public String getParameter(String name) {
    return removed.contains(name) ? null : super.getParameter(name);
  }

  @Override
  public String[] getParameterValues(String name) {
    return removed.contains(name) ? null : super.getParameterValues(name);
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    // A copy is made because the servlet spec makes the wrapped map immutable. LinkedHashMap keeps
    // the original order.
    Map<String, String[]> parameters = new LinkedHashMap<>(super.getParameterMap());
    parameters.keySet().removeAll(removed);
    return Collections.unmodifiableMap(parameters);
  }

  @Override
  public Enumeration<String> getParameterNames() {
    // Taken from the filtered map, so names and values always agree.
    return Collections.enumeration(getParameterMap().keySet());
  }
}
