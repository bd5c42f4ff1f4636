// Stand-in for Apache Superset: its dashboard, chart and dataset API.
package io.hops.stubs.superset;

import io.hops.stubs.superset.SupersetState.Chart;
import io.hops.stubs.superset.SupersetState.Dashboard;
import io.hops.stubs.superset.SupersetState.Dataset;
import io.hops.stubs.superset.SupersetState.Permalink;
import io.hops.stubs.superset.SupersetState.User;
import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * {@code /api/v1/dashboard/...}, {@code /api/v1/chart/...} and {@code /api/v1/dataset/...}. A user
 * reads a dashboard as {@link SupersetState#canRead} says and writes it as
 * {@link SupersetState#canWrite} says. A chart or dataset is read through a dashboard the user may
 * read that uses it, and deleted through one the user may write; one no dashboard uses is the
 * Admin's only.
 */
final class DashboardApi {

  private static final DateTimeFormatter CHANGED_ON = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
    .withZone(ZoneOffset.UTC);
  private static final String KEY_LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SupersetState state;
  /** The stand-in's base URL with the application root, for the permalinks. */
  private final String baseUrl;

  DashboardApi(SupersetState state, String baseUrl) {
    this.state = state;
    this.baseUrl = baseUrl;
  }

  // ----- dashboards -----

  Reply dashboard(Call call) throws ApiError {
    if (call.path().size() == 1) {
      // Only listing is served at the collection: a POST that creates a dashboard in Superset is a
      // 405 here.
      if (!"GET".equals(call.method())) {
        throw ApiError.notAllowed();
      }
      return listDashboards(call);
    }
    if (call.path().size() > 3) {
      throw ApiError.notFound();
    }
    Dashboard dashboard = state.dashboards.get(call.id(1));
    if (dashboard == null) {
      throw ApiError.notFound();
    }
    String part = call.path().size() == 2 ? "" : call.at(2);
    switch (call.method() + " " + part) {
      case "GET ", "GET charts", "GET datasets", "POST permalink":
        if (!state.canRead(call.user(), dashboard)) {
          throw ApiError.forbidden();
        }
        break;
      case "PUT ", "DELETE ":
        if (!state.canWrite(call.user(), dashboard)) {
          throw ApiError.forbidden();
        }
        break;
      default:
        throw Set.of("", "charts", "datasets", "permalink").contains(part) ? ApiError.notAllowed() : ApiError.notFound();
    }
    return switch (call.method() + " " + part) {
      case "GET " -> Reply.ok(new JSONObject().put("id", dashboard.id()).put("result", dashboardJson(dashboard)));
      case "PUT " -> updateDashboard(call, dashboard);
      case "DELETE " -> {
        state.deleteDashboard(dashboard);
        yield Reply.ok(new JSONObject().put("message", "OK"));
      }
      case "GET charts" -> dashboardCharts(dashboard);
      case "GET datasets" -> {
        JSONArray result = new JSONArray();
        // Each dataset carries only its id and table name here, where Superset returns much more
        // of the dataset, such as its columns and metrics.
        state.datasetsOf(dashboard).forEach(dataset -> result.put(new JSONObject().put("id", dataset.id())
          .put("table_name", dataset.tableName())));
        yield Reply.ok(new JSONObject().put("result", result));
      }
      default -> permalink(call, dashboard);
    };
  }

  private Reply listDashboards(Call call) throws ApiError {
    Map<String, Function<Dashboard, Object>> columns = new LinkedHashMap<>();
    columns.put("id", Dashboard::id);
    columns.put("dashboard_title", dashboard -> dashboard.title);
    columns.put("changed_on", dashboard -> dashboard.changedOn);
    columns.put("published", dashboard -> dashboard.published);
    List<Dashboard> readable = state.dashboards.values().stream()
      .filter(dashboard -> state.canRead(call.user(), dashboard)).toList();
    ListQuery.Page<Dashboard> page = call.query().apply(readable, columns);
    JSONArray ids = new JSONArray();
    JSONArray result = new JSONArray();
    for (Dashboard dashboard : page.items()) {
      ids.put(dashboard.id());
      result.put(dashboardJson(dashboard).put("url", dashboardPath(dashboard.id()))
        .put("changed_on", CHANGED_ON.format(dashboard.changedOn)));
    }
    return Reply.ok(new JSONObject().put("count", page.count()).put("ids", ids).put("result", result));
  }

  private Reply updateDashboard(Call call, Dashboard dashboard) throws ApiError {
    Set<Integer> roles = call.ids("roles");
    String title = call.string("dashboard_title");
    boolean published = call.flag("published", dashboard.published);
    if (roles != null && !state.roles.keySet().containsAll(roles)) {
      throw ApiError.unprocessable(new JSONObject().put("roles", new JSONArray().put("Some roles do not exist")));
    }
    if (roles != null) {
      dashboard.roles.clear();
      dashboard.roles.addAll(roles);
    }
    if (title != null) {
      dashboard.title = title;
    }
    dashboard.published = published;
    dashboard.changedOn = Instant.now();
    return Reply.ok(new JSONObject().put("id", dashboard.id()).put("result", dashboardJson(dashboard)));
  }

  private Reply dashboardCharts(Dashboard dashboard) {
    JSONArray result = new JSONArray();
    for (Chart chart : state.chartsOf(dashboard)) {
      // The form data holds only the datasource here, where Superset returns the chart's whole
      // form data.
      result.put(new JSONObject().put("id", chart.id()).put("slice_name", chart.name())
        .put("form_data", new JSONObject().put("datasource", chart.datasetId() + "__table")));
    }
    return Reply.ok(new JSONObject().put("result", result));
  }

  private Reply permalink(Call call, Dashboard dashboard) {
    StringBuilder key = new StringBuilder();
    do {
      key.setLength(0);
      for (int i = 0; i < 22; i++) {
        key.append(KEY_LETTERS.charAt(RANDOM.nextInt(KEY_LETTERS.length())));
      }
    } while (state.permalinks.containsKey(key.toString()));
    JSONObject linkState = call.body().optJSONObject("state");
    state.permalinks.put(key.toString(), new Permalink(key.toString(), dashboard.id(),
      linkState == null ? new JSONObject() : linkState));
    return Reply.json(201, new JSONObject().put("key", key.toString())
      .put("url", baseUrl + "/superset/dashboard/p/" + key + "/"));
  }

  private JSONObject dashboardJson(Dashboard dashboard) {
    JSONArray owners = new JSONArray();
    state.owners(dashboard).forEach(owner -> owners.put(new JSONObject().put("id", owner.id())
      .put("username", owner.username)));
    JSONArray roles = new JSONArray();
    dashboard.roles.forEach(id -> roles.put(new JSONObject().put("id", id).put("name", state.roles.get(id).name)));
    // Only the id, title, published flag, owners and roles are given, where Superset also returns
    // fields such as the slug, css, position and JSON metadata.
    return new JSONObject().put("id", dashboard.id()).put("dashboard_title", dashboard.title)
      .put("published", dashboard.published).put("owners", owners).put("roles", roles);
  }

  static String dashboardPath(int id) {
    return SupersetStandIn.ROOT + "/superset/dashboard/" + id + "/";
  }

  // ----- charts -----

  Reply chart(Call call) throws ApiError {
    if (call.path().size() != 2) {
      throw ApiError.notFound();
    }
    Chart chart = state.charts.get(call.id(1));
    if (chart == null) {
      throw ApiError.notFound();
    }
    List<Dashboard> dashboards = state.dashboardsWith(chart);
    return switch (call.method()) {
      case "GET" -> {
        if (!state.isAdmin(call.user()) && dashboards.stream().noneMatch(d -> state.canRead(call.user(), d))) {
          throw ApiError.forbidden();
        }
        JSONArray shown = new JSONArray();
        dashboards.forEach(dashboard -> shown.put(new JSONObject().put("id", dashboard.id())
          .put("dashboard_title", dashboard.title)));
        // The chart carries only its id, name and dashboards here, where Superset returns many
        // more fields, such as its parameters, viz type and owners.
        yield Reply.ok(new JSONObject().put("id", chart.id()).put("result", new JSONObject().put("id", chart.id())
          .put("slice_name", chart.name()).put("dashboards", shown)));
      }
      case "DELETE" -> {
        if (!writable(call.user(), chart.owners(), dashboards)) {
          throw ApiError.forbidden();
        }
        state.deleteChart(chart);
        yield Reply.ok(new JSONObject().put("message", "OK"));
      }
      // PUT on a chart, which Superset serves to update it, is a 405 here.
      default -> throw ApiError.notAllowed();
    };
  }

  // ----- datasets -----

  Reply dataset(Call call) throws ApiError {
    if (call.path().size() != 2 && !(call.path().size() == 3 && "related_objects".equals(call.at(2)))) {
      throw ApiError.notFound();
    }
    Dataset dataset = state.datasets.get(call.id(1));
    if (dataset == null) {
      throw ApiError.notFound();
    }
    List<Dashboard> dashboards = state.dashboardsUsing(dataset);
    if (call.path().size() == 3) {
      if (!"GET".equals(call.method())) {
        throw ApiError.notAllowed();
      }
      if (!state.isAdmin(call.user()) && dashboards.stream().noneMatch(d -> state.canRead(call.user(), d))) {
        throw ApiError.forbidden();
      }
      JSONArray charts = new JSONArray();
      state.chartsOf(dataset).forEach(chart -> charts.put(new JSONObject().put("id", chart.id())
        .put("slice_name", chart.name())));
      JSONArray shown = new JSONArray();
      dashboards.forEach(dashboard -> shown.put(new JSONObject().put("id", dashboard.id())
        .put("title", dashboard.title)));
      return Reply.ok(new JSONObject()
        .put("charts", new JSONObject().put("count", charts.length()).put("result", charts))
        .put("dashboards", new JSONObject().put("count", shown.length()).put("result", shown)));
    }
    // Superset also serves GET and PUT on a single dataset; here only DELETE is, and any other
    // method is a 405.
    if (!"DELETE".equals(call.method())) {
      throw ApiError.notAllowed();
    }
    if (!writable(call.user(), dataset.owners(), dashboards)) {
      throw ApiError.forbidden();
    }
    state.datasets.remove(dataset.id());
    return Reply.ok(new JSONObject().put("message", "OK"));
  }

  /**
   * Whether the user may delete a chart or dataset: an Admin, one of its owners, or the owner of a
   * dashboard that uses it.
   */
  private boolean writable(User user, List<String> owners, List<Dashboard> dashboards) {
    return state.isAdmin(user) || user != null && owners.contains(user.username)
      || dashboards.stream().anyMatch(dashboard -> state.canWrite(user, dashboard));
  }
}
