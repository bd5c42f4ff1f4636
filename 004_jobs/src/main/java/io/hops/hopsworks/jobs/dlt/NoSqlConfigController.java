/*
 * Generates dlt source settings for non-SQL connectors: CRM services, Google Sheets and generic
 * REST APIs. generateSecretsConfig and generateMiscSourceConfig pick a builder path from the
 * connector type and return credential or extra-setting objects. getNoSqlSourceSecretsToml turns
 * those objects into TOML text nested under a "sources" table. The generateRestConfig overloads
 * build a client map and resource list for REST connectors. Connector DTOs come from the CRM and
 * Google Sheets controllers, and service-account key files are read through the ingestion
 * controller.
 */
package io.hops.hopsworks.jobs.dlt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.moandjiezana.toml.TomlWriter;

import io.hops.hopsworks.common.dlt.DltIngestionController;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMFacebookAdsConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMFreshdeskConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMGoogleAdsConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMGoogleAnalyticsConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMHubspotConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMPipedriveConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMSalesforceConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMShopifyConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.googlesheets.FeaturestoreGoogleSheetsConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.googlesheets.FeaturestoreGoogleSheetsConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.rest.AuthConfig;
import io.hops.hopsworks.common.featurestore.storageconnectors.rest.AuthConfigApiKey;
import io.hops.hopsworks.common.featurestore.storageconnectors.rest.AuthConfigBasic;
import io.hops.hopsworks.common.featurestore.storageconnectors.rest.AuthConfigOAuth2Client;
import io.hops.hopsworks.common.featurestore.storageconnectors.rest.AuthType;
import io.hops.hopsworks.common.featurestore.storageconnectors.rest.FeaturestoreRESTConnectorDTO;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.jobs.dlt.config.ConfigFile;
import io.hops.hopsworks.jobs.dlt.config.DltSourceConfigMisc;
import io.hops.hopsworks.jobs.dlt.config.DltSourceCredentialsConfig;
import io.hops.hopsworks.jobs.dlt.config.FieldNameConverter;
import io.hops.hopsworks.jobs.dlt.config.rest.Client;
import io.hops.hopsworks.jobs.dlt.config.rest.DltRESTConfig;
import io.hops.hopsworks.jobs.dlt.config.rest.Resource;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.crm.CRMConnectorType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest.ClientConfig;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest.KeyValuePair;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.DltIngestionJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingStrategy;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest.EndpointConfig;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class NoSqlConfigController extends DltConfigsGenerator {

  /**
   * Shared Jackson mapper, used only by tryParseJson to detect JSON object or array values in
   * key/value pairs.
   */
  private final ObjectMapper jsonMapper = new ObjectMapper();

  /**
   * Reads the content of service-account key files for the Google Ads, Google Analytics and Google
   * Sheets credential paths.
   */
  @EJB
  private DltIngestionController dltIngestionController;

  /**
   * Source of the typed CRM DTOs that each CRM branch casts to its concrete subclass.
   */
  @EJB
  private FeaturestoreCRMConnectorController crmConnectorController;
  /**
   * This controller is not set by the two-argument constructor, so Google Sheets paths only work
   * on a container-injected instance.
   */
  @EJB
  private FeaturestoreGoogleSheetsConnectorController googleSheetsConnectorController;

  /**
   * Sets the CRM connector and ingestion controllers directly instead of through @EJB injection.
   */
  public NoSqlConfigController(
      FeaturestoreCRMConnectorController crmConnectorController,
      DltIngestionController ingestionController) {
    // googleSheetsConnectorController and dfs stay null here, so an instance built this way
    // supports only the CRM and REST paths.
    this.crmConnectorController = crmConnectorController;
    this.dltIngestionController = ingestionController;
  }

  public NoSqlConfigController() {}

  @EJB
  private DistributedFsService dfs;

  /**
   * Google Sheets is checked first so that a Sheets connector is routed before the check that
   * demands a CRM or REST connector; after that, a CRM connector takes precedence over a REST one.
   */
  @Override
  public DltSourceCredentialsConfig generateSecretsConfig(Project project, Users user,
                                                          FeaturestoreConnector featurestoreConnector,
                                                          DataSource dataSource) throws FeaturestoreException,
                                                                                        IOException {
    if (featurestoreConnector.getConnectorType() == FeaturestoreConnectorType.GOOGLE_SHEETS) {
      return generateSecretsConfigForGoogleSheetsConnector(project, user, featurestoreConnector);
    } else if (featurestoreConnector.getCrmConnector() == null && featurestoreConnector.getRestConnector() == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
                                      "Featuregroup's featurestore CRM or REST connector is not configured.");
    } else if (featurestoreConnector.getCrmConnector() != null) {
      return generateSecretsConfigForCRMConnector(project, user, featurestoreConnector);
    } else if (featurestoreConnector.getRestConnector() != null) {
      return generateSecretsConfigForRESTConnector(featurestoreConnector);
    } else {
      throw new UnsupportedOperationException("Unsupported NoSQL connector type.");
    }

  }

  private DltSourceCredentialsConfig generateSecretsConfigForCRMConnector(Project project, Users user,
                                                                          FeaturestoreConnector featurestoreConnector)
      throws FeaturestoreException, IOException {

    // The DTO is fetched once and then cast to the subclass matching the stored CRM type, so the
    // type and the DTO class must agree or a ClassCastException is thrown.
    FeaturestoreCRMConnectorDTO connectorDTO = crmConnectorController.getCRMConnectorDTO(featurestoreConnector);

    switch (featurestoreConnector.getCrmConnector().getCrmConnectorType()) {
      case SALESFORCE: return salesforceCredentialsConfig((FeaturestoreCRMSalesforceConnectorDTO) connectorDTO);
      case FACEBOOK_ADS: return facebookCredentialsConfig((FeaturestoreCRMFacebookAdsConnectorDTO) connectorDTO);
      case HUBSPOT: return hubspotCredentialsConfig((FeaturestoreCRMHubspotConnectorDTO) connectorDTO);
      case FRESHDESK: return freshdeskCredentialsConfig((FeaturestoreCRMFreshdeskConnectorDTO) connectorDTO);
      // Google Ads and Google Analytics also need the project and user, because their credentials
      // involve a key file stored in the project.
      case GOOGLE_ADS: return googleAdsCredentialsConfig(project, user, (FeaturestoreCRMGoogleAdsConnectorDTO)
          connectorDTO);
      case GOOGLE_ANALYTICS:
        return googleAnalyticsCredentialsConfig(project, user,
            (FeaturestoreCRMGoogleAnalyticsConnectorDTO) connectorDTO);
      case PIPEDRIVE: return pipedriveCredentialsConfig((FeaturestoreCRMPipedriveConnectorDTO) connectorDTO);
      case SHOPIFY: return shopifyCredentialsConfig((FeaturestoreCRMShopifyConnectorDTO) connectorDTO);
      default: throw new UnsupportedOperationException("Unsupported CRM connector type: " +
                                                     featurestoreConnector.getCrmConnector().getCrmConnectorType().toString());
    }

  }

  private DltSourceCredentialsConfig generateSecretsConfigForRESTConnector(FeaturestoreConnector featurestoreConnector) {
    return null;
  }

  /**
   * Sheets credentials are only the service-account fields read from the key file at the
   * connector's key path.
   */
  private DltSourceCredentialsConfig generateSecretsConfigForGoogleSheetsConnector(Project project, Users user,
      FeaturestoreConnector featurestoreConnector) throws FeaturestoreException, IOException {
    FeaturestoreGoogleSheetsConnectorDTO dto =
        googleSheetsConnectorController.getConnectorDTO(featurestoreConnector);
    return serviceAccountCredentials(project, user, dto.getKeyPath());
  }

  /**
   * Returns null whenever no extra settings apply, so callers must accept null as "nothing to add
   * for this file".
   */
  @Override
  public DltSourceConfigMisc generateMiscSourceConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource, ConfigFile configFile)
      throws FeaturestoreException, IOException {

    // REST connectors get no misc settings here; their settings come from generateRestConfig.
    if (featurestoreConnector.getConnectorType() == FeaturestoreConnectorType.REST) {
      return null;
    } else if (featurestoreConnector.getConnectorType() == FeaturestoreConnectorType.GOOGLE_SHEETS) {
      return generateMiscSourceConfigForGoogleSheets(project, user, featurestoreConnector, dataSource, configFile);
    } else if (configFile == ConfigFile.CONFIG_TOML && featurestoreConnector.getCrmConnector().getCrmConnectorType() ==
                   CRMConnectorType.FACEBOOK_ADS) {
      FeaturestoreCRMConnectorDTO dto = crmConnectorController.getCRMConnectorDTO(featurestoreConnector);
      return getFacebookMiscConfig((FeaturestoreCRMFacebookAdsConnectorDTO) dto);
    } else if (featurestoreConnector.getCrmConnector().getCrmConnectorType() ==  CRMConnectorType.GOOGLE_ADS ||
                   featurestoreConnector.getCrmConnector().getCrmConnectorType() == CRMConnectorType.GOOGLE_ANALYTICS){
      return getGoogleMiscConfig(project, user, featurestoreConnector, dataSource, configFile);
    } else if (configFile == ConfigFile.CONFIG_TOML && featurestoreConnector.getCrmConnector().getCrmConnectorType() ==
                   CRMConnectorType.SHOPIFY) {
      return getShopifyMiscConfig(featurestoreConnector);
    }

    return null;
  }

  /**
   * Salesforce's API key is passed as the security token, next to the username and password.
   */
  private DltSourceCredentialsConfig salesforceCredentialsConfig(FeaturestoreCRMSalesforceConnectorDTO connectorDTO) {
    return new DltSourceCredentialsConfig.Builder()
               .withUserName(connectorDTO.getUsername())
               .withPassword(connectorDTO.getPassword())
               .withSecurityToken(connectorDTO.getApiKey())
               .build();
  }

  private DltSourceCredentialsConfig facebookCredentialsConfig(FeaturestoreCRMFacebookAdsConnectorDTO connectorDTO) {
    return new DltSourceCredentialsConfig.Builder()
               .withAccessToken(connectorDTO.getApiKey())
               .build();
  }

  private DltSourceCredentialsConfig hubspotCredentialsConfig(FeaturestoreCRMHubspotConnectorDTO connectorDTO) {
    return new DltSourceCredentialsConfig.Builder()
               .withApiKey(connectorDTO.getApiKey())
               .build();
  }

  /**
   * Freshdesk needs its domain as well as the key, which is stored as the API secret key.
   */
  private DltSourceCredentialsConfig freshdeskCredentialsConfig(FeaturestoreCRMFreshdeskConnectorDTO connectorDTO) {
    return new DltSourceCredentialsConfig.Builder()
               .withApiSecretKey(connectorDTO.getApiKey())
               .withDomain(connectorDTO.getDomain())
               .build();
  }

  private DltSourceCredentialsConfig pipedriveCredentialsConfig(FeaturestoreCRMPipedriveConnectorDTO connectorDTO) {
    return new DltSourceCredentialsConfig.Builder()
               .withPipedriveApiKey(connectorDTO.getApiKey())
               .build();
  }

  @Override
  public String getSourceSecretsToml(FeaturestoreConnector connector, DltSourceCredentialsConfig sourceConfig,
                                     DltSourceConfigMisc miscConfig) throws IOException {
    return getNoSqlSourceSecretsToml(connector, sourceConfig, miscConfig);
  }

  /**
   * The output layout depends on the connector. REST yields an empty string, Google sources and
   * Pipedrive nest fields under a "credentials" sub-table, and the remaining CRM types put the
   * fields directly under sources.<lower-cased type name>.
   */
  public String getNoSqlSourceSecretsToml(FeaturestoreConnector connector, DltSourceCredentialsConfig sourceConfig,
                                          DltSourceConfigMisc miscConfig) throws IOException {
    if (connector.getRestConnector() != null) {
      // REST connectors have no secrets file content.
      return "";
    }
    if (connector.getConnectorType() == FeaturestoreConnectorType.GOOGLE_SHEETS) {
      // A null CRM type makes getGoogleSourceSecretsToml choose the google_sheets section name.
      return getGoogleSourceSecretsToml(sourceConfig, miscConfig, null);
    }
    CRMConnectorType crmConnectorType = connector.getCrmConnector().getCrmConnectorType();
    if (crmConnectorType == CRMConnectorType.PIPEDRIVE) {
      return getPipedriveSourceSecretsToml(sourceConfig);
    }
    if (crmConnectorType == CRMConnectorType.GOOGLE_ADS || crmConnectorType == CRMConnectorType.GOOGLE_ANALYTICS) {
      return getGoogleSourceSecretsToml(sourceConfig, miscConfig, crmConnectorType);
    }
    // The section key is the lower-cased toString of the CRM type, so the TOML table is
    // [sources.<that key>] with the credential fields converted to lower_underscore names.
    String key = crmConnectorType.toString().toLowerCase();
    Map<String, Object> root = new LinkedHashMap<>();
    Map<String, Object> credentials = new LinkedHashMap<>();
    // The nesting root -> sources -> key -> fields is what TomlWriter renders as a dotted table
    // header, so changing the map nesting changes the section names dlt reads.
    credentials.put(key, FieldNameConverter.toLowerUnderscoreValues(sourceConfig));
    root.put("sources", credentials);
    TomlWriter writer = new TomlWriter();
    StringWriter sw = new StringWriter();
    writer.write(root, sw);
    return sw.toString();
  }

  /**
   * Builds [sources.<name>.credentials] from the credential object, and for Google Ads appends a
   * second TOML document holding the misc settings under [sources.google_ads].
   */
  private String getGoogleSourceSecretsToml(DltSourceCredentialsConfig sourceConfig, DltSourceConfigMisc miscConfig,
      CRMConnectorType crmConnectorType) throws IOException {
    String sourceName;
    if (crmConnectorType == null) {
      sourceName = "google_sheets";
    } else if (crmConnectorType == CRMConnectorType.GOOGLE_ANALYTICS) {
      sourceName = "google_analytics";
    } else {
      sourceName = "google_ads";
    }
    Map<String, Object> root = new LinkedHashMap<>();
    Map<String, Object> google = new LinkedHashMap<>();
    Map<String, Object> credentials = new LinkedHashMap<>();
    credentials.put("credentials", FieldNameConverter.toLowerUnderscoreValues(sourceConfig));
    google.put(sourceName, credentials);
    root.put("sources", google);
    TomlWriter writer = new TomlWriter();
    StringWriter sw = new StringWriter();
    writer.write(root, sw);
    String base = sw.toString();
    // Only Google Ads has secrets-file misc settings (the service-account fields from
    // getGoogleAdsMiscConfig); Analytics misc goes to config.toml instead.
    if (miscConfig != null && crmConnectorType == CRMConnectorType.GOOGLE_ADS) {
      Map<String, Object> googleAdsMisc = new LinkedHashMap<>();
      googleAdsMisc.put("google_ads", FieldNameConverter.toLowerUnderscoreValues(miscConfig));
      // The same root map is reused, but its "sources" entry is replaced, so the second render
      // holds only the google_ads misc table and not the credentials again.
      root.put("sources", googleAdsMisc);
      writer = new TomlWriter();
      sw = new StringWriter();
      writer.write(root, sw);
      // The two renders are joined by a blank line, giving one secrets text with both the
      // credentials table and the google_ads table.
      return base + "\n\n" + sw;
    }
    return base;
  }

  /**
   * Pipedrive needs the extra "credentials" level, giving the table
   * [sources.pipedrive.credentials], unlike the flat layout used for the other CRM types.
   */
  private String getPipedriveSourceSecretsToml(DltSourceCredentialsConfig sourceConfig) throws IOException {
    Map<String, Object> root = new LinkedHashMap<>();
    Map<String, Object> pipedrive = new LinkedHashMap<>();
    Map<String, Object> credentials = new LinkedHashMap<>();
    credentials.put("credentials", FieldNameConverter.toLowerUnderscoreValues(sourceConfig));
    pipedrive.put("pipedrive", credentials);
    root.put("sources", pipedrive);
    TomlWriter writer = new TomlWriter();
    StringWriter sw = new StringWriter();
    writer.write(root, sw);
    return sw.toString();
  }

  /**
   * Analytics credentials are only the service-account fields read from the connector's key file.
   */
  private DltSourceCredentialsConfig googleAnalyticsCredentialsConfig(Project project, Users user,
                                                                      FeaturestoreCRMGoogleAnalyticsConnectorDTO connectorDTO)
      throws IOException {
    return serviceAccountCredentials(project, user, connectorDTO.getKeyPath());
  }

  /**
   * Google Ads credentials here hold the impersonated email, developer token and customer ID; the
   * service-account fields travel separately as misc settings in secrets.toml.
   */
  private DltSourceCredentialsConfig googleAdsCredentialsConfig(Project project, Users user,
                                                                FeaturestoreCRMGoogleAdsConnectorDTO connectorDTO)
      throws IOException {
    return new DltSourceCredentialsConfig.Builder()
               .withImpersonatedEmail(connectorDTO.getImpersonatedEmail())
               .withDevToken(connectorDTO.getDevToken())
               .withCustomerId(connectorDTO.getCustomerId())
               .build();
  }
  /**
   * The source name is the lower-cased FACEBOOK_ADS type name, and the account ID is the only
   * other setting.
   */
  private DltSourceConfigMisc getFacebookMiscConfig(FeaturestoreCRMFacebookAdsConnectorDTO connectorDTO) {
    return new DltSourceConfigMisc.Builder()
               .withAccountId(connectorDTO.getAccountId())
               .withSourceName(CRMConnectorType.FACEBOOK_ADS.toString().toLowerCase())
               .build();
  }

  /**
   * Only two cases return a value: Analytics with config.toml gives the property ID, and Ads with
   * secrets.toml gives the service-account fields. Every other combination returns null, although
   * the DTO is still fetched.
   */
  private DltSourceConfigMisc getGoogleMiscConfig(Project project, Users user,
                                                  FeaturestoreConnector featurestoreConnector,
                                                  DataSource dataSource,
                                                  ConfigFile configFile) throws FeaturestoreException, IOException {
    CRMConnectorType crmConnectorType = featurestoreConnector.getCrmConnector().getCrmConnectorType();
    FeaturestoreCRMConnectorDTO dto = crmConnectorController.getCRMConnectorDTO(featurestoreConnector);
    DltSourceConfigMisc.Builder builder = new DltSourceConfigMisc.Builder()
                                              .withSourceName(crmConnectorType.toString().toLowerCase());
    if (configFile == ConfigFile.CONFIG_TOML && crmConnectorType == CRMConnectorType.GOOGLE_ANALYTICS) {
      return getGoogleAnalyticsMiscConfig(builder, (FeaturestoreCRMGoogleAnalyticsConnectorDTO) dto).build();
    } else if (configFile == ConfigFile.SECRETS_TOML && crmConnectorType == CRMConnectorType.GOOGLE_ADS) {
      return getGoogleAdsMiscConfig(project, user, builder, (FeaturestoreCRMGoogleAdsConnectorDTO) dto).build();
    }
    return null;
  }

  /**
   * Reads the key file through serviceAccountCredentials and copies its client email, private key
   * and project ID into the misc builder.
   */
  private DltSourceConfigMisc.Builder getGoogleAdsMiscConfig(Project project, Users user,
                                                                DltSourceConfigMisc.Builder builder,
                                                                FeaturestoreCRMGoogleAdsConnectorDTO dto)
      throws IOException {
    DltSourceCredentialsConfig creds = serviceAccountCredentials(project, user, dto.getKeyPath());

    return builder.withClientEmail(creds.getClientEmail())
               .withPrivateKey(creds.getPrivateKey())
               .withProjectId(creds.getProjectId());
  }

  private DltSourceConfigMisc.Builder getGoogleAnalyticsMiscConfig(DltSourceConfigMisc.Builder builder,
                                                                   FeaturestoreCRMGoogleAnalyticsConnectorDTO dto) {
    builder.withPropertyId(dto.getPropertyId());
    return builder;
  }

  /**
   * Derives overrides from the feature group's data source: its spreadsheet ID, and its table name
   * used as the only range name when non-empty. A null data source means no overrides.
   */
  private DltSourceConfigMisc generateMiscSourceConfigForGoogleSheets(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource, ConfigFile configFile)
      throws FeaturestoreException, IOException {
    String spreadsheetIdOverride = dataSource != null ? dataSource.getSpreadsheetId() : null;
    List<String> rangeNames = null;
    if (dataSource != null && !com.google.common.base.Strings.isNullOrEmpty(dataSource.getTableName())) {
      rangeNames = List.of(dataSource.getTableName());
    }
    return generateMiscSourceConfigForGoogleSheets(featurestoreConnector, spreadsheetIdOverride, rangeNames,
        configFile);
  }

  /**
   * Only config.toml gets Sheets settings. The spreadsheet ID comes from the override when it is
   * non-empty, otherwise from the connector DTO; for example, an override of "" and a connector ID
   * of "S1" use "S1". When both are null or empty, an exception is thrown.
   */
  private DltSourceConfigMisc generateMiscSourceConfigForGoogleSheets(FeaturestoreConnector featurestoreConnector,
      String spreadsheetIdOverride, List<String> rangeNames, ConfigFile configFile)
      throws FeaturestoreException, IOException {
    if (configFile != ConfigFile.CONFIG_TOML) {
      return null;
    }
    FeaturestoreGoogleSheetsConnectorDTO dto =
        googleSheetsConnectorController.getConnectorDTO(featurestoreConnector);
    String spreadsheetId = !com.google.common.base.Strings.isNullOrEmpty(spreadsheetIdOverride)
        ? spreadsheetIdOverride : dto.getSpreadsheetId();
    if (com.google.common.base.Strings.isNullOrEmpty(spreadsheetId)) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
          "spreadsheetId must be set on the connector or on the feature group data source");
    }
    DltSourceConfigMisc.Builder builder = new DltSourceConfigMisc.Builder()
        .withSourceName("google_sheets")
        .withSpreadsheetUrlOrId(spreadsheetId);
    // Range names are set only when the list is non-empty, so a null or empty list leaves the
    // builder's default for ranges.
    if (rangeNames != null && !rangeNames.isEmpty()) {
      builder.withRangeNames(rangeNames);
    }
    return builder.build();
  }

  /**
   * For Google Sheets, the tables requested for schema fetching become the range names and the
   * connector's own spreadsheet ID is used; other connector types use the superclass behaviour.
   */
  @Override
  public DltSourceConfigMisc generateSchemaFetchMiscSourceConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, List<String> tables, ConfigFile configFile)
      throws FeaturestoreException, IOException {
    if (featurestoreConnector.getConnectorType() == FeaturestoreConnectorType.GOOGLE_SHEETS) {
      return generateMiscSourceConfigForGoogleSheets(featurestoreConnector, null, tables, configFile);
    }
    return super.generateSchemaFetchMiscSourceConfig(project, user, featurestoreConnector, tables, configFile);
  }

  /**
   * Parses the key file content as a JSON object and takes client_email, private_key and
   * project_id; any key absent from the file becomes null through optString's null default.
   */
  private DltSourceCredentialsConfig serviceAccountCredentials(Project project, Users user, String keyPath)
      throws IOException {
    JSONObject json = new JSONObject(dltIngestionController.getKeyFileContent(project, user, keyPath));
    return new DltSourceCredentialsConfig.Builder()
               .withClientEmail(json.optString("client_email", null))
               .withPrivateKey(json.optString("private_key", null))
               .withProjectId(json.optString("project_id", null))
               .build();
  }

  /**
   * Shopify credentials are just the private app password; the shop URL goes to config.toml
   * through getShopifyMiscConfig.
   */
  private DltSourceCredentialsConfig shopifyCredentialsConfig(FeaturestoreCRMShopifyConnectorDTO connectorDTO) {
    return new DltSourceCredentialsConfig.Builder()
               .withPrivateAppPassword(connectorDTO.getPrivateAppPassword())
               .build();
  }

  /**
   * Fetches the CRM DTO again and casts it to the Shopify DTO, so it must only be called for
   * Shopify connectors.
   */
  private DltSourceConfigMisc getShopifyMiscConfig(FeaturestoreConnector connector)
      throws FeaturestoreException {
    FeaturestoreCRMConnectorDTO dto = crmConnectorController.getCRMConnectorDTO(connector);
    FeaturestoreCRMShopifyConnectorDTO shopifyDto = (FeaturestoreCRMShopifyConnectorDTO) dto;
    return new DltSourceConfigMisc.Builder()
               .withShopUrl(shopifyDto.getShopUrl())
               .withSourceName(CRMConnectorType.SHOPIFY.toString().toLowerCase())
               .build();
  }

  /**
   * Builds a config with exactly one resource, named by the caller and using the job's endpoint
   * and loading settings.
   */
  public DltRESTConfig generateRestConfig(FeaturestoreRESTConnectorDTO restConnectorDTO,
                                          DltIngestionJobConfiguration jobConfiguration, String resourceName) {
    DltRESTConfig restConfig = newRestConfigWithClient(restConnectorDTO);
    restConfig.setResources(List.of(createResource(resourceName, jobConfiguration.getEndpointConfig(),
                                                   jobConfiguration.getLoadingConfig())));
    return  restConfig;
  }

  /**
   * Builds one resource per job configuration, in list order, each named by that configuration's
   * table, all sharing one client built from the connector.
   */
  public DltRESTConfig generateRestConfig(FeaturestoreRESTConnectorDTO restConnectorDTO,
                                          List<DltIngestionJobConfiguration> resourceConfigurations) {
    DltRESTConfig restConfig = newRestConfigWithClient(restConnectorDTO);
    List<Resource> resources = new ArrayList<>();
    for (DltIngestionJobConfiguration configuration : resourceConfigurations) {
      resources.add(createResource(configuration.getTable(), configuration.getEndpointConfig(),
                                   configuration.getLoadingConfig()));
    }
    restConfig.setResources(resources);
    return  restConfig;
  }

  /**
   * The client map combines the base URL, the auth map and the headers (with JSON-looking header
   * values parsed) and is then converted to lower_underscore keys.
   */
  private DltRESTConfig newRestConfigWithClient(FeaturestoreRESTConnectorDTO restConnectorDTO) {
    ClientConfig clientConfig = restConnectorDTO.getClientConfig();
    DltRESTConfig restConfig = new DltRESTConfig();
    Map<String, Object> clientMap = FieldNameConverter.toLowerUnderscoreValues(new Client(clientConfig.getBaseUrl(),
                                              getAuthMap(restConnectorDTO.getAuthConfig()),
                                              convertKeyValueListToMap(clientConfig.getHeaders())));
    restConfig.setClient(clientMap);
    return restConfig;
  }

  /**
   * Maps one endpoint to a resource with a path, an optional paginator and query params.
   */
  private Resource createResource(String resourceName, EndpointConfig endpointConfig, LoadingConfig loadConfig) {
    Resource resource = new Resource();
    resource.setName(resourceName);

    // endpoint
    Map<String, Object> endpointMap = new HashMap<>();
    // When the relative URL is null or empty, the resource name is used as the path; for example,
    // resource "orders" with an empty URL gets path "orders".
    endpointMap.put("path", !Strings.isNullOrEmpty(endpointConfig.getRelativeUrl()) ?
                                endpointConfig.getRelativeUrl() : resourceName);
    if (endpointConfig.getPaginationConfig() != null) {
      Map<String, Object> pagination = FieldNameConverter.toLowerUnderscoreValues(endpointConfig.getPaginationConfig());
      // The "type" entry is set after the conversion, so it holds the pagination enum's type
      // string and replaces whatever the converter wrote under that key.
      pagination.put("type",  endpointConfig.getPaginationConfig().getType().getType());
      endpointMap.put("paginator", pagination);
    }
    List<KeyValuePair> bodyParams = endpointConfig.getQueryParams();
    // Incremental loading adds a filter param only when a loading config exists, its strategy is
    // not FULL_LOAD, and incremental settings are present.
    if (loadConfig != null && loadConfig.getLoadingStrategy() != LoadingStrategy.FULL_LOAD &&
            loadConfig.getIncrementalLoadingConfig() != null) {

      String filterField = loadConfig.getIncrementalLoadingConfig().getRestFilterParam();
      // When no REST filter param name is configured, the source cursor field name is used as the
      // query parameter name.
      if (Strings.isNullOrEmpty(filterField)) {
        filterField = loadConfig.getIncrementalLoadingConfig().getSourceCursorField();
      }
      // The value is the literal placeholder text {incremental.last_value}, not an actual cursor
      // value.
      bodyParams.add(new KeyValuePair(filterField, "{incremental.last_value}"));
    }
    // Query param values go through tryParseJson, so JSON object or array strings become nested
    // maps or lists in the params.
    endpointMap.put("params", convertKeyValueListToMap(endpointConfig.getQueryParams()));
    resource.setEndpoint(endpointMap);

    return resource;
  }

  /**
   * A null config or NONE gives an empty map, and an auth type not matched below also yields an
   * empty map. Each branch writes "type" last, and the LinkedHashMap keeps that insertion order in
   * the output.
   */
  private Map<String, Object> getAuthMap(AuthConfig authConfig) {
    if (authConfig == null || authConfig.getAuthType() == AuthType.NONE) {
      return new LinkedHashMap<>();
    }

    Map<String, Object> authMap = new LinkedHashMap<>();

    if (authConfig.getAuthType() == AuthType.API_KEY) {
      AuthConfigApiKey apiKey = (AuthConfigApiKey) authConfig;
      authMap.put("api_key", apiKey.getApiKey());
      authMap.put("type", AuthType.API_KEY.getName());
    } else if (authConfig.getAuthType() == AuthType.OAUTH2_CLIENT) {
      AuthConfigOAuth2Client oauth2 = (AuthConfigOAuth2Client) authConfig;
      authMap.put("client_id", oauth2.getClientId());
      authMap.put("client_secret", oauth2.getClientSecret());
      authMap.put("token_url", oauth2.getAccessTokenUrl());
      authMap.put("access_token", oauth2.getAccessToken());
      if (oauth2.getDefaultTokenTimeoutMinutes() != null) {
        // The timeout is written as a string, not a number.
        authMap.put("default_token_timeout_minutes", oauth2.getDefaultTokenTimeoutMinutes().toString());
      }
      // Token request params are added only when the list is non-empty, so an empty list leaves
      // the key out.
      if (!oauth2.getAccessTokenRequestParams().isEmpty()) {
        authMap.put("access_token_request_params", convertKeyValueListToMap(oauth2.getAccessTokenRequestParams()));
      }
      authMap.put("type", AuthType.OAUTH2_CLIENT.getName());
    } else if (authConfig.getAuthType() == AuthType.HTTP_BASIC) {
      AuthConfigBasic basic = (AuthConfigBasic) authConfig;
      authMap.put("username", basic.getUsername());
      authMap.put("password", basic.getPassword());
      authMap.put("type", AuthType.HTTP_BASIC.getName());
    }

    return authMap;
  }

  /**
   * Keeps the order of the pairs. When a name repeats, the later value wins but keeps the position
   * of the first occurrence, as LinkedHashMap does on re-insert.
   */
  private Map<String, Object> convertKeyValueListToMap(List<KeyValuePair> keyValuePairs) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (KeyValuePair kv : keyValuePairs) {
      Object value = tryParseJson(kv.getValue());
      map.put(kv.getName(), value);
    }
    return map;
  }

  /**
   * Returns a Map for a JSON object and a List for a JSON array. Any other input comes back as the
   * original untrimmed string: for example, "42" parses as a number but is returned as "42", and
   * "abc" fails to parse and is also returned unchanged.
   */
  private Object tryParseJson(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    try {
      JsonNode node = jsonMapper.readTree(trimmed);
      if (node.isObject()) {
        return jsonMapper.convertValue(node, Map.class);
      }
      if (node.isArray()) {
        return jsonMapper.convertValue(node, List.class);
      }
      // Scalar JSON values such as numbers and booleans are deliberately kept as the original
      // string rather than converted.
      return value;
    } catch (JsonProcessingException e) {
      return value;
    }
  }
}
