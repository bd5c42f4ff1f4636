// Stand-in for the RonDB management server of one region, as far as the platform talks to it: the
// quota commands of its line protocol over TCP (set, alter, get, drop and list quotas).
package io.hops.stubs.rondb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on 127.0.0.1. A command is a line naming it, {@code key: value} lines and an empty line; a
 * connection may send several. Each command is answered with a heading line ({@code <command> reply})
 * and a {@code result:} line, {@code Ok} or the error's text followed by an {@code error_code:} line:
 * <ul>
 *   <li>{@code set quotas}, {@code alter quotas}, {@code drop quotas} ({@code database} and, for set and
 *   alter, the six quotas {@code rate_per_sec}, {@code in_memory_size} (MB), {@code on_disk_size} (GB),
 *   {@code max_transaction_size}, {@code max_parallel_transactions}, {@code max_parallel_complex_queries}):
 *   the heading, the result and an empty line. Set creates or replaces the database's quotas, alter
 *   replaces existing ones, drop removes them; each set or alter raises the quotas' version;</li>
 *   <li>{@code get quotas} ({@code database}) and {@code list quotas} ({@code nextDatabaseId}, optional):
 *   the heading, the result, {@code num_rows: <n>} (list also {@code next_database_id:}, 0 on the last
 *   page, and the {@code columns:}), an empty line, the n data rows and an empty line. Get's rows are
 *   {@code Database Quotas for <database>} and one {@code <Name> = <value>} line per value; list's rows
 *   are one line per database with quotas, from the given database id on, at most {@value #PAGE_SIZE}.</li>
 * </ul>
 * Errors: {@value #QUOTA_NOT_FOUND} when the database has no quotas (alter, get, drop),
 * {@value #NO_SUCH_DATABASE} for a database the cluster does not hold ({@link #addDatabase}),
 * {@value #BAD_COMMAND} for an unknown command or a missing or non-numeric value. Only
 * {@value #QUOTA_NOT_FOUND} has a meaning for the platform's client; the other two codes are this
 * stand-in's own. The databases and their quotas are kept in memory.
 */
public class ManagementServerStandIn {

  public static final int PORT = 18310;
  /** The port of the management server of the secondary region. */
  public static final int SECONDARY_PORT = 18311;
  public static final int QUOTA_NOT_FOUND = 709;
  public static final int NO_SUCH_DATABASE = 710;
  public static final int BAD_COMMAND = 711;
  private static final int PAGE_SIZE = 100;
  private static final String[] QUOTA_KEYS = {"rate_per_sec", "in_memory_size", "on_disk_size",
    "max_transaction_size", "max_parallel_transactions", "max_parallel_complex_queries"};

  private final int port;
  private final ServerSocket server;
  /** The cluster's databases by name, with their ids. */
  private final Map<String, Integer> databases = new LinkedHashMap<>();
  private final Map<String, Quotas> quotas = new HashMap<>();
  private int nextId = 1;

  private record Quotas(int[] values, long version) {
  }

  private record Reply(String result, Integer errorCode, List<String> header, List<String> rows) {
    static Reply ok() {
      return new Reply("Ok", null, List.of(), null);
    }

    static Reply error(String result, int errorCode) {
      return new Reply(result, errorCode, List.of(), null);
    }
  }

  public ManagementServerStandIn(int port) throws IOException {
    this.port = port;
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
  }

  public ManagementServerStandIn start() {
    Thread acceptor = new Thread(this::accept, "rondb-mgmd-" + port);
    acceptor.setDaemon(true);
    acceptor.start();
    return this;
  }

  public void stop() throws IOException {
    server.close();
  }

  /** A database of the cluster, which may be given quotas; it gets the next database id. */
  public synchronized ManagementServerStandIn addDatabase(String name) {
    databases.computeIfAbsent(name, key -> nextId++);
    return this;
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Socket socket = server.accept();
        Thread connection = new Thread(() -> serve(socket), "rondb-mgmd-" + port + "-session");
        connection.setDaemon(true);
        connection.start();
      } catch (IOException e) {
        // closed
      }
    }
  }

  private void serve(Socket socket) {
    try (socket;
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
      String line;
      while ((line = in.readLine()) != null) {
        if (line.isBlank()) {
          continue;
        }
        String command = line.trim();
        Map<String, String> parameters = new HashMap<>();
        String malformed = null;
        while ((line = in.readLine()) != null && !line.isBlank()) {
          int colon = line.indexOf(':');
          if (colon <= 0) {
            malformed = line.trim();
          } else {
            parameters.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
          }
        }
        Reply reply = malformed != null ? Reply.error("Not a parameter: " + malformed, BAD_COMMAND)
          : answer(command, parameters);
        out.write(format(command, reply));
        out.flush();
      }
    } catch (IOException e) {
      // the client went away
    }
  }

  private synchronized Reply answer(String command, Map<String, String> parameters) {
    if ("list quotas".equals(command)) {
      return list(parameters.get("nextDatabaseId"));
    }
    if (!List.of("set quotas", "alter quotas", "get quotas", "drop quotas").contains(command)) {
      return Reply.error("Unknown command: " + command, BAD_COMMAND);
    }
    String database = parameters.get("database");
    if (database == null || database.isEmpty()) {
      return Reply.error("Missing database", BAD_COMMAND);
    }
    if (!databases.containsKey(database)) {
      return Reply.error("No such database: " + database, NO_SUCH_DATABASE);
    }
    Quotas current = quotas.get(database);
    if (current == null && !"set quotas".equals(command)) {
      return Reply.error("No quotas set for database " + database, QUOTA_NOT_FOUND);
    }
    switch (command) {
      case "get quotas":
        return get(database, current);
      case "drop quotas":
        quotas.remove(database);
        return Reply.ok();
      default:
        int[] values = new int[QUOTA_KEYS.length];
        for (int i = 0; i < QUOTA_KEYS.length; i++) {
          try {
            values[i] = Integer.parseInt(parameters.getOrDefault(QUOTA_KEYS[i], ""));
          } catch (NumberFormatException e) {
            return Reply.error("Invalid value of " + QUOTA_KEYS[i] + ": " + parameters.get(QUOTA_KEYS[i]),
              BAD_COMMAND);
          }
        }
        quotas.put(database, new Quotas(values, current == null ? 1 : current.version() + 1));
        return Reply.ok();
    }
  }

  private Reply get(String database, Quotas current) {
    int[] values = current.values();
    List<String> rows = List.of("Database Quotas for " + database,
      "Database Id = " + databases.get(database),
      "Database Version = " + current.version(),
      "Rate Per Sec = " + values[0],
      "In Memory Size = " + values[1] + " MB",
      "Disk Space Size = " + values[2] + " GB",
      "Max Transaction Size = " + values[3],
      "Max Parallel Transactions = " + values[4],
      "Max Parallel Complex Queries = " + values[5]);
    return new Reply("Ok", null, List.of(), rows);
  }

  private Reply list(String nextDatabaseId) {
    int from;
    try {
      from = nextDatabaseId == null ? 0 : Integer.parseInt(nextDatabaseId);
    } catch (NumberFormatException e) {
      return Reply.error("Invalid value of nextDatabaseId: " + nextDatabaseId, BAD_COMMAND);
    }
    List<String> rows = new ArrayList<>();
    int next = 0;
    for (Map.Entry<String, Integer> database : databases.entrySet()) {
      Quotas set = quotas.get(database.getKey());
      if (set == null || database.getValue() < from) {
        continue;
      }
      if (rows.size() == PAGE_SIZE) {
        next = database.getValue();
        break;
      }
      int[] values = set.values();
      rows.add(database.getKey() + " " + database.getValue() + " " + set.version() + " " + values[0] + " " + values[1]
        + " " + values[2] + " " + values[3] + " " + values[4] + " " + values[5]);
    }
    return new Reply("Ok", null, List.of("next_database_id: " + next,
      "columns: database database_id database_version rate_per_sec in_memory_size disk_space_size "
        + "max_transaction_size max_parallel_transactions max_parallel_complex_queries"), rows);
  }

  private static String format(String command, Reply reply) {
    StringBuilder text = new StringBuilder(command).append(" reply\n").append("result: ").append(reply.result())
      .append('\n');
    if (reply.errorCode() != null) {
      text.append("error_code: ").append(reply.errorCode()).append('\n');
    }
    if (reply.rows() == null) {
      return text.append('\n').toString();
    }
    text.append("num_rows: ").append(reply.rows().size()).append('\n');
    reply.header().forEach(line -> text.append(line).append('\n'));
    text.append('\n');
    reply.rows().forEach(row -> text.append(row).append('\n'));
    return text.append('\n').toString();
  }
}
