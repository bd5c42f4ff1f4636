// Part of the stand-in for the Trino coordinator: its catalogs and its query engine. Each catalog
// the coordinator has loaded is an in-memory H2 database of the same name, on which the statements
// of a session in that catalog run; the catalog statements of Trino (SHOW CATALOGS, SHOW SCHEMAS,
// SHOW TABLES, SHOW COLUMNS/DESCRIBE, USE, CREATE CATALOG, DROP CATALOG) are answered here.
package io.hops.stubs.trino;

import org.h2.Driver;
import org.json.JSONArray;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The loaded catalogs. A catalog's database lives while the catalog is loaded: a connection is
 * held open for it from load to unload, and the database is dropped when no coordinator stand-in
 * of this process has the catalog loaded any more (two stand-ins with a catalog of the same name
 * share its data, as two coordinators of one cluster share their data sources). Identifiers are
 * lower case, as in Trino; a session without a catalog runs on {@value #SYSTEM}. Statements run
 * as a database user without admin rights, so they reach no file, Java code or other database.
 */
final class Catalogs {

  static final String SYSTEM = "system";
  /** Result rows a query may have; more fail it, as a coordinator out of memory would. */
  static final int MAX_ROWS = 1_000_000;

  /** The owner of the catalog databases. */
  private static final String ADMIN = "sa";
  /**
   * The user statements run as: it may create, change and drop schemas and their objects, but not
   * what needs the database's admin rights (Java functions, files, linked tables, settings).
   */
  private static final String SESSION_USER = "trino";
  private static final Logger LOGGER = Logger.getLogger(Catalogs.class.getName());
  private static final Pattern CATALOG_NAME = Pattern.compile("[a-z0-9_][a-z0-9_-]*");
  private static final String IDENT = "(\"(?:[^\"]|\"\")+\"|[A-Za-z_][A-Za-z0-9_]*)";
  /**
   * Only a bare LIKE pattern is matched; Trino's SHOW statements also take an ESCAPE clause after
   * it.
   */
  private static final String LIKE = "(?:\\s+LIKE\\s+'((?:[^']|'')*)')?";
  private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
  private static final Pattern SHOW_CATALOGS = Pattern.compile("SHOW\\s+CATALOGS" + LIKE, FLAGS);
  private static final Pattern SHOW_SCHEMAS = Pattern.compile(
    "SHOW\\s+SCHEMAS(?:\\s+(?:FROM|IN)\\s+" + IDENT + ")?" + LIKE, FLAGS);
  private static final Pattern SHOW_TABLES = Pattern.compile(
    "SHOW\\s+TABLES(?:\\s+(?:FROM|IN)\\s+" + IDENT + "(?:\\s*\\.\\s*" + IDENT + ")?)?" + LIKE, FLAGS);
  private static final Pattern SHOW_COLUMNS = Pattern.compile("(?:SHOW\\s+COLUMNS\\s+(?:FROM|IN)|DESCRIBE|DESC)\\s+"
    + IDENT + "(?:\\s*\\.\\s*" + IDENT + ")?(?:\\s*\\.\\s*" + IDENT + ")?", FLAGS);
  private static final Pattern USE = Pattern.compile("USE\\s+" + IDENT + "(?:\\s*\\.\\s*" + IDENT + ")?", FLAGS);
  private static final Pattern CREATE_CATALOG = Pattern.compile(
    "CREATE\\s+CATALOG\\s+(IF\\s+NOT\\s+EXISTS\\s+)?" + IDENT + "\\s+USING\\s+" + IDENT
      + "(?:\\s+COMMENT\\s+'(?:[^']|'')*')?(?:\\s+AUTHORIZATION\\s+\\S+)?(?:\\s+WITH\\s*\\((.*)\\))?", FLAGS);
  private static final Pattern DROP_CATALOG = Pattern.compile(
    "DROP\\s+CATALOG\\s+(IF\\s+EXISTS\\s+)?" + IDENT + "(?:\\s+(?:CASCADE|RESTRICT))?", FLAGS);
  private static final Pattern CREATE_TABLE_AS = Pattern.compile("\\bAS\\s*\\(?\\s*(?:SELECT|WITH|VALUES|TABLE)\\b",
    Pattern.CASE_INSENSITIVE);
  private static final Pattern STRING_LITERAL = Pattern.compile("'(?:[^']|'')*'");
  private static final Pattern QUALIFIED_NAME = Pattern.compile("(?<![\\w.\"])" + IDENT + "\\s*\\.\\s*" + IDENT
    + "\\s*\\.\\s*" + IDENT);
  private static final Pattern LEADING_COMMENT = Pattern.compile("^(?:\\s+|--[^\\n]*(?:\\n|$)|/\\*.*?\\*/)+",
    Pattern.DOTALL);

  /** Open connections holding the databases of the loaded catalogs. */
  private final Map<String, Connection> loaded = new TreeMap<>();
  private final Driver driver = new Driver();

  /** The names of the loaded catalogs, sorted. */
  synchronized Set<String> names() {
    return new TreeSet<>(loaded.keySet());
  }

  synchronized boolean isLoaded(String name) {
    return loaded.containsKey(name);
  }

  /**
   * Loads the catalog, making its database if no stand-in has it.
   *
   * @return false when it was loaded already
   */
  synchronized boolean load(String name) throws SQLException {
    if (loaded.containsKey(name)) {
      return false;
    }
    Connection keeper = connect(name, ADMIN);
    try (Statement s = keeper.createStatement()) {
      s.execute("CREATE USER IF NOT EXISTS " + SESSION_USER + " PASSWORD '" + SESSION_USER + "'");
      s.execute("GRANT ALTER ANY SCHEMA TO " + SESSION_USER);
    } catch (SQLException e) {
      close(keeper);
      throw e;
    }
    loaded.put(name, keeper);
    return true;
  }

  /**
   * Unloads the catalog.
   *
   * @return false when it was not loaded
   */
  synchronized boolean unload(String name) {
    Connection keeper = loaded.remove(name);
    if (keeper == null) {
      return false;
    }
    close(keeper);
    return true;
  }

  /**
   * Makes the given catalogs the loaded ones: the others are unloaded, and those loaded already
   * keep their data.
   */
  synchronized void reset(Collection<String> names) {
    Set<String> wanted = new TreeSet<>();
    for (String name : names) {
      String catalog = name.toLowerCase(Locale.ROOT);
      if (CATALOG_NAME.matcher(catalog).matches()) {
        wanted.add(catalog);
      } else {
        LOGGER.log(Level.WARNING, "Not loading catalog \"{0}\": not a catalog name", name);
      }
    }
    for (String catalog : names()) {
      if (!wanted.contains(catalog)) {
        unload(catalog);
      }
    }
    for (String catalog : wanted) {
      try {
        load(catalog);
      } catch (SQLException e) {
        LOGGER.log(Level.WARNING, "Cannot load catalog " + catalog, e);
      }
    }
  }

  synchronized void closeAll() {
    loaded.values().forEach(Catalogs::close);
    loaded.clear();
  }

  /**
   * Runs the query's statement in its session.
   *
   * @throws QueryFailure with the Trino error of a failed statement
   */
  StatementResult execute(TrinoQuery query) throws QueryFailure {
    String sql = strip(query.getSql());
    try {
      Matcher m;
      if ((m = SHOW_CATALOGS.matcher(sql)).matches()) {
        return list("Catalog", names(), m.group(1));
      }
      if ((m = CREATE_CATALOG.matcher(sql)).matches()) {
        // The connector after USING and the WITH, COMMENT and AUTHORIZATION parts are matched but
        // ignored: every catalog here becomes an empty H2 database, where Trino would set up the
        // named connector with those properties.
        return createCatalog(identifier(m.group(2)), m.group(1) != null);
      }
      if ((m = DROP_CATALOG.matcher(sql)).matches()) {
        return dropCatalog(identifier(m.group(2)), m.group(1) != null);
      }
      if ((m = SHOW_SCHEMAS.matcher(sql)).matches()) {
        return showSchemas(query, m.group(1) == null ? sessionCatalog(query) : identifier(m.group(1)), m.group(2));
      }
      if ((m = SHOW_TABLES.matcher(sql)).matches()) {
        return showTables(query, m);
      }
      if ((m = SHOW_COLUMNS.matcher(sql)).matches()) {
        return showColumns(query, m);
      }
      if ((m = USE.matcher(sql)).matches()) {
        return use(query, m);
      }
      return run(query, sql);
    } catch (SQLException e) {
      throw new QueryFailure(QueryError.of(e, query.getSql()));
    }
  }

  private StatementResult createCatalog(String name, boolean ifNotExists) throws QueryFailure, SQLException {
    if (!CATALOG_NAME.matcher(name).matches()) {
      throw new QueryFailure(QueryError.genericUser("Invalid catalog name: " + name));
    }
    if (!load(name) && !ifNotExists) {
      throw new QueryFailure(QueryError.alreadyExists("Catalog '" + name + "' already exists"));
    }
    return done("CREATE CATALOG", null, null);
  }

  private StatementResult dropCatalog(String name, boolean ifExists) throws QueryFailure {
    if (!unload(name) && !ifExists) {
      throw new QueryFailure(QueryError.catalogNotFound(name));
    }
    return done("DROP CATALOG", null, null);
  }

  private StatementResult showSchemas(TrinoQuery query, String catalog, String like)
    throws QueryFailure, SQLException {
    List<String> schemas = new ArrayList<>();
    try (Connection c = open(catalog);
         Statement s = c.createStatement()) {
      if (!query.attach(s)) {
        throw new QueryFailure(QueryError.canceled());
      }
      try (ResultSet rs = s.executeQuery("SELECT schema_name FROM information_schema.schemata")) {
        while (rs.next()) {
          schemas.add(rs.getString(1));
        }
      }
    }
    return list("Schema", schemas, like);
  }

  private StatementResult showTables(TrinoQuery query, Matcher m) throws QueryFailure, SQLException {
    String catalog;
    String schema;
    if (m.group(2) != null) {
      catalog = identifier(m.group(1));
      schema = identifier(m.group(2));
    } else {
      catalog = sessionCatalog(query);
      schema = m.group(1) != null ? identifier(m.group(1)) : sessionSchema(query);
    }
    List<String> tables = new ArrayList<>();
    try (Connection c = open(catalog)) {
      useSchema(c, catalog, schema);
      try (Statement s = c.createStatement()) {
        if (!query.attach(s)) {
          throw new QueryFailure(QueryError.canceled());
        }
        try (ResultSet rs = s.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = '"
          + schema.replace("'", "''") + "'")) {
          while (rs.next()) {
            tables.add(rs.getString(1));
          }
        }
      }
    }
    return list("Table", tables, m.group(3));
  }

  private StatementResult showColumns(TrinoQuery query, Matcher m) throws QueryFailure, SQLException {
    String catalog;
    String schema;
    String table;
    if (m.group(3) != null) {
      catalog = identifier(m.group(1));
      schema = identifier(m.group(2));
      table = identifier(m.group(3));
    } else if (m.group(2) != null) {
      catalog = sessionCatalog(query);
      schema = identifier(m.group(1));
      table = identifier(m.group(2));
    } else {
      catalog = sessionCatalog(query);
      schema = sessionSchema(query);
      table = identifier(m.group(1));
    }
    JSONArray columns = new JSONArray()
      .put(TrinoTypes.column("Column", "varchar"))
      .put(TrinoTypes.column("Type", "varchar"))
      .put(TrinoTypes.column("Extra", "varchar"))
      .put(TrinoTypes.column("Comment", "varchar"));
    List<JSONArray> rows = new ArrayList<>();
    try (Connection c = open(catalog)) {
      useSchema(c, catalog, schema);
      try (Statement s = c.createStatement()) {
        if (!query.attach(s)) {
          throw new QueryFailure(QueryError.canceled());
        }
        try (ResultSet rs = s.executeQuery("SELECT * FROM " + quote(schema) + "." + quote(table) + " WHERE 1 = 0")) {
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            // Extra and Comment are always empty here; Trino fills Comment with the column's
            // comment.
            rows.add(new JSONArray().put(rs.getMetaData().getColumnLabel(i))
              .put(TrinoTypes.type(rs.getMetaData(), i)).put("").put(""));
          }
        }
      }
    }
    return StatementResult.rows(columns, rows);
  }

  private StatementResult use(TrinoQuery query, Matcher m) throws QueryFailure, SQLException {
    String catalog = m.group(2) != null ? identifier(m.group(1)) : sessionCatalog(query);
    String schema = identifier(m.group(2) != null ? m.group(2) : m.group(1));
    try (Connection c = open(catalog)) {
      useSchema(c, catalog, schema);
    }
    return done("USE", m.group(2) != null ? catalog : null, schema);
  }

  /**
   * Runs the statement on the database of the catalog its names are qualified with, else on the
   * session catalog's.
   */
  private StatementResult run(TrinoQuery query, String sql) throws QueryFailure, SQLException {
    String catalog = referencedCatalog(sql);
    if (catalog == null) {
      catalog = query.getCatalog() == null ? SYSTEM : query.getCatalog();
    }
    try (Connection c = open(catalog)) {
      if (query.getSchema() != null) {
        useSchema(c, catalog, query.getSchema());
      }
      try (Statement s = c.createStatement()) {
        if (!query.attach(s)) {
          throw new QueryFailure(QueryError.canceled());
        }
        // The statement text runs in H2's SQL dialect, not Trino's, so functions and syntax follow
        // H2.
        if (s.execute(sql)) {
          try (ResultSet rs = s.getResultSet()) {
            return read(rs);
          }
        }
        long count = s.getLargeUpdateCount();
        String updateType = updateType(sql);
        if (isDataChange(updateType) || "CREATE TABLE".equals(updateType) && CREATE_TABLE_AS.matcher(sql).find()) {
          return new StatementResult(new JSONArray().put(TrinoTypes.column("rows", "bigint")),
            List.of(new JSONArray().put(Math.max(count, 0))), updateType, Math.max(count, 0), null, null);
        }
        return done(updateType, null, null);
      }
    }
  }

  /**
   * The loaded catalog the statement's three-part names ({@code catalog.schema.table}) start with,
   * or null when it has none; names of two catalogs in one statement are not supported.
   */
  private String referencedCatalog(String sql) throws QueryFailure {
    Matcher m = QUALIFIED_NAME.matcher(STRING_LITERAL.matcher(sql).replaceAll("''"));
    String found = null;
    while (m.find()) {
      String name = identifier(m.group(1));
      if (isLoaded(name)) {
        // Trino can join tables of several catalogs in one statement; here a statement runs on one
        // catalog's database only, so naming a second loaded catalog fails.
        if (found != null && !found.equals(name)) {
          throw new QueryFailure(QueryError.user(13, "NOT_SUPPORTED",
            "A statement may use one catalog only, not " + found + " and " + name));
        }
        found = name;
      }
    }
    return found;
  }

  private static StatementResult read(ResultSet rs) throws SQLException, QueryFailure {
    JSONArray columns = TrinoTypes.columns(rs.getMetaData());
    String[] types = new String[columns.length()];
    for (int i = 0; i < types.length; i++) {
      types[i] = columns.getJSONObject(i).getString("type");
    }
    // Every row is read before the result is returned, where Trino hands results out page by page.
    List<JSONArray> rows = new ArrayList<>();
    while (rs.next()) {
      if (rows.size() == MAX_ROWS) {
        throw new QueryFailure(QueryError.tooManyRows(MAX_ROWS));
      }
      JSONArray row = new JSONArray();
      for (int i = 0; i < types.length; i++) {
        row.put(TrinoTypes.value(rs, i + 1, types[i]));
      }
      rows.add(row);
    }
    return StatementResult.rows(columns, rows);
  }

  /** A statement without rows: Trino answers the boolean column "result" with one row, true. */
  private static StatementResult done(String updateType, String setCatalog, String setSchema) {
    return new StatementResult(new JSONArray().put(TrinoTypes.column("result", "boolean")),
      List.of(new JSONArray().put(true)), updateType, null, setCatalog, setSchema);
  }

  /** The sorted names matching the LIKE pattern, as one varchar column. */
  private static StatementResult list(String column, Collection<String> names, String like) {
    Pattern pattern = like == null ? null : likePattern(like.replace("''", "'"));
    List<JSONArray> rows = new ArrayList<>();
    for (String name : new TreeSet<>(names)) {
      if (pattern == null || pattern.matcher(name).matches()) {
        rows.add(new JSONArray().put(name));
      }
    }
    return StatementResult.rows(new JSONArray().put(TrinoTypes.column(column, "varchar")), rows);
  }

  private static Pattern likePattern(String like) {
    StringBuilder regex = new StringBuilder();
    for (char c : like.toCharArray()) {
      if (c == '%') {
        regex.append(".*");
      } else if (c == '_') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(regex.toString(), Pattern.DOTALL);
  }

  private String sessionCatalog(TrinoQuery query) throws QueryFailure {
    if (query.getCatalog() == null) {
      throw new QueryFailure(QueryError.genericUser("Catalog must be specified when session catalog is not set"));
    }
    return query.getCatalog();
  }

  private static String sessionSchema(TrinoQuery query) throws QueryFailure {
    if (query.getSchema() == null) {
      throw new QueryFailure(QueryError.genericUser("Schema must be specified when session schema is not set"));
    }
    return query.getSchema();
  }

  /** A new connection to a loaded catalog's database. */
  private Connection open(String catalog) throws QueryFailure, SQLException {
    if (!isLoaded(catalog)) {
      throw new QueryFailure(QueryError.catalogNotFound(catalog));
    }
    return connect(catalog, SESSION_USER);
  }

  private Connection connect(String catalog, String user) throws SQLException {
    Properties properties = new Properties();
    properties.setProperty("user", user);
    properties.setProperty("password", ADMIN.equals(user) ? "" : user);
    return driver.connect("jdbc:h2:mem:" + catalog + ";DATABASE_TO_LOWER=TRUE", properties);
  }

  private static void useSchema(Connection c, String catalog, String schema) throws QueryFailure {
    try {
      c.setSchema(schema);
    } catch (SQLException e) {
      throw new QueryFailure(QueryError.schemaNotFound(catalog, schema));
    }
  }

  private static void close(Connection connection) {
    try {
      connection.close();
    } catch (SQLException e) {
      LOGGER.log(Level.FINE, "Closing a catalog database failed", e);
    }
  }

  /** The statement without leading comments and trailing semicolons. */
  static String strip(String sql) {
    String text = LEADING_COMMENT.matcher(sql).replaceFirst("").strip();
    while (text.endsWith(";")) {
      text = text.substring(0, text.length() - 1).strip();
    }
    return text;
  }

  /** An identifier's name: a quoted one unquoted, any in lower case as Trino names are. */
  private static String identifier(String token) {
    if (token.startsWith("\"")) {
      token = token.substring(1, token.length() - 1).replace("\"\"", "\"");
    }
    return token.toLowerCase(Locale.ROOT);
  }

  private static String quote(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  /**
   * The update type Trino gives a statement without rows: the statement's leading keywords, such as
   * {@code INSERT}, {@code CREATE TABLE} or {@code DROP SCHEMA}.
   */
  static String updateType(String sql) {
    String[] words = strip(sql).toUpperCase(Locale.ROOT).split("[\\s(]+");
    if (words.length == 0 || words[0].isEmpty()) {
      return null;
    }
    String first = words[0];
    if (Set.of("CREATE", "DROP", "ALTER", "COMMENT", "GRANT", "REVOKE", "SET", "RESET", "TRUNCATE")
      .contains(first) && words.length > 1) {
      int next = 1;
      if ("OR".equals(words[next]) && words.length > next + 2) {
        next += 2;
      }
      if (("MATERIALIZED".equals(words[next]) || "TEMPORARY".equals(words[next])
        || "LOCAL".equals(words[next]) || "GLOBAL".equals(words[next])) && words.length > next + 1) {
        return first + " " + words[next] + " " + words[next + 1];
      }
      return first + " " + words[next];
    }
    return first;
  }

  /** The query type of a statement, as the UI lists it. */
  static String queryType(String sql) {
    String type = updateType(sql);
    if (type == null) {
      return "SELECT";
    }
    return switch (type) {
      case "SELECT", "WITH", "VALUES", "TABLE" -> "SELECT";
      case "SHOW", "DESCRIBE", "DESC" -> "DESCRIBE";
      case "EXPLAIN" -> "EXPLAIN";
      case "INSERT", "UPDATE", "DELETE", "MERGE", "ANALYZE" -> type;
      default -> "DATA_DEFINITION";
    };
  }

  private static boolean isDataChange(String updateType) {
    return updateType != null && Set.of("INSERT", "UPDATE", "DELETE", "MERGE").contains(updateType);
  }
}
