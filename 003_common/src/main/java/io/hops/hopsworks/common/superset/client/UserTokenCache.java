/*
 * Keeps per-username Superset client tokens in two in-memory Guava caches. The first holds an
 * access token together with its refresh token, CSRF token and session id. The second holds a
 * separate session-token record. Entries in the first cache are never changed in place:
 * putUserToken, refreshUserToken and putUserCsrfToken each store a new CachedToken, and the last
 * two copy the fields they do not replace from the existing entry. getUserToken drops an entry
 * once its refresh token is within a minute of expiry. The singleton uses bean-managed concurrency
 * with no locking of its own, so concurrent access relies on the Guava caches.
 */
package io.hops.hopsworks.common.superset.client;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NEVER)
public class UserTokenCache {

  /**
   * Caps each cache at 5000 usernames, and Guava evicts entries beyond this.
   */
  private final static long USER_TOKEN_CACHE_MAX_SIZE = 5000L;
  private final static int REFRESH_TOKEN_EXPIRES_DAYS = 30;

  private Cache<String, CachedToken> userTokenCache;
  private Cache<String, CachedSessionToken> userSessionTokenCache;

  @PostConstruct
  public void init() {
    // Entries expire 29 days after being written, one day under the 30-day fallback lifetime given
    // to refresh tokens without an exp claim, so the cache drops them before that fallback runs
    // out.
    userTokenCache = CacheBuilder.newBuilder()
        .maximumSize(USER_TOKEN_CACHE_MAX_SIZE)
        .expireAfterWrite(REFRESH_TOKEN_EXPIRES_DAYS - 1, TimeUnit.DAYS)
        .build();
    // Session tokens get a fixed 24-hour lifetime from write, and nothing checks them on read
    // beyond this.
    userSessionTokenCache = CacheBuilder.newBuilder()
        .maximumSize(USER_TOKEN_CACHE_MAX_SIZE)
        .expireAfterWrite(Duration.ofHours(24))
        .build();
  }

  /**
   * Returns null when no entry exists or when its refresh token counts as expired. The expired
   * entry is also evicted, so later lookups miss at once.
   */
  public CachedToken getUserToken(String username) {
    CachedToken cachedToken = userTokenCache.getIfPresent(username);
    if (cachedToken == null) {
      return null;
    }
    if (cachedToken.isExpired()) {
      userTokenCache.invalidate(username);
      return null;
    }
    return cachedToken;
  }

  public void invalidateUserToken(String username) {
    userTokenCache.invalidate(username);
  }

  public CachedSessionToken getUserSessionToken(String username) {
    return userSessionTokenCache.getIfPresent(username);
  }

  public CachedToken putUserToken(String username, String token, String refreshToken, String csrfToken,
      String sessionId) {
    CachedToken cachedToken = new CachedToken(token, refreshToken, csrfToken, sessionId);
    userTokenCache.put(username, cachedToken);
    return cachedToken;
  }

  /**
   * Stores a new entry with the new access token and the old refresh token, CSRF token and session
   * id. The refresh token is decoded again, and the write restarts the 29-day cache timer.
   */
  public void refreshUserToken(String username, CachedToken cachedToken, String token) {
    userTokenCache.put(username, new CachedToken(token, cachedToken.getRefreshToken(), cachedToken.getCsrfToken(),
      cachedToken.getSessionId()));
  }

  /**
   * Returns null and stores nothing when no entry is cached for the user. Unlike getUserToken, it
   * does not check expiry before copying the entry.
   */
  public CachedToken putUserCsrfToken(String username, String csrfToken, String sessionId) {
    CachedToken cachedToken = userTokenCache.getIfPresent(username);
    if (cachedToken == null) {
      return null;
    }
    CachedToken updated = new CachedToken(cachedToken.getToken(), cachedToken.getRefreshToken(), csrfToken, sessionId);
    userTokenCache.put(username, updated);
    return updated;
  }

  public CachedSessionToken putUserSessionToken(String username, CachedSessionToken sessionToken) {
    userSessionTokenCache.put(username, sessionToken);
    return sessionToken;
  }

  public static class CachedSessionToken {
    private String token;
    private String csrfToken;
    private String sessionId;

    CachedSessionToken(String token, String csrfToken, String sessionId) {
      this.token = token;
      this.csrfToken = csrfToken;
      this.sessionId = sessionId;
    }

    public String getToken() {
      return token;
    }

    public void setToken(String token) {
      this.token = token;
    }

    public String getCsrfToken() {
      return csrfToken;
    }

    public void setCsrfToken(String csrfToken) {
      this.csrfToken = csrfToken;
    }

    public String getSessionId() {
      return sessionId;
    }

    public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
    }
  }

  public static class CachedToken {
    private String token;
    private final String refreshToken;
    private final Instant refreshTokenExpiry;
    private String csrfToken;
    private String sessionId;

    /**
     * JWT.decode parses without verifying the signature, and a refreshToken that is not a
     * well-formed JWT makes this constructor throw.
     */
    CachedToken(String token, String refreshToken, String csrfToken, String sessionId) {
      this.token = token;
      this.refreshToken = refreshToken;

      // Decode JWT to get expiry
      DecodedJWT jwt = JWT.decode(refreshToken);
      // Without an exp claim, expiry falls back to 30 days from construction. Because
      // refreshUserToken and putUserCsrfToken rebuild the object, each such call moves that
      // fallback forward.
      this.refreshTokenExpiry = jwt.getExpiresAt() != null
          ? jwt.getExpiresAt().toInstant()
          : Instant.now().plus(REFRESH_TOKEN_EXPIRES_DAYS, ChronoUnit.DAYS);

      this.csrfToken = csrfToken;
      this.sessionId = sessionId;
    }

    public boolean isExpired() {
      // Counts the token as expired 60 seconds early: with an expiry of 12:00:00, it is treated as
      // expired from just after 11:59:00.
      return Instant.now().isAfter(refreshTokenExpiry.minusSeconds(60)); // 1-min margin
    }

    public void setToken(String token) {
      this.token = token;
    }

    public String getToken() {
      return token;
    }

    public String getRefreshToken() {
      return refreshToken;
    }

    public Instant getRefreshTokenExpiry() {
      return refreshTokenExpiry;
    }

    public String getSessionId() {
      return sessionId;
    }

    public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
    }

    public String getCsrfToken() {
      return csrfToken;
    }

    public void setCsrfToken(String csrfToken) {
      this.csrfToken = csrfToken;
    }
  }

}
