/*
 * Builds Trino coordinator URLs from one base URL plus fixed paths: the statement endpoint, the UI
 * login, UI API info paths and server info. Static constants hold header names and relative paths,
 * and two of them are format templates that the static helpers fill in.
 */
package io.hops.hopsworks.common.trino.client;

import com.google.common.base.Strings;

public class TrinoUrls {
  public final static String TRINO_HEADER_PREFIX = "X-Trino-";
  public final static String TRINO_USER_HEADER = TRINO_HEADER_PREFIX + "User";
  public final static String AUTH_TYPE = "Basic ";
  public final static String TRINO_UI_TOKEN_HEADER = "Trino-UI-Token";
  public final static String X_FORWARDED_PREFIX = "X-Forwarded-";
  public final static String X_FORWARD_PREFIX_HEADER = X_FORWARDED_PREFIX + "Prefix";

  public final static String CLUSTER_INFO_PATH = "/cluster";
  public final static String WORKER_INFO_PATH = "/worker";
  /**
   * The %s receives a worker id through getWorkerStatusPath, so "w1" gives "/worker/w1/status".
   */
  public final static String WORKER_STATUS_PATH = WORKER_INFO_PATH + "/%s/status";
  public final static String QUERY_INFO_PATH = "/query";
  public final static String QUERY_OVERVIEW_PATH = QUERY_INFO_PATH + "/%s";
  public final static String STATS_PATH = "/stats";

  private final static String UI_PATH = "/ui";
  private final static String API_PATH = UI_PATH + "/api";

  public final static String LOGIN_PATH = UI_PATH + "/auth/login";
  public final static String LOGIN_PAGE_PATH = UI_PATH + "/login";

  private final static String STATEMENT_PATH = "/v1/statement";
  private final static String SERVER_INFO_PATH = "/v1/info";

  public final static String PREFIX_PATH = "/hopsworks-api/api/admin/trino";
  /**
   * The %d needs an integer project id, so 5 gives "/hopsworks-api/api/project/5/trino".
   */
  public final static String PROJECT_PREFIX_PATH = "/hopsworks-api/api/project/%d/trino";

  // Attributes
  private final String baseUrl;

  /**
   * baseUrl is joined as given, so a trailing "/" on it would put a double slash into every URL
   * built here.
   */
  public TrinoUrls(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getStatementPath(String statementUri) {
    if (Strings.isNullOrEmpty(statementUri)) {
      return baseUrl + STATEMENT_PATH;
    }

    String path = (statementUri.startsWith("/")) ?
      statementUri :
      "/" + statementUri;

    return baseUrl + STATEMENT_PATH + path;
  }

  public String getLoginUrl() {
    return baseUrl + LOGIN_PATH;
  }

  /**
   * infoPath must be non-null. "cluster" and "/cluster" both give baseUrl + "/ui/api/cluster".
   */
  public String getInfoUrl(String infoPath) {
    String path = (infoPath.startsWith("/")) ?
      infoPath :
      "/" + infoPath;

    return baseUrl + API_PATH + path;
  }

  public String getServerInfoUrl() {
    return baseUrl + SERVER_INFO_PATH;
  }

  // Static methods

  public static String getQueryOverviewPath(String queryId) {
    return String.format(QUERY_OVERVIEW_PATH, queryId);
  }

  public static String getWorkerStatusPath(String workerId) {
    return String.format(WORKER_STATUS_PATH, workerId);
  }
}
