/*
 * Builds absolute Superset REST and UI URLs by prefixing a caller-supplied base URL to fixed paths
 * under /hopsworks-api/superset. Exact-match and dashboard queries are built as Rison query
 * strings and added as the q parameter through UriBuilder, with string values quoted by
 * toRisonString. The starts-with and contains filters used for pagination instead append a
 * preformatted "?q=..." suffix in which the filter value is inserted raw. getPaginatedUrl picks
 * among those paginated builders by RESOURCE_TYPE.
 */
package io.hops.hopsworks.common.superset.client;

import jakarta.ws.rs.core.UriBuilder;

import java.util.Objects;

public class SupersetUrls {

  /**
   * Public and without a host, so callers can match request paths against it; every other path
   * below is derived from it.
   */
  public static final String BASE_PATH = "/hopsworks-api/superset";
  private static final String USER_URL = BASE_PATH + "/api/v1/me/";
  private static final String API_LOGIN_URL = BASE_PATH + "/api/v1/security/login";
  private static final String API_TOKEN_REFRESH_URL = BASE_PATH + "/api/v1/security/refresh";
  private static final String API_CSRF_TOKEN_URL = BASE_PATH + "/api/v1/security/csrf_token/";
  private static final String API_ROLES_URL = BASE_PATH + "/api/v1/security/roles/";
  private static final String API_USERS_URL = BASE_PATH + "/api/v1/security/users/";
  private static final String API_DASHBOARD_URL = BASE_PATH + "/api/v1/dashboard/";
  private static final String API_CHART_URL = BASE_PATH + "/api/v1/chart/";
  private static final String API_DATASET_URL = BASE_PATH + "/api/v1/dataset/";
  private static final String API_DATABASE_URL = BASE_PATH + "/api/v1/database/";
  private static final String API_DATABASE_VALIDATE_URL = BASE_PATH + "/api/v1/database/validate_parameters/";

  /**
   * Rison templates for the q query parameter, where !( ... ) is a list and (key:value) an object;
   * these two are formatted without a leading "?q=" because UriBuilder adds the parameter.
   */
  private static final String API_DASHBOARD_TITLE_CT_FILTER =
      "(filters:!((col:dashboard_title,opr:ct,value:%s)),order_column:%s,order_direction:%s,page:%d,page_size:%d)";
  private static final String API_DASHBOARD_ALL =
      "(order_column:%s,order_direction:%s,page:%d,page_size:%d)";
  /**
   * Templates that start with "?q=" are appended directly to an endpoint, so they bypass
   * UriBuilder and toRisonString.
   */
  private static final String API_ROLE_NAME_SW_FILTER =
      "?q=(filters:!((col:name,opr:sw,value:%s)),order_column:id,order_direction:asc,page:%d,page_size:%d)";
  private static final String API_USERNAME_SW_FILTER =
      "?q=(filters:!((col:username,opr:sw,value:%s)),order_column:id,order_direction:asc,page:%d,page_size:%d)";
  private static final String API_DATABASE_NAME_CT_FILTER =
      "?q=(filters:!((col:database_name,opr:ct,value:%s)),order_column:database_name," +
          "order_direction:asc,page:%d,page_size:%d)";
  private static final String API_RESOURCES_CT_FILTER =
      "?q=(filters:!((col:name,opr:ct,value:%s)),order_column:id,order_direction:asc,page:%d,page_size:%d)";
  /**
   * Filled with a column name and a value already quoted by toRisonString, for example
   * (filters:!((col:name,opr:eq,value:'admin'))).
   */
  private static final String API_EQ_FILTER = "(filters:!((col:%s,opr:eq,value:%s)))";
  private static final String API_PERMISSIONS_FILTER = "?q=(filters:!((col:view_menu,opr:rel_o_m,value:%d)))";

  public static final String UI_LOGIN_URL = BASE_PATH + "/login/";

  public static final String WELCOME_URL =  BASE_PATH + "/superset/welcome/";

  public static final String STATIC_ASSETS = BASE_PATH + "/static/";

  public static final String LOGIN_URL = BASE_PATH + "/login";

  private static final String DASHBOARD_LIST_URL = BASE_PATH + "/dashboard/list/";

  private final String baseUrl;

  public SupersetUrls(String baseUrl) {
    // A null base URL fails here with NullPointerException rather than later producing URLs
    // beginning with "null".
    this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl must not be null");
  }

  public final String getUiLoginUrl() {
    return baseUrl + UI_LOGIN_URL;
  }

  public final String getCurrentUserUrl() {
    return baseUrl + USER_URL;
  }

  public final String getApiLoginUrl() {
    return baseUrl + API_LOGIN_URL;
  }

  public final String getApiTokenRefreshUrl() {
    return baseUrl + API_TOKEN_REFRESH_URL;
  }

  public final String getApiCsrfTokenUrl() {
    return baseUrl + API_CSRF_TOKEN_URL;
  }

  public final String getDatabaseValidateUrl() {
    return baseUrl + API_DATABASE_VALIDATE_URL;
  }

  public final String getDatabaseUrl() {
    return baseUrl + API_DATABASE_URL;
  }

  public final String getApiUserUrl() {
    return baseUrl + API_USERS_URL;
  }

  /**
   * Returns the host-less path alone, without baseUrl, unlike the other getters.
   */
  public final String getBasePath() {
    return BASE_PATH;
  }

  public final String getApiRolesUrl() {
    return baseUrl + API_ROLES_URL;
  }

  /**
   * The name is Rison-quoted and the whole q value is set through UriBuilder, which handles its
   * encoding.
   */
  public final String getRoleFilterUrl(String name) {
    return eqFilterUrl(baseUrl + API_ROLES_URL, "name", name);
  }

  /**
   * For example prefix "proj_", page 0, size 100 gives baseUrl +
   * "/hopsworks-api/superset/api/v1/security/roles/?q=(filters:!((col:name,opr:sw,value:proj_)),order_column:id,order_direction:asc,page:0,page_size:100)".
   */
  public final String getRoleStartsWithFilterUrl(String namePrefix, int page, int pageSize) {
    return baseUrl + API_ROLES_URL + String.format(API_ROLE_NAME_SW_FILTER, namePrefix, page, pageSize);
  }

  public final String getUserFilterUrl(String username) {
    return eqFilterUrl(baseUrl + API_USERS_URL, "username", username);
  }

  public final String getUserStartsWithFilterUrl(String usernamePrefix, int page, int pageSize) {
    return baseUrl + API_USERS_URL + String.format(API_USERNAME_SW_FILTER, usernamePrefix, page, pageSize);
  }

  public final String getDatabaseFilterUrl(String databaseName) {
    return eqFilterUrl(baseUrl + API_DATABASE_URL, "database_name", databaseName);
  }

  public final String getDatabaseContainsFilterUrl(String databaseNamePart, int page, int pageSize) {
    return baseUrl + API_DATABASE_URL
        + String.format(API_DATABASE_NAME_CT_FILTER, databaseNamePart, page, pageSize);
  }

  public final String getResourcesContainsFilterUrl(String resourceName, int page, int pageSize) {
    return baseUrl + BASE_PATH + "/api/v1/security/resources/"
        + String.format(API_RESOURCES_CT_FILTER, resourceName, page, pageSize);
  }

  /**
   * ROLE and USER use starts-with filters, while DATABASE and RESOURCE use contains filters; a
   * null resourceType throws NullPointerException from the switch itself.
   */
  public final String getPaginatedUrl(RESOURCE_TYPE resourceType, String filter, int page, int pageSize) {
    switch (resourceType) {
      case ROLE:
        return getRoleStartsWithFilterUrl(filter, page, pageSize);
      case USER:
        return getUserStartsWithFilterUrl(filter, page, pageSize);
      case DATABASE:
        return getDatabaseContainsFilterUrl(filter, page, pageSize);
      case RESOURCE:
        return getResourcesContainsFilterUrl(filter, page, pageSize);
      default:
        // Reached only by an enum constant not listed above.
        throw new IllegalArgumentException("Unknown resource type: " + resourceType);
    }
  }

  public final String getResourceExactFilterUrl(String name) {
    return eqFilterUrl(baseUrl + BASE_PATH + "/api/v1/security/resources/", "name", name);
  }

  public final String getPermissionsUrl(int viewMenuId) {
    return baseUrl + BASE_PATH + "/api/v1/security/permissions-resources/"
        + String.format(API_PERMISSIONS_FILTER, viewMenuId);
  }

  public final String getRolePermissionsUrl(int roleId) {
    // Built from BASE_PATH directly instead of API_ROLES_URL, with the role id formatted into the
    // path.
    return baseUrl + BASE_PATH + String.format("/api/v1/security/roles/%d/permissions", roleId);
  }

  public final String getRoleUsersUrl(int roleId) {
    return baseUrl + BASE_PATH + String.format("/api/v1/security/roles/%d/users", roleId);
  }

  public final String getDashboardByIdUrl(int id) {
    return baseUrl + API_DASHBOARD_URL + id;
  }

  public final String getDashboardChartsUrl(int id) {
    return baseUrl + API_DASHBOARD_URL + id + "/charts";
  }

  public final String getDashboardDatasetsUrl(int id) {
    return baseUrl + API_DASHBOARD_URL + id + "/datasets";
  }

  public final String getChartByIdUrl(int id) {
    return baseUrl + API_CHART_URL + id;
  }

  public final String getDatasetByIdUrl(int id) {
    return baseUrl + API_DATASET_URL + id;
  }

  public final String getDatasetRelatedObjectsUrl(int id) {
    return baseUrl + API_DATASET_URL + id + "/related_objects";
  }

  public final String getDashboardsUrl(int page, int pageSize, String orderColumn, String orderDirection) {
    // The template takes order column and direction before page and size, the reverse of this
    // method's parameter order.
    String q = String.format(API_DASHBOARD_ALL, orderColumn, orderDirection, page, pageSize);
    return UriBuilder.fromUri(baseUrl + API_DASHBOARD_URL).queryParam("q", q).build().toString();
  }

  public final String getDashboardsTitleFilterUrl(String title, int page, int pageSize,
                                                  String orderColumn, String orderDirection) {
    // Only the title is Rison-quoted; the order column and direction are inserted as given.
    String q = String.format(API_DASHBOARD_TITLE_CT_FILTER, toRisonString(title), orderColumn, orderDirection, page,
        pageSize);
    return UriBuilder.fromUri(baseUrl + API_DASHBOARD_URL).queryParam("q", q).build().toString();
  }

  public final String getDashboardPermalinkUrl(int id) {
    return baseUrl + API_DASHBOARD_URL + id + "/permalink";
  }

  public final String getDashboardListUrl() {
    return baseUrl + DASHBOARD_LIST_URL;
  }

  /**
   * Shared by all exact-match lookups (roles, users, databases, resources).
   */
  private String eqFilterUrl(String endpoint, String column, String value) {
    String q = String.format(API_EQ_FILTER, column, toRisonString(value));
    return UriBuilder.fromUri(endpoint).queryParam("q", q).build().toString();
  }

  // Quotes a value as a Rison string, escaping '!' and '\'' with '!'
  private String toRisonString(String value) {
    // A null value becomes the empty Rison string '' rather than failing.
    if (value == null) {
      return "''";
    }
    // '!' is doubled first so the '!' added before each quote is not doubled again; for example
    // it's! becomes 'it!'s!!'.
    return "'" + value.replace("!", "!!").replace("'", "!'") + "'";
  }

  public enum RESOURCE_TYPE {
    ROLE,
    USER,
    DATABASE,
    RESOURCE
  }
}
