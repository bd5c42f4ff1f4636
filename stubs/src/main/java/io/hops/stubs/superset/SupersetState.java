// Stand-in for Apache Superset: what its metadata database holds (users, roles, permission-views,
// database connections, dashboards, charts, datasets, permalinks), kept in memory.
package io.hops.stubs.superset;

import org.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's state. Not thread-safe: callers hold its monitor. Ids count up from 1 per kind and
 * are never reused; the maps keep their objects in id order.
 *
 * <p>Made at start: the roles Admin, Alpha, Gamma, sql_lab and Public; the permission-views
 * can_read on Dashboard, Chart, Dataset and Database, can_write on Dashboard, can_dashboard,
 * can_explore_json and can_csv on Superset and menu_access on Dashboards (Admin and Alpha hold them
 * all, Gamma the viewer ones, sql_lab and Public none); the user {@value #ADMIN_USER} (role Admin);
 * and the demo content: datasets 1 sales and 2 orders, charts 1 Revenue (dataset 1), 2 Orders per
 * day (dataset 2) and 3 Top customers (dataset 1), and the published dashboards 1 Sales overview
 * (owner {@value #ALICE}, charts 1, 2) and 2 Operations (owner {@value #BOB}, charts 2, 3). A chart
 * is owned by the owners of the dashboards it was made for, a dataset by those of its charts.
 */
final class SupersetState {

  static final String ADMIN = "Admin";
  static final String PUBLIC = "Public";
  static final String ADMIN_USER = "admin";
  static final String DATABASE_ACCESS = "database_access";
  static final String ALICE = "demo__alice_superset";
  static final String BOB = "demo__bob_superset";

  interface Item {
    int id();
  }

  static final class User implements Item {
    private final int id;
    String username;
    String firstName;
    String lastName;
    String email;
    String password;
    boolean active;
    final Set<Integer> roles = new LinkedHashSet<>();

    User(int id) {
      this.id = id;
    }

    @Override
    public int id() {
      return id;
    }
  }

  static final class Role implements Item {
    private final int id;
    final String name;
    final Set<Integer> permissionViews = new LinkedHashSet<>();

    Role(int id, String name) {
      this.id = id;
      this.name = name;
    }

    @Override
    public int id() {
      return id;
    }
  }

  /** A view menu, the "resource" a permission is on. */
  static final class ViewMenu implements Item {
    private final int id;
    String name;

    ViewMenu(int id, String name) {
      this.id = id;
      this.name = name;
    }

    @Override
    public int id() {
      return id;
    }
  }

  record PermissionView(int id, String permission, ViewMenu viewMenu) implements Item {
    @Override
    public String toString() {
      return permission + " on " + viewMenu.name;
    }
  }

  /** A database connection: its fields as sent (snake_case) and the view menu of its access. */
  static final class Database implements Item {
    private final int id;
    final JSONObject fields;
    final ViewMenu viewMenu;

    Database(int id, JSONObject fields, ViewMenu viewMenu) {
      this.id = id;
      this.fields = fields;
      this.viewMenu = viewMenu;
    }

    @Override
    public int id() {
      return id;
    }

    String name() {
      return fields.getString("database_name");
    }

    String uri() {
      return fields.getString("sqlalchemy_uri");
    }

    /** The part of the URI before "://". */
    String backend() {
      int end = uri().indexOf("://");
      return end < 0 ? uri() : uri().substring(0, end);
    }
  }

  static final class Dashboard implements Item {
    private final int id;
    String title;
    boolean published;
    Instant changedOn = Instant.now();
    final List<String> owners = new ArrayList<>();
    final Set<Integer> roles = new LinkedHashSet<>();
    final List<Integer> charts = new ArrayList<>();

    Dashboard(int id, String title) {
      this.id = id;
      this.title = title;
    }

    @Override
    public int id() {
      return id;
    }
  }

  /** A chart and the users who own it, as its creators. */
  record Chart(int id, String name, int datasetId, List<String> owners) implements Item {
  }

  record Dataset(int id, String tableName, List<String> owners) implements Item {
  }

  record Permalink(String key, int dashboardId, JSONObject state) {
  }

  final Map<Integer, User> users = new LinkedHashMap<>();
  final Map<Integer, Role> roles = new LinkedHashMap<>();
  final Map<Integer, ViewMenu> viewMenus = new LinkedHashMap<>();
  final Map<Integer, PermissionView> permissionViews = new LinkedHashMap<>();
  final Map<Integer, Database> databases = new LinkedHashMap<>();
  final Map<Integer, Dashboard> dashboards = new LinkedHashMap<>();
  final Map<Integer, Chart> charts = new LinkedHashMap<>();
  final Map<Integer, Dataset> datasets = new LinkedHashMap<>();
  final Map<String, Permalink> permalinks = new LinkedHashMap<>();
  private final Map<String, Integer> lastIds = new LinkedHashMap<>();

  SupersetState(String adminPassword) {
    for (String name : List.of(ADMIN, "Alpha", "Gamma", "sql_lab", PUBLIC)) {
      createRole(name);
    }
    Set<Integer> viewer = new LinkedHashSet<>();
    Set<Integer> all = new LinkedHashSet<>();
    // Only these nine permission-views are seeded, where Superset's own setup creates a far larger
    // set for its roles.
    String[][] seeded = {{"can_read", "Dashboard", "viewer"}, {"can_read", "Chart", "viewer"},
      {"can_read", "Dataset", "viewer"}, {"can_write", "Dashboard", ""}, {"can_read", "Database", ""},
      {"can_dashboard", "Superset", "viewer"}, {"can_explore_json", "Superset", "viewer"},
      {"can_csv", "Superset", "viewer"}, {"menu_access", "Dashboards", "viewer"}};
    for (String[] pair : seeded) {
      ViewMenu viewMenu = viewMenu(pair[1]);
      if (viewMenu == null) {
        viewMenu = createViewMenu(pair[1]);
      }
      int id = createPermissionView(pair[0], viewMenu).id();
      all.add(id);
      if (!pair[2].isEmpty()) {
        viewer.add(id);
      }
    }
    role(ADMIN).permissionViews.addAll(all);
    role("Alpha").permissionViews.addAll(all);
    role("Gamma").permissionViews.addAll(viewer);
    createUser(ADMIN_USER, "Superset", "Admin", "admin@localhost", adminPassword, true, Set.of(role(ADMIN).id()));

    Dataset sales = createDataset("sales", ALICE, BOB);
    Dataset orders = createDataset("orders", ALICE, BOB);
    Chart revenue = createChart("Revenue", sales.id(), ALICE);
    Chart perDay = createChart("Orders per day", orders.id(), ALICE, BOB);
    Chart customers = createChart("Top customers", sales.id(), BOB);
    createDashboard("Sales overview", ALICE, revenue.id(), perDay.id());
    createDashboard("Operations", BOB, perDay.id(), customers.id());
  }

  // ----- users and roles -----

  User user(String username) {
    return users.values().stream().filter(user -> user.username.equals(username)).findFirst().orElse(null);
  }

  /** The other user with the username or (case-insensitively) the email, or null. */
  User clash(User self, String username, String email) {
    return users.values().stream()
      .filter(user -> user != self && (user.username.equals(username) || user.email.equalsIgnoreCase(email)))
      .findFirst().orElse(null);
  }

  User createUser(String username, String firstName, String lastName, String email, String password,
    boolean active, Set<Integer> roleIds) {
    User user = new User(nextId("user"));
    user.username = username;
    user.firstName = firstName;
    user.lastName = lastName;
    user.email = email;
    // The password is kept as given, where Flask-AppBuilder, which holds Superset's users, stores
    // only a salted hash of it.
    user.password = password;
    user.active = active;
    user.roles.addAll(roleIds);
    users.put(user.id(), user);
    return user;
  }

  Role role(String name) {
    return roles.values().stream().filter(role -> role.name.equals(name)).findFirst().orElse(null);
  }

  Role createRole(String name) {
    Role role = new Role(nextId("role"), name);
    roles.put(role.id(), role);
    return role;
  }

  /** Deletes the role, taking it from its users and dashboards. */
  void deleteRole(Role role) {
    roles.remove(role.id());
    users.values().forEach(user -> user.roles.remove(role.id()));
    dashboards.values().forEach(dashboard -> dashboard.roles.remove(role.id()));
  }

  List<User> usersOf(Role role) {
    return users.values().stream().filter(user -> user.roles.contains(role.id())).toList();
  }

  boolean isAdmin(User user) {
    Role admin = role(ADMIN);
    return user != null && admin != null && user.roles.contains(admin.id());
  }

  /** Whether the role holds the permission on the view menu of the name. */
  boolean holds(Role role, String permission, String viewMenu) {
    return role != null && role.permissionViews.stream().map(permissionViews::get)
      .anyMatch(pv -> pv != null && pv.permission().equals(permission) && pv.viewMenu().name.equals(viewMenu));
  }

  // ----- permissions and database connections -----

  ViewMenu viewMenu(String name) {
    return viewMenus.values().stream().filter(viewMenu -> viewMenu.name.equals(name)).findFirst().orElse(null);
  }

  private ViewMenu createViewMenu(String name) {
    ViewMenu viewMenu = new ViewMenu(nextId("view_menu"), name);
    viewMenus.put(viewMenu.id(), viewMenu);
    return viewMenu;
  }

  private PermissionView createPermissionView(String permission, ViewMenu viewMenu) {
    PermissionView pv = new PermissionView(nextId("permission_view"), permission, viewMenu);
    permissionViews.put(pv.id(), pv);
    return pv;
  }

  Database database(String name) {
    return databases.values().stream().filter(db -> db.name().equals(name)).findFirst().orElse(null);
  }

  /** Adds the connection, its view menu [name].(id:N) and the database_access permission on it. */
  Database createDatabase(JSONObject fields) {
    int id = nextId("database");
    ViewMenu viewMenu = createViewMenu(databaseViewMenu(fields.getString("database_name"), id));
    createPermissionView(DATABASE_ACCESS, viewMenu);
    Database database = new Database(id, fields, viewMenu);
    databases.put(id, database);
    return database;
  }

  /** Renames the view menu after a change of the connection's name. */
  void renamed(Database database) {
    database.viewMenu.name = databaseViewMenu(database.name(), database.id());
  }

  /** Deletes the connection, its view menu and its permission-views, also from every role. */
  void deleteDatabase(Database database) {
    databases.remove(database.id());
    viewMenus.remove(database.viewMenu.id());
    List<Integer> gone = permissionViews.values().stream().filter(pv -> pv.viewMenu() == database.viewMenu)
      .map(PermissionView::id).toList();
    gone.forEach(permissionViews::remove);
    roles.values().forEach(role -> role.permissionViews.removeAll(gone));
  }

  /** Whether the user may see the connection: an Admin, or one of the user's roles has access to it. */
  boolean canAccess(User user, Database database) {
    return isAdmin(user) || user.roles.stream().map(roles::get)
      .anyMatch(role -> role != null && holds(role, DATABASE_ACCESS, database.viewMenu.name));
  }

  private static String databaseViewMenu(String name, int id) {
    return "[" + name + "].(id:" + id + ")";
  }

  // ----- dashboards, charts, datasets -----

  /**
   * Whether the user (null: an anonymous visitor) may read the dashboard: an Admin, an owner, a user
   * holding one of its roles, or anybody when it holds Public.
   */
  boolean canRead(User user, Dashboard dashboard) {
    Role publicRole = role(PUBLIC);
    if (publicRole != null && dashboard.roles.contains(publicRole.id())) {
      return true;
    }
    return user != null && (canWrite(user, dashboard) || user.roles.stream().anyMatch(dashboard.roles::contains));
  }

  /** Whether the user may change or delete the dashboard and what it uses: an Admin or an owner. */
  boolean canWrite(User user, Dashboard dashboard) {
    return isAdmin(user) || user != null && dashboard.owners.contains(user.username);
  }

  /** The owners that exist as users. */
  List<User> owners(Dashboard dashboard) {
    return dashboard.owners.stream().map(this::user).filter(user -> user != null).toList();
  }

  List<Dashboard> dashboardsWith(Chart chart) {
    return dashboards.values().stream().filter(dashboard -> dashboard.charts.contains(chart.id())).toList();
  }

  List<Chart> chartsOf(Dashboard dashboard) {
    return dashboard.charts.stream().map(charts::get).filter(chart -> chart != null).toList();
  }

  List<Chart> chartsOf(Dataset dataset) {
    return charts.values().stream().filter(chart -> chart.datasetId() == dataset.id()).toList();
  }

  /** The existing datasets of the dashboard's charts. */
  List<Dataset> datasetsOf(Dashboard dashboard) {
    return chartsOf(dashboard).stream().map(chart -> datasets.get(chart.datasetId()))
      .filter(dataset -> dataset != null).distinct().toList();
  }

  /** The dashboards showing a chart of the dataset. */
  List<Dashboard> dashboardsUsing(Dataset dataset) {
    return chartsOf(dataset).stream().flatMap(chart -> dashboardsWith(chart).stream()).distinct()
      .sorted((a, b) -> Integer.compare(a.id(), b.id())).toList();
  }

  void deleteDashboard(Dashboard dashboard) {
    dashboards.remove(dashboard.id());
    permalinks.values().removeIf(permalink -> permalink.dashboardId() == dashboard.id());
  }

  /** Deletes the chart, taking it from the dashboards that show it. */
  void deleteChart(Chart chart) {
    charts.remove(chart.id());
    dashboards.values().forEach(dashboard -> dashboard.charts.remove(Integer.valueOf(chart.id())));
  }

  private Dataset createDataset(String tableName, String... owners) {
    Dataset dataset = new Dataset(nextId("dataset"), tableName, List.of(owners));
    datasets.put(dataset.id(), dataset);
    return dataset;
  }

  private Chart createChart(String name, int datasetId, String... owners) {
    Chart chart = new Chart(nextId("chart"), name, datasetId, List.of(owners));
    charts.put(chart.id(), chart);
    return chart;
  }

  private void createDashboard(String title, String owner, Integer... chartIds) {
    Dashboard dashboard = new Dashboard(nextId("dashboard"), title);
    dashboard.published = true;
    dashboard.owners.add(owner);
    dashboard.charts.addAll(List.of(chartIds));
    dashboards.put(dashboard.id(), dashboard);
  }

  private int nextId(String kind) {
    return lastIds.merge(kind, 1, Integer::sum);
  }
}
