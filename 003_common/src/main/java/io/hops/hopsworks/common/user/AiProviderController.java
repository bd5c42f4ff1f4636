/*
 * Manages a user's AI provider records: their settings, an API key kept in the secrets store
 * rather than on the entity, and ordered instruction texts that are either inline or downloaded
 * from HTTPS URLs. createOrUpdate validates the whole DTO first, then finds or builds the entity,
 * stores the key, replaces the instructions (fetching URL ones at once) and merges, each write
 * running in its own new transaction. refreshInstructions re-downloads only URL instructions. URL
 * hosts are checked against loopback, site-local, link-local and wildcard addresses both at
 * validation and right before each fetch. Fetch failures never throw; they leave a bracketed
 * marker as the content, which getMergedInstructions joins like any other text.
 */
package io.hops.hopsworks.common.user;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.dao.user.AiProviderFacade;
import io.hops.hopsworks.common.dao.user.security.secrets.SecretPlaintext;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.exceptions.AiProviderException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.user.AiProvider;
import io.hops.hopsworks.persistence.entity.user.AiProviderInstruction;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;
import io.hops.hopsworks.restutils.RESTCodes;

import org.apache.commons.codec.digest.DigestUtils;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Methods without their own attribute run outside any transaction; the three writing methods
 * override this with REQUIRES_NEW.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class AiProviderController {

  private static final Logger LOGGER = Logger.getLogger(AiProviderController.class.getName());

  /**
   * Timeout in seconds for HTTP requests fetching instructions from URLs.
   */
  private static final int FETCH_TIMEOUT_SECONDS = 10;

  /**
   * Maximum number of characters of instruction content kept from external URLs.
   */
  private static final int MAX_CONTENT_SIZE = 500 * 1024;

  /**
   * Prefix for AI provider secret names.
   */
  private static final String AI_PROVIDER_SECRET_PREFIX = "ai_provider_";

  /**
   * One shared client with a 10-second connect timeout. Redirects are not followed, so a 3xx reply
   * counts as a failed fetch and its target is never contacted.
   */
  private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(FETCH_TIMEOUT_SECONDS))
      .followRedirects(HttpClient.Redirect.NEVER)
      .build();

  @EJB
  private AiProviderFacade aiProviderFacade;

  @EJB
  private SecretsController secretsController;

  /**
   * Get all providers for a user.
   */
  public List<AiProvider> getProviders(Users user) {
    return aiProviderFacade.findByUser(user);
  }

  /**
   * Get enabled providers for a user.
   */
  public List<AiProvider> getEnabledProviders(Users user) {
    return aiProviderFacade.findEnabledByUser(user);
  }

  /**
   * Get a specific provider by name.
   */
  public Optional<AiProvider> getProvider(Users user, String name) {
    return aiProviderFacade.findByUserAndName(user, name);
  }

  /**
   * Create or update a provider.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public AiProvider createOrUpdate(Users user, AiProviderDTO dto) throws AiProviderException {
    // Validate input
    validateDto(dto);

    // The name is the per-user lookup key: a name with no match creates a new provider instead of
    // renaming an existing one.
    Optional<AiProvider> existing = aiProviderFacade.findByUserAndName(user, dto.getName());
    AiProvider provider;

    if (existing.isPresent()) {
      provider = existing.get();
      updateProvider(provider, dto);
    } else {
      provider = createProvider(user, dto);
    }

    // Handle API key via secrets
    if (!Strings.isNullOrEmpty(dto.getApiKey())) {
      // A null or empty key leaves any stored key as it is, so an update can omit it.
      storeApiKey(user, provider, dto.getApiKey());
    }

    // Handle instructions
    updateInstructions(provider, dto.getInstructions());

    // The timestamp is set after the settings, key and instructions have all been applied, for new
    // and existing providers alike.
    provider.setUpdatedAt(new Date());
    return aiProviderFacade.merge(provider);
  }

  /**
   * Delete a provider.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void delete(Users user, String name) throws AiProviderException {
    Optional<AiProvider> existing = aiProviderFacade.findByUserAndName(user, name);

    if (existing.isEmpty()) {
      throw new AiProviderException(RESTCodes.AiProviderErrorCode.NOT_FOUND, Level.FINE,
          "AI provider not found: " + name);
    }

    AiProvider provider = existing.get();

    // Delete associated secret
    try {
      // The secret is removed first. A UserException here is logged and ignored, so the provider
      // row is still removed, for example when no key was ever stored.
      secretsController.delete(user, provider.getApiKeySecretName());
    } catch (UserException e) {
      LOGGER.log(Level.WARNING, "Failed to delete secret for AI provider: " + name, e);
      // Continue with provider deletion
    }

    // Delete provider
    aiProviderFacade.remove(provider);
  }

  /**
   * Refresh instructions for URL-based sources.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public AiProvider refreshInstructions(Users user, String name) throws AiProviderException {
    Optional<AiProvider> existing = aiProviderFacade.findByUserAndName(user, name);

    if (existing.isEmpty()) {
      throw new AiProviderException(RESTCodes.AiProviderErrorCode.NOT_FOUND, Level.FINE,
          "AI provider not found: " + name);
    }

    AiProvider provider = existing.get();

    // Inline content is left untouched. A failed re-fetch overwrites the earlier cached text with
    // a failure marker instead of keeping it.
    for (AiProviderInstruction instruction : provider.getInstructions()) {
      if (instruction.getSourceType() == AiProviderInstruction.SourceType.URL) {
        fetchAndCacheInstruction(instruction);
      }
    }

    provider.setUpdatedAt(new Date());
    return aiProviderFacade.merge(provider);
  }

  /**
   * Get the API key for a provider from secrets storage.
   * Throws if the key cannot be retrieved.
   */
  public String getApiKey(Users user, AiProvider provider) throws AiProviderException {
    try {
      // Any UserException from the secrets store becomes SECRET_ERROR carrying the original
      // message and cause.
      SecretPlaintext secret = secretsController.get(user, provider.getApiKeySecretName());
      return secret.getPlaintext();
    } catch (UserException e) {
      throw new AiProviderException(RESTCodes.AiProviderErrorCode.SECRET_ERROR, Level.WARNING,
          "Failed to retrieve API key for provider: " + provider.getName(), e.getMessage(), e);
    }
  }

  /**
   * Check if API key exists in secrets for a provider.
   */
  public boolean hasApiKey(Users user, AiProvider provider) {
    try {
      // The whole secret is read just to test that it exists; any UserException counts as no key.
      // toDto calls this once per provider it converts.
      secretsController.get(user, provider.getApiKeySecretName());
      return true;
    } catch (UserException e) {
      return false;
    }
  }

  /**
   * Get merged instructions ordered by ascending priority.
   */
  public String getMergedInstructions(AiProvider provider) {
    // The sort is stable, so equal priorities keep list order. For example, priorities 2, 0, 0
    // with contents "c", "a", "" give "a\n\nc": "a" comes first, the empty text is skipped, and
    // "c" follows after a separator.
    List<AiProviderInstruction> sorted = provider.getInstructions().stream()
        .sorted(Comparator.comparingInt(AiProviderInstruction::getPriority))
        .collect(Collectors.toList());

    StringBuilder merged = new StringBuilder();
    for (AiProviderInstruction instruction : sorted) {
      String content = instruction.getContent();
      if (!Strings.isNullOrEmpty(content)) {
        // The separator goes only between non-empty pieces, so skipped null or blank contents
        // leave no extra blank lines.
        if (merged.length() > 0) {
          merged.append("\n\n");
        }
        merged.append(content);
      }
    }
    return merged.toString();
  }

  // --- Private helpers ---

  /**
   * Validate the DTO for security and correctness.
   *
   * @param dto The DTO to validate
   * @throws AiProviderException if validation fails
   */
  private void validateDto(AiProviderDTO dto) throws AiProviderException {
    if (dto.getProviderType() == null) {
      throw new AiProviderException(RESTCodes.AiProviderErrorCode.VALIDATION, Level.FINE,
          "Provider type is required");
    }

    // Checks stop at the first failure. A name of exactly 100 characters passes and 101 is
    // rejected.
    if (Strings.isNullOrEmpty(dto.getName())) {
      throw new AiProviderException(RESTCodes.AiProviderErrorCode.VALIDATION, Level.FINE,
          "Provider name is required");
    }

    // Limit name length
    if (dto.getName().length() > 100) {
      throw new AiProviderException(RESTCodes.AiProviderErrorCode.VALIDATION, Level.FINE,
          "Provider name must be 100 characters or less");
    }

    // Validate instructions
    if (dto.getInstructions() != null) {
      // Every instruction is checked before createOrUpdate touches any entity, so one bad URL in
      // the list leaves the stored provider unchanged.
      for (AiProviderDTO.InstructionDTO instruction : dto.getInstructions()) {
        validateInstruction(instruction);
      }
    }
  }

  /**
   * Validate an instruction DTO for security.
   *
   * @param dto The instruction DTO to validate
   * @throws AiProviderException if validation fails
   */
  private void validateInstruction(AiProviderDTO.InstructionDTO dto) throws AiProviderException {
    // Only the exact, case-sensitive "URL" gets URL checks. Any other non-empty source type passes
    // here and is later stored as inline content by updateInstructions.
    if (Strings.isNullOrEmpty(dto.getSourceType())) {
      throw new AiProviderException(RESTCodes.AiProviderErrorCode.VALIDATION, Level.FINE,
          "Instruction source type is required");
    }

    if ("URL".equals(dto.getSourceType())) {
      if (Strings.isNullOrEmpty(dto.getSourceUrl())) {
        throw new AiProviderException(RESTCodes.AiProviderErrorCode.VALIDATION, Level.FINE,
            "URL is required for URL-type instructions");
      }
      // Validate URL scheme
      if (!dto.getSourceUrl().startsWith("https://")) {
        throw new AiProviderException(RESTCodes.AiProviderErrorCode.VALIDATION, Level.FINE,
            "Only HTTPS URLs are allowed for instructions");
      }
      // Validate URL length
      if (dto.getSourceUrl().length() > 1000) {
        throw new AiProviderException(RESTCodes.AiProviderErrorCode.VALIDATION, Level.FINE,
            "URL must be 1000 characters or less");
      }
      // SSRF protection: block internal/private addresses
      validateUrlNotInternal(dto.getSourceUrl());
    }
  }

  /**
   * Validate that a URL does not point to an internal or private address (SSRF protection).
   *
   * @param url The URL to validate
   * @throws AiProviderException if the URL points to an internal address
   */
  private void validateUrlNotInternal(String url) throws AiProviderException {
    try {
      URI uri = URI.create(url);
      String host = uri.getHost();
      if (host == null) {
        throw new AiProviderException(RESTCodes.AiProviderErrorCode.VALIDATION, Level.FINE,
            "Invalid URL: no host");
      }
      // Resolving a host name performs a DNS lookup. A name that cannot be resolved throws
      // UnknownHostException, which is reported as a validation failure.
      InetAddress addr = InetAddress.getByName(host);
      if (addr.isLoopbackAddress() || addr.isSiteLocalAddress() || addr.isLinkLocalAddress()
          || addr.isAnyLocalAddress()) {
        throw new AiProviderException(RESTCodes.AiProviderErrorCode.VALIDATION, Level.FINE,
            "URLs pointing to internal or private addresses are not allowed");
      }
    } catch (AiProviderException e) {
      // Rethrowing keeps this method's own messages from being rewrapped by the generic catch
      // below.
      throw e;
    } catch (Exception e) {
      throw new AiProviderException(RESTCodes.AiProviderErrorCode.VALIDATION, Level.FINE,
          "Failed to validate URL host: " + e.getMessage());
    }
  }

  private AiProvider createProvider(Users user, AiProviderDTO dto) {
    // The secret name is fixed here, at creation, and stored on the entity. updateProvider never
    // changes it, so later key updates keep using the same name.
    String secretName = generateSecretName(user, dto.getName());
    AiProvider provider = new AiProvider(user, dto.getProviderType(), dto.getName(), secretName);
    provider.setEndpoint(dto.getEndpoint());
    // Enabled defaults to true when omitted at creation; on update an omitted flag keeps the
    // stored value.
    provider.setEnabled(dto.getEnabled() != null ? dto.getEnabled() : true);
    return provider;
  }

  private void updateProvider(AiProvider provider, AiProviderDTO dto) {
    // The type is always overwritten, and validateDto has ensured it is non-null. The endpoint and
    // enabled flag change only when given, so this path cannot set the endpoint back to null.
    provider.setProviderType(dto.getProviderType());
    if (dto.getEndpoint() != null) {
      provider.setEndpoint(dto.getEndpoint());
    }
    if (dto.getEnabled() != null) {
      provider.setEnabled(dto.getEnabled());
    }
  }

  private void storeApiKey(Users user, AiProvider provider, String apiKey) throws AiProviderException {
    try {
      // The key is stored with PRIVATE visibility under the provider's fixed secret name. Failures
      // become SECRET_ERROR.
      secretsController.addOrUpdate(user, provider.getApiKeySecretName(), apiKey,
          VisibilityType.PRIVATE, null);
    } catch (UserException e) {
      throw new AiProviderException(RESTCodes.AiProviderErrorCode.SECRET_ERROR, Level.WARNING,
          "Failed to store API key for provider: " + provider.getName(), e.getMessage(), e);
    }
  }

  private void updateInstructions(AiProvider provider, List<AiProviderDTO.InstructionDTO> dtos) {
    // A null list keeps the current instructions, while an empty list removes them all.
    if (dtos == null) {
      return;
    }

    // Clear existing instructions
    provider.getInstructions().clear();

    // Add new instructions
    for (AiProviderDTO.InstructionDTO dto : dtos) {
      // A missing priority counts as 0, which sorts such instructions before any with a positive
      // priority.
      int priority = dto.getPriority() != null ? dto.getPriority() : 0;
      AiProviderInstruction instruction;

      if ("URL".equals(dto.getSourceType())) {
        instruction = AiProviderInstruction.fromUrl(provider, dto.getSourceUrl(), priority);
        // Downloading happens during createOrUpdate itself, so each URL instruction can add up to
        // the 10-second timeouts to the call.
        fetchAndCacheInstruction(instruction);
      } else {
        instruction = AiProviderInstruction.fromInline(provider, dto.getContent(), priority);
      }

      provider.addInstruction(instruction);
    }
  }

  /**
   * Fetch instruction content from URL and cache it.
   * Non-fatal on failure — the instruction content is set to an error marker
   * instead of throwing.
   */
  private void fetchAndCacheInstruction(AiProviderInstruction instruction) {
    // Inline instructions return at once, so callers may pass any instruction.
    if (instruction.getSourceType() != AiProviderInstruction.SourceType.URL) {
      return;
    }

    String url = instruction.getSourceUrl();

    // Re-validate URL to prevent SSRF on refresh (DNS may have changed since creation)
    try {
      validateUrlNotInternal(url);
    } catch (AiProviderException e) {
      LOGGER.log(Level.WARNING, "Blocked fetch for URL that now resolves to internal address: {0}", url);
      // The marker replaces any earlier cached content, and lastFetched keeps its old value.
      instruction.setContent("[Blocked: URL resolves to internal address]");
      return;
    }

    try {
      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(url))
          .timeout(Duration.ofSeconds(FETCH_TIMEOUT_SECONDS))
          .GET()
          .build();

      // ofString decodes the whole body, using the charset from Content-Type or UTF-8 otherwise,
      // before the size check below.
      HttpResponse<String> response = HTTP_CLIENT.send(request,
          HttpResponse.BodyHandlers.ofString());

      // Only status 200 is accepted; any other code, including 204 or an unfollowed 3xx, stores a
      // failure marker.
      if (response.statusCode() == 200) {
        String content = response.body();
        // Cap content size
        if (content.length() > MAX_CONTENT_SIZE) {
          LOGGER.log(Level.WARNING, "Instruction content too large from {0}: {1} bytes",
              new Object[]{url, content.length()});
          content = content.substring(0, MAX_CONTENT_SIZE);
        }
        instruction.setContent(content);
        // lastFetched changes only on success, so it shows the last good download even when the
        // content later holds a marker.
        instruction.setLastFetched(new Date());
        LOGGER.log(Level.FINE, "Fetched instruction from {0}: {1} bytes", new Object[]{url, content.length()});
      } else {
        LOGGER.log(Level.WARNING, "Failed to fetch instruction from {0}: HTTP {1}",
            new Object[]{url, response.statusCode()});
        instruction.setContent("[Fetch failed: HTTP " + response.statusCode() + " from " + url + "]");
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to fetch instruction from " + url, e);
      // Timeouts, connection errors and any other exception all end here, and the marker includes
      // the exception message.
      instruction.setContent("[Fetch failed: " + url + " — " + e.getMessage() + "]");
    }
  }

  private String generateSecretName(Users user, String providerName) {
    // Every character outside a-z and 0-9 becomes "_", and a hash of the name keeps names apart that
    // read the same then, so uid 7 with "My-GPT 4" gives "ai_provider_7_my_gpt_4_" and 16 hex digits.
    return AI_PROVIDER_SECRET_PREFIX + user.getUid() + "_" + providerName.toLowerCase().replaceAll("[^a-z0-9]", "_")
        + "_" + DigestUtils.sha256Hex(providerName).substring(0, 16);
  }

  /**
   * Convert entity to DTO for API response.
   */
  public AiProviderDTO toDto(Users user, AiProvider provider) {
    // Each call does one secrets lookup through hasApiKey. Instruction content is copied as
    // cached, so it may hold fetched text or a failure marker.
    AiProviderDTO dto = new AiProviderDTO();
    dto.setId(provider.getId());
    dto.setProviderType(provider.getProviderType());
    dto.setName(provider.getName());
    dto.setHasApiKey(hasApiKey(user, provider));
    dto.setEndpoint(provider.getEndpoint());
    dto.setEnabled(provider.getEnabled());
    dto.setCreatedAt(provider.getCreatedAt());
    dto.setUpdatedAt(provider.getUpdatedAt());

    List<AiProviderDTO.InstructionDTO> instructionDtos = new ArrayList<>();
    for (AiProviderInstruction instruction : provider.getInstructions()) {
      AiProviderDTO.InstructionDTO iDto = new AiProviderDTO.InstructionDTO();
      iDto.setId(instruction.getId());
      // A URL instruction comes back as "URL", the same string that createOrUpdate tests for.
      iDto.setSourceType(instruction.getSourceType().name());
      iDto.setSourceUrl(instruction.getSourceUrl());
      iDto.setContent(instruction.getContent());
      iDto.setPriority(instruction.getPriority());
      iDto.setLastFetched(instruction.getLastFetched());
      instructionDtos.add(iDto);
    }
    dto.setInstructions(instructionDtos);

    return dto;
  }
}
