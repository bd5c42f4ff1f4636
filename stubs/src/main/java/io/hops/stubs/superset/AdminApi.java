// Stand-in for Apache Superset: its security API (users, roles, resources, permission-views) and its
// database connection API.
package io.hops.stubs.superset;

import io.hops.stubs.superset.SupersetState.Database;
import io.hops.stubs.superset.SupersetState.PermissionView;
import io.hops.stubs.superset.SupersetState.Role;
import io.hops.stubs.superset.SupersetState.User;
import io.hops.stubs.superset.SupersetState.ViewMenu;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * {@code /api/v1/security/...} (Admin only) and {@code /api/v1/database/...} (writes Admin only;
 * another user sees the connections one of their roles has database_access to).
 */
final class AdminApi {

  /** The database connection fields kept; others are ignored. */
  private static final List<String> DATABASE_FIELDS = List.of("database_name", "sqlalchemy_uri", "engine", "driver",
    "configuration_method", "expose_in_sqllab", "allow_ctas", "allow_cvas", "allow_dml", "allow_run_async",
    "allow_file_upload", "cache_timeout", "extra", "external_url", "impersonate_user", "parameters", "server_cert",
    "ssh_tunnel");
  /** Fields kept but not answered, as they may hold secrets. */
  private static final Set<String> SECRET_FIELDS = Set.of("parameters", "ssh_tunnel");
  private static final String MASK = "XXXXXXXXXX";

  private final SupersetState state;

  AdminApi(SupersetState state) {
    this.state = state;
  }

  Reply security(Call call) throws ApiError {
    if (!state.isAdmin(call.user())) {
      throw ApiError.forbidden();
    }
    return switch (call.at(1)) {
      case "users" -> users(call);
      case "roles" -> roles(call);
      case "resources" -> resources(call);
      case "permissions-resources" -> permissionViews(call);
      default -> throw ApiError.notFound();
    };
  }

  // ----- users -----

  private Reply users(Call call) throws ApiError {
    if (call.path().size() == 2) {
      return switch (call.method()) {
        case "GET" -> listUsers(call);
        case "POST" -> createUser(call);
        default -> throw ApiError.notAllowed();
      };
    }
    if (call.path().size() != 3) {
      throw ApiError.notFound();
    }
    User user = state.users.get(call.id(2));
    if (user == null) {
      throw ApiError.notFound();
    }
    return switch (call.method()) {
      case "PUT" -> updateUser(call, user);
      case "DELETE" -> {
        state.users.remove(user.id());
        yield Reply.ok(new JSONObject().put("message", "OK"));
      }
      default -> throw ApiError.notAllowed();
    };
  }

  private Reply listUsers(Call call) throws ApiError {
    Map<String, Function<User, Object>> columns = new LinkedHashMap<>();
    columns.put("id", User::id);
    columns.put("username", user -> user.username);
    columns.put("first_name", user -> user.firstName);
    columns.put("last_name", user -> user.lastName);
    columns.put("email", user -> user.email);
    columns.put("active", user -> user.active);
    columns.put("roles", user -> user.roles);
    ListQuery.Page<User> page = call.query().apply(state.users.values(), columns);
    JSONArray result = new JSONArray();
    for (User user : page.items()) {
      JSONArray roles = new JSONArray();
      for (int id : user.roles) {
        roles.put(idName(id, state.roles.get(id).name));
      }
      result.put(userFields(user).put("id", user.id()).put("roles", roles));
    }
    return Reply.ok(new JSONObject().put("count", page.count()).put("result", result));
  }

  private Reply createUser(Call call) throws ApiError {
    String username = required(call, "username", true);
    String firstName = required(call, "first_name", false);
    String lastName = required(call, "last_name", false);
    String email = required(call, "email", true);
    String password = required(call, "password", true);
    boolean active = call.flag("active", true);
    Set<Integer> roles = call.ids("roles");
    if (state.clash(null, username, email) != null) {
      throw ApiError.unprocessable("User " + username + " already exists");
    }
    checkRoles(roles);
    User user = state.createUser(username, firstName, lastName, email, password, active,
      roles == null ? Set.of() : roles);
    return Reply.json(201, new JSONObject().put("id", user.id()).put("result", userFields(user)));
  }

  private Reply updateUser(Call call, User user) throws ApiError {
    String username = call.string("username");
    String firstName = call.string("first_name");
    String lastName = call.string("last_name");
    String email = call.string("email");
    String password = call.string("password");
    boolean active = call.flag("active", user.active);
    Set<Integer> roles = call.ids("roles");
    for (String[] field : new String[][]{{"username", username}, {"email", email}, {"password", password}}) {
      if (field[1] != null && field[1].isBlank()) {
        throw ApiError.missingField(field[0]);
      }
    }
    if (state.clash(user, username == null ? user.username : username, email == null ? user.email : email) != null) {
      throw ApiError.unprocessable("User " + (username == null ? user.username : username) + " already exists");
    }
    checkRoles(roles);
    user.username = username == null ? user.username : username;
    user.firstName = firstName == null ? user.firstName : firstName;
    user.lastName = lastName == null ? user.lastName : lastName;
    user.email = email == null ? user.email : email;
    user.password = password == null ? user.password : password;
    user.active = active;
    if (roles != null) {
      user.roles.clear();
      user.roles.addAll(roles);
    }
    return Reply.ok(new JSONObject().put("id", user.id()).put("result", userFields(user)));
  }

  /** The user's fields as the create and update answers give them: roles as ids, no password. */
  private static JSONObject userFields(User user) {
    return new JSONObject().put("username", user.username).put("first_name", user.firstName)
      .put("last_name", user.lastName).put("email", user.email).put("active", user.active)
      .put("roles", new JSONArray(user.roles));
  }

  private void checkRoles(Collection<Integer> roles) throws ApiError {
    if (roles != null && !state.roles.keySet().containsAll(roles)) {
      throw ApiError.unprocessable(new JSONObject().put("roles", new JSONArray().put("Some roles do not exist")));
    }
  }

  // ----- roles -----

  private Reply roles(Call call) throws ApiError {
    if (call.path().size() == 2) {
      return switch (call.method()) {
        case "GET" -> listRoles(call);
        case "POST" -> createRole(call);
        default -> throw ApiError.notAllowed();
      };
    }
    Role role = state.roles.get(call.id(2));
    if (role == null || call.path().size() > 4) {
      throw ApiError.notFound();
    }
    String part = call.path().size() == 3 ? "" : call.at(3);
    return switch (call.method() + " " + part) {
      case "DELETE " -> {
        state.deleteRole(role);
        yield Reply.ok(new JSONObject().put("message", "OK"));
      }
      case "GET permissions" -> rolePermissions(role);
      case "POST permissions" -> replacePermissions(call, role);
      case "GET users" -> roleUsers(role);
      case "PUT users" -> replaceUsers(call, role);
      default -> throw "".equals(part) || "permissions".equals(part) || "users".equals(part)
        ? ApiError.notAllowed() : ApiError.notFound();
    };
  }

  private Reply listRoles(Call call) throws ApiError {
    Map<String, Function<Role, Object>> columns = new LinkedHashMap<>();
    columns.put("id", Role::id);
    columns.put("name", role -> role.name);
    ListQuery.Page<Role> page = call.query().apply(state.roles.values(), columns);
    JSONArray result = new JSONArray();
    page.items().forEach(role -> result.put(idName(role.id(), role.name)));
    return Reply.ok(new JSONObject().put("count", page.count()).put("result", result));
  }

  private Reply createRole(Call call) throws ApiError {
    String name = required(call, "name", true);
    if (state.role(name) != null) {
      throw ApiError.unprocessable("Role already exists");
    }
    Role role = state.createRole(name);
    return Reply.json(201, new JSONObject().put("id", role.id()).put("result", new JSONObject().put("name", name)));
  }

  private Reply rolePermissions(Role role) {
    JSONArray result = new JSONArray();
    for (int id : role.permissionViews) {
      PermissionView pv = state.permissionViews.get(id);
      result.put(new JSONObject().put("id", id).put("permission_name", pv.permission())
        .put("view_menu_name", pv.viewMenu().name));
    }
    return Reply.ok(new JSONObject().put("result", result));
  }

  private Reply replacePermissions(Call call, Role role) throws ApiError {
    Set<Integer> ids = call.ids("permission_view_menu_ids");
    if (ids == null) {
      throw ApiError.missingField("permission_view_menu_ids");
    }
    if (!state.permissionViews.keySet().containsAll(ids)) {
      throw ApiError.unprocessable("Some permissions do not exist");
    }
    role.permissionViews.clear();
    role.permissionViews.addAll(ids);
    return Reply.ok(new JSONObject().put("result",
      new JSONObject().put("permission_view_menu_ids", new JSONArray(role.permissionViews))));
  }

  private Reply roleUsers(Role role) {
    JSONArray result = new JSONArray();
    state.usersOf(role).forEach(user -> result.put(new JSONObject().put("id", user.id()).put("username", user.username)));
    return Reply.ok(new JSONObject().put("result", result));
  }

  private Reply replaceUsers(Call call, Role role) throws ApiError {
    Set<Integer> ids = call.ids("user_ids");
    if (ids == null) {
      throw ApiError.missingField("user_ids");
    }
    if (!state.users.keySet().containsAll(ids)) {
      throw ApiError.unprocessable("Some users do not exist");
    }
    for (User user : state.users.values()) {
      if (ids.contains(user.id())) {
        user.roles.add(role.id());
      } else {
        user.roles.remove(role.id());
      }
    }
    return Reply.ok(new JSONObject().put("result", new JSONObject().put("user_ids", new JSONArray(ids))));
  }

  // ----- resources and permission-views -----

  private Reply resources(Call call) throws ApiError {
    if (call.path().size() != 2) {
      throw ApiError.notFound();
    }
    if (!"GET".equals(call.method())) {
      throw ApiError.notAllowed();
    }
    Map<String, Function<ViewMenu, Object>> columns = new LinkedHashMap<>();
    columns.put("id", ViewMenu::id);
    columns.put("name", viewMenu -> viewMenu.name);
    ListQuery.Page<ViewMenu> page = call.query().apply(state.viewMenus.values(), columns);
    JSONArray result = new JSONArray();
    page.items().forEach(viewMenu -> result.put(idName(viewMenu.id(), viewMenu.name)));
    return Reply.ok(new JSONObject().put("count", page.count()).put("result", result));
  }

  private Reply permissionViews(Call call) throws ApiError {
    if (call.path().size() != 2) {
      throw ApiError.notFound();
    }
    if (!"GET".equals(call.method())) {
      throw ApiError.notAllowed();
    }
    Map<String, Function<PermissionView, Object>> columns = new LinkedHashMap<>();
    columns.put("id", PermissionView::id);
    columns.put("view_menu", pv -> pv.viewMenu().id());
    columns.put("permission", PermissionView::permission);
    ListQuery.Page<PermissionView> page = call.query().apply(state.permissionViews.values(), columns);
    JSONArray result = new JSONArray();
    for (PermissionView pv : page.items()) {
      result.put(new JSONObject().put("id", pv.id()).put("permission", new JSONObject().put("name", pv.permission()))
        .put("view_menu", new JSONObject().put("name", pv.viewMenu().name)));
    }
    return Reply.ok(new JSONObject().put("count", page.count()).put("result", result));
  }

  // ----- database connections -----

  Reply database(Call call) throws ApiError {
    boolean admin = state.isAdmin(call.user());
    if (call.path().size() == 1) {
      return switch (call.method()) {
        case "GET" -> listDatabases(call);
        case "POST" -> {
          if (!admin) {
            throw ApiError.forbidden();
          }
          yield createDatabase(call);
        }
        default -> throw ApiError.notAllowed();
      };
    }
    if (call.path().size() != 2) {
      throw ApiError.notFound();
    }
    if (!"GET".equals(call.method()) && !admin) {
      throw ApiError.forbidden();
    }
    Database database = state.databases.get(call.id(1));
    if (database == null || !state.canAccess(call.user(), database)) {
      throw ApiError.notFound();
    }
    return switch (call.method()) {
      case "GET" -> Reply.ok(new JSONObject().put("id", database.id()).put("result", new JSONObject()
        .put("id", database.id()).put("database_name", database.name()).put("backend", database.backend())
        .put("sqlalchemy_uri", masked(database.uri()))));
      case "PUT" -> updateDatabase(call, database);
      case "DELETE" -> {
        state.deleteDatabase(database);
        yield Reply.ok(new JSONObject().put("message", "OK"));
      }
      default -> throw ApiError.notAllowed();
    };
  }

  private Reply listDatabases(Call call) throws ApiError {
    Map<String, Function<Database, Object>> columns = new LinkedHashMap<>();
    columns.put("id", Database::id);
    columns.put("database_name", Database::name);
    columns.put("backend", Database::backend);
    List<Database> visible = state.databases.values().stream()
      .filter(database -> state.canAccess(call.user(), database)).toList();
    ListQuery.Page<Database> page = call.query().apply(visible, columns);
    JSONArray result = new JSONArray();
    for (Database database : page.items()) {
      result.put(new JSONObject().put("id", database.id()).put("database_name", database.name())
        .put("backend", database.backend()));
    }
    return Reply.ok(new JSONObject().put("count", page.count()).put("result", result));
  }

  private Reply createDatabase(Call call) throws ApiError {
    String name = required(call, "database_name", true);
    required(call, "sqlalchemy_uri", true);
    if (state.database(name) != null) {
      throw sameName();
    }
    JSONObject fields = new JSONObject();
    for (String field : DATABASE_FIELDS) {
      if (call.body().has(field) && !call.body().isNull(field)) {
        fields.put(field, call.body().get(field));
      }
    }
    Database database = state.createDatabase(fields);
    return Reply.json(201, new JSONObject().put("id", database.id()).put("result", databaseFields(database)));
  }

  private Reply updateDatabase(Call call, Database database) throws ApiError {
    String name = call.string("database_name");
    String uri = call.string("sqlalchemy_uri");
    if (name != null && name.isBlank()) {
      throw ApiError.missingField("database_name");
    }
    if (uri != null && uri.isBlank()) {
      throw ApiError.missingField("sqlalchemy_uri");
    }
    if (name != null && state.database(name) != null && state.database(name) != database) {
      throw sameName();
    }
    for (String field : DATABASE_FIELDS) {
      if (call.body().has(field) && !call.body().isNull(field)) {
        database.fields.put(field, call.body().get(field));
      }
    }
    if (uri != null) {
      database.fields.put("sqlalchemy_uri", unmasked(uri, database.uri()));
    }
    state.renamed(database);
    return Reply.ok(new JSONObject().put("id", database.id()).put("result", databaseFields(database)));
  }

  private static JSONObject databaseFields(Database database) {
    JSONObject result = new JSONObject();
    for (String field : database.fields.keySet()) {
      if (!SECRET_FIELDS.contains(field)) {
        result.put(field, database.fields.get(field));
      }
    }
    return result.put("sqlalchemy_uri", masked(database.uri()));
  }

  private static ApiError sameName() {
    return ApiError.unprocessable(new JSONObject().put("database_name", "A database with the same name already exists."));
  }

  /** The URI with the password of its user part (scheme://user:password@host...) masked. */
  static String masked(String uri) {
    int[] password = passwordRange(uri);
    return password == null ? uri : uri.substring(0, password[0]) + MASK + uri.substring(password[1]);
  }

  /** The new URI, its password taken from the old URI when it comes masked. */
  private static String unmasked(String uri, String old) {
    int[] password = passwordRange(uri);
    int[] oldPassword = passwordRange(old);
    if (password == null || oldPassword == null || !MASK.equals(uri.substring(password[0], password[1]))) {
      return uri;
    }
    return uri.substring(0, password[0]) + old.substring(oldPassword[0], oldPassword[1]) + uri.substring(password[1]);
  }

  /** {start, end} of the password in the URI's user part, or null without one. */
  private static int[] passwordRange(String uri) {
    int scheme = uri.indexOf("://");
    if (scheme < 0) {
      return null;
    }
    int start = scheme + 3;
    int slash = uri.indexOf('/', start);
    String authority = uri.substring(start, slash < 0 ? uri.length() : slash);
    int at = authority.lastIndexOf('@');
    int colon = at < 0 ? -1 : authority.indexOf(':');
    if (colon < 0 || colon > at) {
      return null;
    }
    return new int[]{start + colon + 1, start + at};
  }

  // ----- helpers -----

  private static String required(Call call, String field, boolean nonBlank) throws ApiError {
    String value = call.string(field);
    if (value == null || nonBlank && value.isBlank()) {
      throw ApiError.missingField(field);
    }
    return value;
  }

  private static JSONObject idName(int id, String name) {
    return new JSONObject().put("id", id).put("name", name);
  }
}
