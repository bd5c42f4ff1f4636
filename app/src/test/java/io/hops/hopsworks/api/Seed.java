package io.hops.hopsworks.api;

import io.hops.stubs.signin.TokenMinter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The tests' access to the database of the deployed application: loads start/seed.sql, as the start
 * does, and sets settings rows.
 */
public final class Seed {

  private Seed() {
  }

  public static Connection connect() throws SQLException {
    return DriverManager.getConnection(TokenMinter.JDBC_URL, "hopsworks", "hopsworks");
  }

  public static void load() throws SQLException, IOException {
    // The seed.file system property must be set, or Path.of gets null and throws
    // NullPointerException before any connection opens.
    String sql = Files.readString(Path.of(System.getProperty("seed.file")));
    try (Connection db = connect(); Statement st = db.createStatement()) {
      // Whole lines starting with "--" are dropped first, then the text splits only where a
      // semicolon ends a line, so a semicolon inside a line stays in its statement; blank pieces,
      // such as the one after the last statement, are skipped.
      for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
        if (!statement.isBlank()) {
          st.execute(statement);
        }
      }
    }
  }

  /**
   * Sets a row of the variables table; null removes it, so the setting takes its default.
   */
  public static void setVariable(String id, String value) throws SQLException {
    try (Connection db = connect()) {
      // Deleting before inserting replaces the row whether or not it exists, and leaves it absent
      // when value is null.
      try (PreparedStatement delete = db.prepareStatement("DELETE FROM variables WHERE id = ?")) {
        delete.setString(1, id);
        delete.executeUpdate();
      }
      if (value != null) {
        try (PreparedStatement insert = db.prepareStatement("INSERT INTO variables (id, value) VALUES (?, ?)")) {
          insert.setString(1, id);
          insert.setString(2, value);
          insert.executeUpdate();
        }
      }
    }
  }
}
