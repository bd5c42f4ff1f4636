package io.hops.stubs.signin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for sign-in, which this backend does not hold: mints an API token for a seeded user, signed
 * with the application's own signing key from the database (made here when the application has not
 * made it yet), with the claims the application's token filter checks. Usage:
 * {@code TokenMinter <username> [audience]} (audience api by default); prints the token.
 */
public class TokenMinter {

  public static final String JDBC_URL = "jdbc:mariadb://127.0.0.1:3306/hopsworks";
  private static final String DB_USER = "hopsworks";
  private static final String DB_PASSWORD = "hopsworks";
  private static final long LIFETIME_MS = 3_600_000L;

  public static void main(String[] args) throws SQLException {
    if (args.length < 1 || args.length > 2) {
      System.err.println("usage: TokenMinter <username> [audience]");
      System.exit(2);
    }
    System.out.println(mint(args[0], args.length == 2 ? args[1] : "api"));
  }

  /**
   * A token of the user for the audience, valid for an hour.
   */
  public static String mint(String username, String audience) throws SQLException {
    // Unlike the application's sign-in, which checks the password and the account's status, this
    // reads only the user's groups, so any seeded user with a role gets a token.
    try (Connection db = DriverManager.getConnection(JDBC_URL, DB_USER, DB_PASSWORD)) {
      String issuer = variable(db, "jwt_issuer_key");
      String keyName = variable(db, "jwt_signing_key_name");
      String algorithm = variable(db, "jwt_signature_algorithm");
      byte[] secret = Base64.getDecoder().decode(signingKey(db, keyName));
      Date now = new Date();
      return JWT.create()
        .withKeyId(keyName)
        .withIssuer(issuer)
        .withAudience(audience)
        .withSubject(username)
        .withIssuedAt(now)
        .withNotBefore(now)
        .withExpiresAt(new Date(now.getTime() + LIFETIME_MS))
        .withJWTId(UUID.randomUUID().toString())
        .withClaim("renewable", false)
        .withClaim("roles", roles(db, username))
        .sign(switch (algorithm) {
          case "HS256" -> Algorithm.HMAC256(secret);
          case "HS384" -> Algorithm.HMAC384(secret);
          default -> Algorithm.HMAC512(secret);
        });
    }
  }

  private static String variable(Connection db, String id) throws SQLException {
    try (PreparedStatement q = db.prepareStatement("SELECT value FROM variables WHERE id = ?")) {
      q.setString(1, id);
      try (ResultSet rs = q.executeQuery()) {
        if (!rs.next()) {
          throw new IllegalStateException("The seed data sets no variable " + id);
        }
        return rs.getString(1);
      }
    }
  }

  private static String signingKey(Connection db, String name) throws SQLException {
    byte[] secret = new byte[64];
    new SecureRandom().nextBytes(secret);
    try (PreparedStatement insert = db.prepareStatement(
      "INSERT IGNORE INTO jwt_signing_key (name, secret, created_on) VALUES (?, ?, NOW())")) {
      insert.setString(1, name);
      insert.setString(2, Base64.getEncoder().encodeToString(secret));
      insert.executeUpdate();
    }
    try (PreparedStatement q = db.prepareStatement("SELECT secret FROM jwt_signing_key WHERE name = ?")) {
      q.setString(1, name);
      try (ResultSet rs = q.executeQuery()) {
        rs.next();
        return rs.getString(1);
      }
    }
  }

  private static List<String> roles(Connection db, String username) throws SQLException {
    List<String> roles = new ArrayList<>();
    try (PreparedStatement q = db.prepareStatement("SELECT g.group_name FROM users u JOIN user_group ug ON "
      + "ug.uid = u.uid JOIN bbc_group g ON g.gid = ug.gid WHERE u.username = ?")) {
      q.setString(1, username);
      try (ResultSet rs = q.executeQuery()) {
        while (rs.next()) {
          roles.add(rs.getString(1));
        }
      }
    }
    if (roles.isEmpty()) {
      throw new IllegalArgumentException("No seeded user " + username + " with a role");
    }
    return roles;
  }
}
