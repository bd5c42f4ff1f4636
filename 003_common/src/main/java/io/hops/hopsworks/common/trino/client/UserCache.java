/*
 * Keeps two in-memory, per-username string caches in one container-wide singleton: tokens that
 * live 23 hours from their last write, and secrets that live 5 minutes. Each cache has its own
 * get, put and invalidate, and each is capped at 5000 entries, past which Guava evicts entries by
 * itself. Lookups never load missing values, so callers put values after obtaining them elsewhere.
 */
package io.hops.hopsworks.common.trino.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.concurrent.TimeUnit;

/**
 * Bean-managed concurrency means the container adds no locking; concurrent calls go straight to
 * the Guava caches, which handle concurrent access themselves.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NEVER)
public class UserCache {
  // User Token Cache configuration
  private static final long USER_TOKEN_CACHE_MAX_SIZE = 5000;
  private static final long USER_TOKEN_EXPIRATION_DURATION = 23;
  private static final TimeUnit USER_TOKEN_EXPIRATION_UNIT = TimeUnit.HOURS;

  // User Secrets Cache configuration
  private static final long USER_SECRET_CACHE_MAX_SIZE = 5000;
  private static final long USER_SECRET_EXPIRATION_DURATION = 5;
  private static final TimeUnit USER_SECRET_EXPIRATION_UNIT = TimeUnit.MINUTES;

  private Cache<String, String> userSecretsCache;
  private Cache<String, String> userTokenCache;

  /**
   * Both fields are null until the container runs this after construction, so the caches exist
   * only in the container-managed instance.
   */
  @PostConstruct
  public void init() {
    userTokenCache = CacheBuilder.newBuilder()
        .maximumSize(USER_TOKEN_CACHE_MAX_SIZE)
        .expireAfterWrite(USER_TOKEN_EXPIRATION_DURATION, USER_TOKEN_EXPIRATION_UNIT)
        .build();

    userSecretsCache = CacheBuilder.newBuilder()
        .maximumSize(USER_SECRET_CACHE_MAX_SIZE)
        .expireAfterWrite(USER_SECRET_EXPIRATION_DURATION, USER_SECRET_EXPIRATION_UNIT)
        .build();
  }

  public String getUserToken(String username) {
    // Returns null when the token was never stored, was invalidated, or was written more than 23
    // hours ago; reading an entry does not extend its life.
    return userTokenCache.getIfPresent(username);
  }

  public void putUserToken(String username, String token) {
    // A second put for the same username replaces the value and restarts its 23-hour clock.
    userTokenCache.put(username, token);
  }

  public void invalidateUserToken(String username) {
    userTokenCache.invalidate(username);
  }

  public String getUserSecret(String username) {
    return userSecretsCache.getIfPresent(username);
  }

  public void putUserSecret(String username, String secret) {
    userSecretsCache.put(username, secret);
  }

  public void invalidateUserSecret(String username) {
    userSecretsCache.invalidate(username);
  }
}
