package io.hops.hopsworks.common.user.security.apiKey;

import io.hops.hopsworks.api.auth.key.ApiKeyFacade;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiKey;
import io.hops.hopsworks.persistence.entity.user.security.ua.UserAccountStatus;
import org.apache.commons.codec.digest.DigestUtils;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

/**
 * API keys: a key is {@code <prefix>.<secret>}; the database holds the prefix and the SHA-256 hash
 * of the salt and the secret.
 */
@Stateless
public class ApiKeyController {

  @EJB
  private ApiKeyFacade apiKeyFacade;

  /**
   * The stored key the presented one matches, or null when none does or its user's account is not
   * active.
   */
  public ApiKey getApiKey(String key) {
    int dot = key == null ? -1 : key.indexOf('.');
    if (dot <= 0) {
      return null;
    }
    ApiKey apiKey = apiKeyFacade.findByPrefix(key.substring(0, dot)).orElse(null);
    if (apiKey == null || apiKey.getUser().getStatus() != UserAccountStatus.ACTIVATED_ACCOUNT) {
      return null;
    }
    String hash = DigestUtils.sha256Hex(apiKey.getSalt() + key.substring(dot + 1));
    return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
      apiKey.getSecret().getBytes(StandardCharsets.UTF_8)) ? apiKey : null;
  }
}
