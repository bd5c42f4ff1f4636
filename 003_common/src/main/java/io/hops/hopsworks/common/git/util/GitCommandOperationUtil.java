package io.hops.hopsworks.common.git.util;

import io.hops.hopsworks.common.git.BasicAuthSecrets;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.git.config.GitProvider;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the git provider credentials a user stored. They are user secrets, two for each host of a
 * provider: "{prefix}_username_{host}" and "{prefix}_token_{host}", where the prefix is the
 * provider's {@link GitProvider#getSecretPrefix()}, for example "github_token_github.com". The
 * values are stored plain.
 */
@Stateless
public class GitCommandOperationUtil {

  private static final Logger LOGGER = Logger.getLogger(GitCommandOperationUtil.class.getName());

  private static final String TOKEN = "_token_";
  private static final String USERNAME = "_username_";

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  @EJB
  private SecretsController secretsController;

  /**
   * The credentials the user stored for the provider, one per host that has a token: the
   * provider's default host first, then the others by name. A host whose username is missing is
   * still returned, with an empty username (see {@link BasicAuthSecrets#hasCredentials()}); a secret
   * that cannot be read is logged and left out. An empty list when the user stored none.
   */
  public List<BasicAuthSecrets> getAuthenticationSecrets(Users user, GitProvider gitProvider) {
    List<BasicAuthSecrets> secrets = new ArrayList<>();
    // A null user or provider gives an empty list rather than an error.
    if (user == null || gitProvider == null) {
      return secrets;
    }
    String tokenPrefix = gitProvider.getSecretPrefix() + TOKEN;
    List<String> hosts = new ArrayList<>();
    for (String name : findSecretNames(user, tokenPrefix)) {
      // What follows the prefix is the host: "github_token_github.com" gives "github.com". A
      // secret named exactly the prefix has no host and is skipped.
      String host = name.substring(tokenPrefix.length());
      if (!host.isEmpty()) {
        hosts.add(host);
      }
    }
    // false sorts before true, so a host equal to the default host, ignoring case, comes first,
    // and ties fall back to case-sensitive name order. This sort replaces the query's ORDER BY,
    // whose collation may differ.
    hosts.sort(Comparator.comparing((String host) -> !host.equalsIgnoreCase(gitProvider.getDefaultHost()))
        .thenComparing(Comparator.naturalOrder()));

    for (String host : hosts) {
      String token;
      try {
        token = secretsController.get(user, tokenPrefix + host).getPlaintext();
      } catch (UserException e) {
        LOGGER.log(Level.WARNING, "Could not read the " + gitProvider.getProvider() + " token of user "
            + user.getUsername() + " for " + host, e);
        // An unreadable token drops only that host; the other hosts are still returned.
        continue;
      }
      String username = null;
      try {
        username = secretsController.get(user, gitProvider.getSecretPrefix() + USERNAME + host).getPlaintext();
      } catch (UserException e) {
        // A missing username is expected and not logged. username stays null here.
        if (e.getErrorCode() != RESTCodes.UserErrorCode.SECRET_NOT_FOUND) {
          LOGGER.log(Level.WARNING, "Could not read the " + gitProvider.getProvider() + " username of user "
              + user.getUsername() + " for " + host, e);
        }
      }
      secrets.add(new BasicAuthSecrets(username, token, host));
    }
    return secrets;
  }

  /**
   * The names of the user's secrets that start with the prefix; "_" and "%" in the prefix match only
   * themselves.
   */
  private List<String> findSecretNames(Users user, String prefix) {
    // '!' is escaped first so that the escapes added after it are not doubled: "github_token_"
    // gives "github!_token!_%". Unescaped, '_' would match any single character.
    String pattern = prefix.replace("!", "!!").replace("_", "!_").replace("%", "!%") + "%";
    return em.createQuery("SELECT s.id.name FROM Secret s WHERE s.id.uid = :uid AND s.id.name LIKE :pattern "
            + "ESCAPE '!' ORDER BY s.id.name", String.class)
        .setParameter("uid", user.getUid())
        .setParameter("pattern", pattern)
        .getResultList();
  }
}
