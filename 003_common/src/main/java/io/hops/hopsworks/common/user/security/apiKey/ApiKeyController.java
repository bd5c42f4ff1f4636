package io.hops.hopsworks.common.user.security.apiKey;

import io.hops.hopsworks.api.auth.key.ApiKeyFacade;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiKey;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;
import io.hops.hopsworks.persistence.entity.user.security.ua.UserAccountStatus;
import io.hops.hopsworks.restutils.RESTCodes;
import org.apache.commons.codec.digest.DigestUtils;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * API keys: a key is {@code <prefix>.<secret>}; the database holds the prefix and the SHA-256 hash
 * of the salt and the secret.
 */
@Stateless
public class ApiKeyController {

  private static final Logger LOGGER = Logger.getLogger(ApiKeyController.class.getName());

  /**
   * 62 characters. A 64-character secret therefore has 62^64 possible values, about 381 bits.
   */
  private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final int PREFIX_LENGTH = 16;
  private static final int SECRET_LENGTH = 64;
  private static final int SALT_LENGTH = 64;
  private static final int MAX_NAME_LENGTH = 255;
  /**
   * Shared by every call. SecureRandom can be used from many threads at once.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  @EJB
  private ApiKeyFacade apiKeyFacade;

  /**
   * The stored key the presented one matches, or null when none does or its user's account is not
   * active.
   */
  public ApiKey getApiKey(String key) {
    // indexOf finds the first dot. In "abc.d.e" the prefix is "abc" and the secret is "d.e".
    int dot = key == null ? -1 : key.indexOf('.');
    // Refuses a key with no dot (-1) and a key with an empty prefix such as ".secret" (0).
    if (dot <= 0) {
      return null;
    }
    ApiKey apiKey = apiKeyFacade.findByPrefix(key.substring(0, dot)).orElse(null);
    // A key whose user is not active is refused before its hash is computed.
    if (apiKey == null || apiKey.getUser().getStatus() != UserAccountStatus.ACTIVATED_ACCOUNT) {
      return null;
    }
    String hash = hash(apiKey.getSalt(), key.substring(dot + 1));
    // MessageDigest.isEqual takes the same time wherever the two hashes differ. The compare time
    // therefore says nothing about how much of the hash matched.
    return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
      apiKey.getSecret().getBytes(StandardCharsets.UTF_8)) ? apiKey : null;
  }

  /**
   * Creates a key of the user with the given name and scopes, and answers it, {@code <prefix>.<secret>}:
   * this is the only time the secret is known, since only its salted hash is stored. A reserved key
   * is one the platform makes for a workload, not one the user made.
   *
   * @throws ApiKeyException when the name is blank or longer than 255 characters, or the user has a
   *   key of that name already
   */
  public String createNewKey(Users user, String keyName, Set<ApiScope> scopes, boolean reserved)
    throws ApiKeyException {
    // The name must have 1 to 255 characters and must not be blank. "   " is refused.
    if (keyName == null || keyName.isBlank() || keyName.length() > MAX_NAME_LENGTH) {
      throw new ApiKeyException(RESTCodes.UserErrorCode.API_KEY_NAME_INVALID, Level.FINE,
        "An API key name must have 1 to " + MAX_NAME_LENGTH + " characters", "Key name: " + keyName, null);
    }
    if (apiKeyFacade.findByUserAndName(user, keyName).isPresent()) {
      throw new ApiKeyException(RESTCodes.UserErrorCode.API_KEY_NAME_EXISTS, Level.FINE,
        "An API key named " + keyName + " already exists", "User " + user.getUsername() + ", key " + keyName, null);
    }
    String prefix;
    // Draws again until no stored key has this prefix. getApiKey finds keys by prefix, so each
    // prefix must be unique. There are 62^16 possible prefixes.
    do {
      prefix = randomString(PREFIX_LENGTH);
    } while (apiKeyFacade.findByPrefix(prefix).isPresent());
    String secret = randomString(SECRET_LENGTH);
    // A fresh salt for each key, so two keys with the same secret still store different hashes.
    String salt = randomString(SALT_LENGTH);
    // Only the prefix, the salt and the hash are stored. A null scope set is saved as an empty
    // set.
    apiKeyFacade.save(new ApiKey(user, keyName, prefix, hash(salt, secret), salt, new Date(), reserved,
      scopes == null ? Set.of() : scopes));
    LOGGER.log(Level.FINE, "Created {0}API key {1} of user {2}",
      new Object[]{reserved ? "reserved " : "", keyName, user.getUsername()});
    return prefix + "." + secret;
  }

  /**
   * Deletes the user's key of that name. A key that is not there is nothing to delete: it raises an
   * error only when failIfMissing is set, so that cleanups that may run twice can pass false.
   *
   * @throws ApiKeyException when the key is not there and failIfMissing is set
   */
  public void deleteKey(Users user, String keyName, boolean failIfMissing) throws ApiKeyException {
    ApiKey apiKey = apiKeyFacade.findByUserAndName(user, keyName).orElse(null);
    if (apiKey == null) {
      if (failIfMissing) {
        throw new ApiKeyException(RESTCodes.UserErrorCode.API_KEY_NOT_FOUND, Level.FINE,
          "No API key named " + keyName, "User " + user.getUsername() + ", key " + keyName, null);
      }
      return;
    }
    apiKeyFacade.remove(apiKey);
    LOGGER.log(Level.FINE, "Deleted API key {0} of user {1}", new Object[]{keyName, user.getUsername()});
  }

  private static String hash(String salt, String secret) {
    // The salt goes first. The result is 64 lowercase hex characters, and getApiKey compares
    // against that exact form.
    return DigestUtils.sha256Hex(salt + secret);
  }

  private static String randomString(int length) {
    StringBuilder value = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      value.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
    }
    return value.toString();
  }
}
