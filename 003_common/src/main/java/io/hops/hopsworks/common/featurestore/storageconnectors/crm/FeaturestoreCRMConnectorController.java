/*
 * Creates, updates and reads CRM storage connectors whose credentials are kept as JSON inside a
 * project secret. Create and update first validate the DTO: a shared API key rule, then checks for
 * each type. They then serialize the credentials with CRM_CREDENTIALS_MAPPER, which drops
 * connector metadata through the mixin and leaves out empty values. Create makes a new secret,
 * while update re-encrypts the existing one in place. Reading builds the type-specific DTO from
 * the entity and overlays the decrypted secret JSON on it. toCrmSubtype turns a generic DTO into
 * the concrete subtype that the validators' casts require.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.crm.CRMConnectorType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.crm.FeaturestoreCRMConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NEVER at class level means that calling a method that does not override it from inside an active
 * transaction makes the container throw; updateFeaturestoreCRMConnector and toCrmSubtype override
 * it.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeaturestoreCRMConnectorController {
  private static final Logger LOGGER = Logger.getLogger(FeaturestoreCRMConnectorController.class.getName());

  // Mappers for serializing/ deserializing based on rules
  private static final ObjectMapper CRM_DTO_MAPPER = new ObjectMapper();
  /**
   * The mixin's ignore list applies both ways: metadata is left out of the secret JSON on write
   * and skipped on read, so stored JSON cannot overwrite id or name. FAIL_ON_UNKNOWN_PROPERTIES
   * off keeps reads from failing on unexpected keys, and NON_EMPTY leaves null and empty values
   * out of the secret.
   */
  public static final ObjectMapper CRM_CREDENTIALS_MAPPER = new ObjectMapper()
    .addMixIn(FeaturestoreStorageConnectorDTO.class, CRMConnectorCredentialsMixin.class)
    .addMixIn(FeaturestoreCRMConnectorDTO.class, CRMConnectorCredentialsMixin.class)
    .addMixIn(FeaturestoreCRMSalesforceConnectorDTO.class, CRMConnectorCredentialsMixin.class)
    .addMixIn(FeaturestoreCRMHubspotConnectorDTO.class, CRMConnectorCredentialsMixin.class)
    .addMixIn(FeaturestoreCRMPipedriveConnectorDTO.class, CRMConnectorCredentialsMixin.class)
    .addMixIn(FeaturestoreCRMFacebookAdsConnectorDTO.class, CRMConnectorCredentialsMixin.class)
    .addMixIn(FeaturestoreCRMFreshdeskConnectorDTO.class, CRMConnectorCredentialsMixin.class)
    .addMixIn(FeaturestoreCRMGoogleAdsConnectorDTO.class, CRMConnectorCredentialsMixin.class)
    .addMixIn(FeaturestoreCRMGoogleAnalyticsConnectorDTO.class, CRMConnectorCredentialsMixin.class)
    .addMixIn(FeaturestoreCRMShopifyConnectorDTO.class, CRMConnectorCredentialsMixin.class)
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

  @EJB
  private SecretsController secretsController;
  @EJB
  private StorageConnectorUtil storageConnectorUtil;
  
  /**
   * Swaps the helper used for secret naming, secret reading and path checks, and returns this so
   * calls can be chained.
   */
  public FeaturestoreCRMConnectorController setStorageConnectorUtil(StorageConnectorUtil storageConnectorUtil) {
    this.storageConnectorUtil = storageConnectorUtil;
    return this;
  }
  
  /**
   * Returns an entity that is not persisted here, with only its CRM type and secret set. The
   * secret itself is created in the project's store during this call.
   */
  public FeaturestoreCRMConnector createFeaturestoreCRMConnector(Project project,
                                                                  Users user,
                                                                  Featurestore featurestore,
                                                                  FeaturestoreCRMConnectorDTO crmConnectorDTO)
      throws UserException, ProjectException, FeaturestoreException {
    
    // Validation runs before anything else, so invalid input never leads to a secret being
    // created.
    validateUserInput(project, user, crmConnectorDTO);
    
    FeaturestoreCRMConnector fsCRMConn = new FeaturestoreCRMConnector();
    // fromValue cannot fail at this point, because validateUserInput has already parsed the same
    // crmType.
    fsCRMConn.setCrmConnectorType(CRMConnectorType.fromValue(crmConnectorDTO.getCrmType()));
    setSecret(user, crmConnectorDTO, fsCRMConn, featurestore);
    return fsCRMConn;
  }
  
  /**
   * Overrides the class-level NEVER so the re-encrypted secret is written inside a transaction.
   * The entity keeps the same Secret object, which updateSecret changes in place.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  @Transactional(rollbackOn = {FeaturestoreException.class, UserException.class, ProjectException.class})
  public FeaturestoreCRMConnector updateFeaturestoreCRMConnector(Project project,
                                                                  Users user,
                                                                  FeaturestoreCRMConnector crmConnector,
                                                                  FeaturestoreCRMConnectorDTO crmConnectorDTO)
          throws ProjectException, UserException, FeaturestoreException {
    crmConnector.setSecret(updateSecret(project, user, crmConnectorDTO, crmConnector));
    return crmConnector;
  }
  
  /**
   * Method that takes in a FeaturestoreConnector and maps it to the corresponding subclass DTO based on the
   * CRM type. If the secret exists, it retrieves the secret from the connector and populates
   * the DTO from the secrets json.
   *
   * @param connector
   * @return the subclass DTO
   * @throws FeaturestoreException
   */
  public FeaturestoreCRMConnectorDTO getCRMConnectorDTO(FeaturestoreConnector connector) throws FeaturestoreException {
    FeaturestoreCRMConnectorDTO crmConnectorDTO = createCRMConnectorDTO(connector);
    if (connector.getCrmConnector().getSecret() != null) {
      String jsonString = storageConnectorUtil.getSecret(connector.getCrmConnector().getSecret(), String.class);
      try {
        // readerForUpdating fills the existing DTO instead of building a new one, so the metadata
        // copied from the entity stays. JSON keys with no matching property are collected into
        // otherProperties through the any-setter.
        CRM_CREDENTIALS_MAPPER.readerForUpdating(crmConnectorDTO).readValue(jsonString);
      } catch (Exception e) {
        // A parse failure is only logged. The caller receives the DTO with the entity-derived
        // fields and no credentials, and no exception.
        LOGGER.log(Level.SEVERE, "Error parsing CRM connector secret JSON", e);
      }
    }
    return crmConnectorDTO;
  }

  private FeaturestoreCRMConnectorDTO createCRMConnectorDTO(FeaturestoreConnector connector) {
    CRMConnectorType crmType = connector.getCrmConnector().getCrmConnectorType();
    // Each branch's constructor copies the entity's metadata and sets crmType from the stored
    // type. A type missing from this switch throws UnsupportedOperationException, which is
    // unchecked and not declared by getCRMConnectorDTO.
    switch (crmType) {
      case HUBSPOT: return new FeaturestoreCRMHubspotConnectorDTO(connector);
      case SALESFORCE: return new FeaturestoreCRMSalesforceConnectorDTO(connector);
      case PIPEDRIVE: return new FeaturestoreCRMPipedriveConnectorDTO(connector);
      case FACEBOOK_ADS: return new FeaturestoreCRMFacebookAdsConnectorDTO(connector);
      case FRESHDESK: return new FeaturestoreCRMFreshdeskConnectorDTO(connector);
      case GOOGLE_ADS: return new FeaturestoreCRMGoogleAdsConnectorDTO(connector);
      case GOOGLE_ANALYTICS: return new FeaturestoreCRMGoogleAnalyticsConnectorDTO(connector);
      case SHOPIFY: return new FeaturestoreCRMShopifyConnectorDTO(connector);
      default: throw new UnsupportedOperationException("Unsupported CRM connector type: " + crmType);
    }
  }
  private void setSecret(Users user, FeaturestoreCRMConnectorDTO crmConnectorDTO,
                          FeaturestoreCRMConnector fsCRMConn, Featurestore featurestore)
      throws UserException, ProjectException {

    // For example, a connector named sales whose type prints as HUBSPOT yields sales_hubspot.
    // createSecretName then combines that with the feature store id and the storage connector
    // type.
    String connectorNameInSecret = crmConnectorDTO.getName() + "_"
        + CRMConnectorType.fromValue(crmConnectorDTO.getCrmType()).toString().toLowerCase();
    String secretName = storageConnectorUtil.createSecretName(featurestore.getId(), connectorNameInSecret,
            crmConnectorDTO.getStorageConnectorType());
    // The secret is stored under the feature store's owning project and holds only the credentials
    // JSON produced by getCredentialsJSONSecret.
    Secret secret = secretsController.createSecretForProject(user, secretName, getCredentialsJSONSecret(
            crmConnectorDTO), featurestore.getProject().getId());
    fsCRMConn.setSecret(secret);
  }
  
  private Secret updateSecret(Project project, Users user, FeaturestoreCRMConnectorDTO crmConnectorDTO,
                               FeaturestoreCRMConnector crmConnector)
          throws ProjectException, UserException, FeaturestoreException {

    Secret secret = crmConnector.getSecret();
    if (secret != null) {
      // The access check runs before validation, so a user without access to the secret is
      // rejected before the input is even examined.
      secretsController.checkCanAccessSecret(secret, user);
    }
    validateUserInput(project, user, crmConnectorDTO);
    try {
      // Only the encrypted value changes. The secret keeps the name it was given at creation, even
      // if the DTO now carries a different connector name.
      secret.setSecret(secretsController.encryptSecret(getCredentialsJSONSecret(crmConnectorDTO)));
    } catch (IOException | GeneralSecurityException ex) {
      throw new UserException(RESTCodes.UserErrorCode.SECRET_ENCRYPTION_ERROR, Level.SEVERE,
              "Error encrypting secret", "Could not encrypt Secret " + secret.getId().getName(), ex);
    }
    return secret;
  }
  
  /**
   * Entries in otherProperties appear as top-level keys next to apiKey through the any-getter.
   * Serialization errors are wrapped in UncheckedIOException, so callers see no checked exception.
   */
  public String getCredentialsJSONSecret(FeaturestoreCRMConnectorDTO connectorDTO) {
    try {
      return CRM_CREDENTIALS_MAPPER.writeValueAsString(connectorDTO);
    } catch (Exception e) {
      throw new UncheckedIOException("Error serializing CRM connector credentials", new IOException(e));
    }
  }

  /**
   * Converts a deserialized base CRM DTO (holding known fields + passthrough) to the appropriate
   * concrete CRM subtype based on crmType. Applies mapped fields and preserves otherProperties.
   */
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public FeaturestoreCRMConnectorDTO toCrmSubtype(FeaturestoreCRMConnectorDTO dto) {
    if (dto == null) {
      return null;
    }
    // Without a crmType there is no subtype to choose, so the input comes back unchanged.
    if (Strings.isNullOrEmpty(dto.getCrmType())) {
      return dto;
    }
    // An unrecognised crmType is not caught here. validateUserInput handles that case by catching
    // IllegalArgumentException from this same call.
    CRMConnectorType crmType = CRMConnectorType.fromValue(dto.getCrmType());

    // Clone to map; include otherProperties back into typed subtype (typed target has no passthrough)
    Map<String, Object> raw = CRM_DTO_MAPPER.convertValue(dto, new TypeReference<Map<String, Object>>() { });
    // Extra keys are merged into the map, so keys that match typed fields fill them on conversion.
    // For example, a passthrough username on a generic DTO becomes the Salesforce DTO's username.
    raw.putAll(dto.getOtherProperties());
    // Makes sure the map carries crmType, the property Jackson reads to pick the subtype during
    // the conversion below.
    raw.put("crmType", dto.getCrmType());
    raw.remove("type");
    switch (crmType) {
      case HUBSPOT:
        return CRM_DTO_MAPPER.convertValue(raw, FeaturestoreCRMHubspotConnectorDTO.class);
      case SALESFORCE:
        return CRM_DTO_MAPPER.convertValue(raw, FeaturestoreCRMSalesforceConnectorDTO.class);
      case PIPEDRIVE:
        return CRM_DTO_MAPPER.convertValue(raw, FeaturestoreCRMPipedriveConnectorDTO.class);
      case FACEBOOK_ADS:
        return CRM_DTO_MAPPER.convertValue(raw, FeaturestoreCRMFacebookAdsConnectorDTO.class);
      case FRESHDESK:
        return CRM_DTO_MAPPER.convertValue(raw, FeaturestoreCRMFreshdeskConnectorDTO.class);
      case GOOGLE_ADS:
        return CRM_DTO_MAPPER.convertValue(raw, FeaturestoreCRMGoogleAdsConnectorDTO.class);
      case GOOGLE_ANALYTICS:
        return CRM_DTO_MAPPER.convertValue(raw, FeaturestoreCRMGoogleAnalyticsConnectorDTO.class);
      case SHOPIFY:
        return CRM_DTO_MAPPER.convertValue(raw, FeaturestoreCRMShopifyConnectorDTO.class);
      // Reached only for a type without a branch above, and then the generic DTO is returned as it
      // was given.
      default:
        return dto;
    }
  }

  // User input validation
  private void validateUserInput(Project project, Users user, FeaturestoreCRMConnectorDTO crmConnectorDTO)
      throws FeaturestoreException {
    if (crmConnectorDTO == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
              "CRM connector DTO cannot be null");
    }
    if (Strings.isNullOrEmpty(crmConnectorDTO.getCrmType())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
              "Connector type not provided");
    }
    CRMConnectorType crmType;
    try {
      crmType = CRMConnectorType.fromValue(crmConnectorDTO.getCrmType());
    } catch (IllegalArgumentException e) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
              "Invalid CRM connector type: " + crmConnectorDTO.getCrmType());
    }
    // An API key is required for every type except GOOGLE_ADS, GOOGLE_ANALYTICS and SHOPIFY. For
    // example, a PIPEDRIVE DTO with an empty apiKey fails here, while a SHOPIFY one moves on to
    // its own checks.
    if (Strings.isNullOrEmpty(crmConnectorDTO.getApiKey()) && (crmType != CRMConnectorType.GOOGLE_ADS
            && crmType != CRMConnectorType.GOOGLE_ANALYTICS)
            && crmType != CRMConnectorType.SHOPIFY) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
              "Api key not provided");
    }
    // The casts assume the DTO is already the concrete subtype for its crmType, which is what
    // toCrmSubtype produces. Checks for a single type throw IllegalArgumentException, not
    // FeaturestoreException. HUBSPOT and PIPEDRIVE have no extra checks.
    switch (crmType) {
      case SALESFORCE:
        validateSalesforceInput((FeaturestoreCRMSalesforceConnectorDTO) crmConnectorDTO);
        break;
      case FACEBOOK_ADS:
        validateFacebookAdsInput((FeaturestoreCRMFacebookAdsConnectorDTO) crmConnectorDTO);
        break;
      case FRESHDESK:
        validateFreshdeskInput((FeaturestoreCRMFreshdeskConnectorDTO) crmConnectorDTO);
        break;
      case GOOGLE_ADS:
      case GOOGLE_ANALYTICS:
        validateGoogleAdsAndAnalyticsInput(project, user, crmConnectorDTO);
        break;
      case SHOPIFY:
        validateShopifyInput((FeaturestoreCRMShopifyConnectorDTO) crmConnectorDTO);
        break;
      default:
        break;
    }
  }

  private void validateSalesforceInput(FeaturestoreCRMSalesforceConnectorDTO crmConnectorDTO) {
    // Returns only when both username and password are non-empty. If either is null or empty, the
    // method throws below.
    if (!(Strings.isNullOrEmpty(crmConnectorDTO.getUsername()) || Strings.isNullOrEmpty(crmConnectorDTO.getPassword()))) {
      return;
    }
    throw new IllegalArgumentException("Salesforce connectors require both username and password");
  }

  private void validateFreshdeskInput(FeaturestoreCRMFreshdeskConnectorDTO crmConnectorDTO) {
    if (Strings.isNullOrEmpty(crmConnectorDTO.getDomain())) {
      throw new IllegalArgumentException("Freshdesk connectors require a domain");
    }
  }

  private void validateFacebookAdsInput(FeaturestoreCRMFacebookAdsConnectorDTO crmConnectorDTO) {
    if (Strings.isNullOrEmpty(crmConnectorDTO.getAccountId())) {
      throw new IllegalArgumentException("Facebook Ads connectors require an account ID");
    }
  }

  /**
   * Both Google types need a key file path that validatePath accepts for this project and user.
   * Analytics then needs a property ID. Ads needs a developer token, customer ID, impersonated
   * email and refresh token, checked in that order so only the first missing one is reported.
   */
  private void validateGoogleAdsAndAnalyticsInput(Project project, Users user, FeaturestoreCRMConnectorDTO dto)
      throws FeaturestoreException {
    // crmType was already parsed by the caller. It is read again here only to pick which concrete
    // DTO to cast to.
    CRMConnectorType crmType = CRMConnectorType.fromValue(dto.getCrmType());
    if (crmType == CRMConnectorType.GOOGLE_ANALYTICS) {
      FeaturestoreCRMGoogleAnalyticsConnectorDTO analyticsDto = (FeaturestoreCRMGoogleAnalyticsConnectorDTO) dto;
      String keyPath = analyticsDto.getKeyPath();
      if (Strings.isNullOrEmpty(keyPath)) {
        throw new IllegalArgumentException("Keyfile path must be provided");
      }
      storageConnectorUtil.validatePath(project, user, keyPath, "Key file path");
      if (Strings.isNullOrEmpty(analyticsDto.getPropertyId())) {
        throw new IllegalArgumentException("Property ID must be provided for Google Analytics source");
      }
      return;
    }

    // Google Ads generic validation of required fields
    FeaturestoreCRMGoogleAdsConnectorDTO adsDto = (FeaturestoreCRMGoogleAdsConnectorDTO) dto;
    String keyPath = adsDto.getKeyPath();
    if (Strings.isNullOrEmpty(keyPath)) {
      throw new IllegalArgumentException("Keyfile path must be provided");
    }
    storageConnectorUtil.validatePath(project, user, keyPath, "Key file path");
    if (Strings.isNullOrEmpty(adsDto.getDevToken())) {
      throw new IllegalArgumentException("Developer token must be provided for Google Ads connectors");
    }
    if (Strings.isNullOrEmpty(adsDto.getCustomerId())) {
      throw new IllegalArgumentException("Customer ID must be provided for Google Ads connectors");
    }
    if (Strings.isNullOrEmpty(adsDto.getImpersonatedEmail())) {
      throw new IllegalArgumentException("Impersonated email must be provided for Google Ads connectors");
    }
    if (Strings.isNullOrEmpty(adsDto.getRefreshToken())) {
      throw new IllegalArgumentException("Refresh token must be provided for Google Ads connectors");
    }
  }

  /**
   * Shopify relies on the shop URL and the private app password instead of an API key. The URL is
   * checked first.
   */
  private void validateShopifyInput(FeaturestoreCRMShopifyConnectorDTO crmConnectorDTO) {
    if (Strings.isNullOrEmpty(crmConnectorDTO.getShopUrl())) {
      throw new IllegalArgumentException("Shopify connectors require a shop URL");
    }
    if (Strings.isNullOrEmpty(crmConnectorDTO.getPrivateAppPassword())) {
      throw new IllegalArgumentException("Shopify connectors require a private app password");
    }
  }
}
