/*
 * Creates, updates and reads storage connectors. The connector type always comes from the DTO's
 * class, and a switch sends each type to its own helper. Create and update share one validation
 * path: createX makes an empty type row and runs updateX on it. Credentials pass through
 * setSecretValue and removeSecret, and reads decrypt them through storageConnectorUtil. Secrets
 * made during a creation sit outside any transaction, so they are deleted by hand if the connector
 * cannot be stored. An update marks its transaction rollback-only on any failure.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.dao.user.security.secrets.SecretsFacade;
import io.hops.hopsworks.common.featurestore.OptionDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.bigquery.FeaturestoreBigqueryConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.crm.FeaturestoreCRMConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.glue.FeaturestoreGlueConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.googlesheets.FeaturestoreGoogleSheetsConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.googlesheets.FeaturestoreGoogleSheetsConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.jdbc.FeaturestoreJdbcConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.mongodb.FeaturestoreMongoConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.redshift.FeaturestoreRedshiftConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.rest.FeaturestoreRESTConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.rest.FeaturestoreRESTConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.saphana.FeatureStoreSapHanaConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.saphana.FeatureStoreSapHanaConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.snowflake.FeaturestoreSnowflakeConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.sql.FeaturestoreSqlConnectorDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.unitycatalog.FeaturestoreUnityCatalogConnectorController;
import io.hops.hopsworks.common.featurestore.storageconnectors.unitycatalog.FeaturestoreUnityCatalogConnectorDTO;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.bigquery.FeatureStoreBigqueryConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.crm.CRMConnectorType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.glue.FeatureStoreGlueConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.jdbc.FeaturestoreJdbcConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.mongodb.FeaturestoreMongoConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.redshift.FeatureStoreRedshiftConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.snowflake.FeaturestoreSnowflakeConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.sql.FeatureStoreSqlConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The storage connectors (data sources) of a feature store: looking them up by name, reading them
 * with their credentials decrypted, creating and updating them. The settings of each type go to its
 * own row; passwords, keys and tokens go to project secrets of the feature store's project, owned by
 * the user who saves the connector. CRM, SAP HANA, Unity Catalog, REST and Google Sheets connectors
 * are handled by their own controllers.
 *
 * <p>Reads and creation run outside any transaction, as the type controllers they call require; an
 * update runs in one transaction, rolled back when it fails.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class FeaturestoreStorageConnectorController {

  /**
   * Used only to warn when a secret of a connector that could not be stored fails to be deleted.
   */
  private static final Logger LOGGER = Logger.getLogger(FeaturestoreStorageConnectorController.class.getName());

  /**
   * The pattern is anchored at both ends, so the whole name must match. "s3_data-1" passes; "my
   * conn" (a space) and a 151-character name fail.
   */
  private static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]{1,150}$");
  private static final int MAX_DESCRIPTION_LENGTH = 1000;
  /**
   * Limits the serialized arguments string that fromOptions returns, not the count of arguments;
   * serializeArguments checks it.
   */
  private static final int MAX_ARGUMENTS_LENGTH = 8000;
  /**
   * Each suffix is appended to a connector's base secret name, so every credential of one
   * connector gets its own secret. A token, for example, is stored under base name + "_token".
   */
  private static final String WALLET_PASSWORD_SUFFIX = "_wallet_password";
  private static final String TOKEN_SUFFIX = "_token";
  private static final String PRIVATE_KEY_SUFFIX = "_private_key";
  private static final String PASSPHRASE_SUFFIX = "_passphrase";
  /**
   * An argument with this name, compared trimmed and case-insensitively, is kept in a secret and
   * not in the row. toJdbcDTO gives it back under this lowercase name.
   */
  private static final String JDBC_PASSWORD_ARGUMENT = "password";
  /**
   * Used when a Redshift DTO gives no port.
   */
  private static final int DEFAULT_REDSHIFT_PORT = 5439;
  /**
   * Used only when the DTO gives no port and the connector has a host. Map.of is immutable, and
   * get returns null for a database type not listed.
   */
  private static final Map<FeatureStoreSqlConnector.DatabaseType, Integer> DEFAULT_SQL_PORTS = Map.of(
    FeatureStoreSqlConnector.DatabaseType.MYSQL, 3306,
    FeatureStoreSqlConnector.DatabaseType.POSTGRESQL, 5432,
    FeatureStoreSqlConnector.DatabaseType.ORACLE, 1521,
    FeatureStoreSqlConnector.DatabaseType.CLICKHOUSE, 8123,
    FeatureStoreSqlConnector.DatabaseType.TERADATA, 1025);

  @EJB
  private FeaturestoreConnectorFacade featurestoreConnectorFacade;
  @EJB
  private FeaturestoreConnectorPersistence featurestoreConnectorPersistence;
  /**
   * Supplies blank checks and trimming, conversion between options and their serialized string,
   * secret decryption, project path checks and secret naming.
   */
  @EJB
  private StorageConnectorUtil storageConnectorUtil;
  /**
   * Encrypts values, creates project secrets and checks a user's access to an existing secret;
   * secretsFacade below deletes secrets by id.
   */
  @EJB
  private SecretsController secretsController;
  @EJB
  private SecretsFacade secretsFacade;
  @EJB
  private FeaturestoreCRMConnectorController crmConnectorController;
  @EJB
  private FeatureStoreSapHanaConnectorController sapHanaConnectorController;
  @EJB
  private FeaturestoreUnityCatalogConnectorController unityCatalogConnectorController;
  @EJB
  private FeaturestoreRESTConnectorController restConnectorController;
  @EJB
  private FeaturestoreGoogleSheetsConnectorController googleSheetsConnectorController;
  /**
   * Lets updateStorageConnector mark the container transaction for rollback.
   */
  @Resource
  private SessionContext sessionContext;

  /**
   * The connector of that name in the feature store.
   *
   * @throws FeaturestoreException STORAGE_CONNECTOR_NOT_FOUND when there is none
   */
  public FeaturestoreConnector getConnectorWithName(Users user, Project project, Featurestore featurestore,
                                                    String connectorName) throws FeaturestoreException {
    // Lookup by feature store and name only. A null feature store or name gives an empty result
    // and so STORAGE_CONNECTOR_NOT_FOUND. The null-safe parts keep the message from failing in
    // that case.
    return featurestoreConnectorFacade.findByFeaturestoreName(featurestore, connectorName)
      .orElseThrow(() -> new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_NOT_FOUND,
        Level.FINE, "Storage connector " + connectorName + " not found",
        "No storage connector " + connectorName + " in feature store "
          + (featurestore == null ? null : featurestore.getId()) + " (project "
          + (project == null ? null : project.getName()) + ")"));
  }

  /**
   * The connector of that name, read with its credentials, as {@link #convertToConnectorDTO} does.
   */
  public FeaturestoreStorageConnectorDTO getConnectorDTOWithName(Users user, Project project,
                                                                 Featurestore featurestore, String connectorName)
    throws FeaturestoreException {
    // A missing connector fails with NOT_FOUND before any secret is decrypted.
    return convertToConnectorDTO(user, project, getConnectorWithName(user, project, featurestore, connectorName));
  }

  /**
   * The connector as the DTO subclass of its type, with its credentials decrypted (Unity Catalog
   * connectors excepted, whose DTO never carries them).
   */
  public FeaturestoreStorageConnectorDTO convertToConnectorDTO(Users user, Project project,
                                                               FeaturestoreConnector connector)
    throws FeaturestoreException {
    // A switch on a null enum throws NullPointerException, so a row without a type is reported as
    // unreadable first.
    if (connector.getConnectorType() == null) {
      throw notReadable(connector);
    }
    // Each branch first checks that the type's settings row exists. checkPresent returns the
    // connector itself, so the helpers read the row from it.
    switch (connector.getConnectorType()) {
      case SQL:
        return toSqlDTO(checkPresent(connector, connector.getSqlConnector()));
      case JDBC:
        return toJdbcDTO(checkPresent(connector, connector.getJdbcConnector()));
      case REDSHIFT:
        return toRedshiftDTO(checkPresent(connector, connector.getRedshiftConnector()));
      case SNOWFLAKE:
        return toSnowflakeDTO(checkPresent(connector, connector.getSnowflakeConnector()));
      case BIGQUERY:
        // BigQuery keeps no secret (its key is a file path), so its DTO is built straight from the
        // connector.
        return new FeaturestoreBigqueryConnectorDTO(checkPresent(connector, connector.getBigqueryConnector()));
      case SAP_HANA:
        // SAP HANA, Unity Catalog, CRM, REST and Google Sheets DTOs are built by their own
        // controllers, credentials included.
        return sapHanaConnectorController.getConnector(checkPresent(connector, connector.getSapHanaConnector()));
      case GLUE:
        return toGlueDTO(checkPresent(connector, connector.getGlueConnector()));
      case UNITY_CATALOG:
        return unityCatalogConnectorController.getUnityCatalogConnectorDTO(
          checkPresent(connector, connector.getUnityCatalogConnector()));
      case MONGODB:
        return toMongoDTO(checkPresent(connector, connector.getMongoConnector()));
      case CRM:
        return crmConnectorController.getCRMConnectorDTO(checkPresent(connector, connector.getCrmConnector()));
      case REST:
        return restConnectorController.getRESTConnectorDTO(checkPresent(connector, connector.getRestConnector()));
      case GOOGLE_SHEETS:
        return googleSheetsConnectorController.getConnectorDTO(
          checkPresent(connector, connector.getGoogleSheetsConnector()));
      // Reached only for a stored type that has no branch here.
      default:
        throw notReadable(connector);
    }
  }

  /**
   * Creates a connector in the feature store. Its type is that of the DTO's class; a type set on the
   * DTO must agree with it. The secrets are created first and deleted again when the connector
   * cannot be stored.
   *
   * @throws FeaturestoreException STORAGE_CONNECTOR_EXISTS when the name is taken, and
   *     ILLEGAL_STORAGE_CONNECTOR_ARG for invalid settings
   */
  public FeaturestoreConnector createStorageConnector(Users user, Project project, Featurestore featurestore,
                                                      FeaturestoreStorageConnectorDTO dto)
    throws FeaturestoreException, UserException, ProjectException {
    // A null DTO is reported as an illegal argument instead of failing with NullPointerException
    // in typeOf.
    if (dto == null) {
      throw illegal("Null input data");
    }
    // The class decides the type. A conflicting type field on the DTO is rejected in typeOf, and
    // the type is then written back to the DTO because secretName reads it from there.
    FeaturestoreConnectorType type = typeOf(dto);
    dto.setStorageConnectorType(type);
    // Name and description are checked before the uniqueness lookup and before any secret is made,
    // so bad input leaves nothing behind.
    verifyName(dto.getName());
    verifyDescription(dto.getDescription());
    // Names are unique per feature store. A duplicate fails here, before any type helper creates
    // secrets.
    if (featurestoreConnectorFacade.findByFeaturestoreName(featurestore, dto.getName()).isPresent()) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_EXISTS, Level.FINE,
        "A storage connector named " + dto.getName() + " already exists in this feature store");
    }

    FeaturestoreConnector connector = new FeaturestoreConnector();
    connector.setFeaturestore(featurestore);
    connector.setName(dto.getName());
    connector.setDescription(storageConnectorUtil.getValueOrNull(dto.getDescription()));
    connector.setConnectorType(type);
    // Each cast matches the class typeOf found for that type, so it cannot fail.
    switch (type) {
      case SQL:
        // The create helpers make an empty type row and run the same update code an update uses,
        // so creation is validated alike. Their secrets are already created at this point, before
        // the connector row exists.
        connector.setSqlConnector(createSql(project, user, featurestore, (FeaturestoreSqlConnectorDTO) dto));
        break;
      case JDBC:
        connector.setJdbcConnector(createJdbc(user, featurestore, (FeaturestoreJdbcConnectorDTO) dto));
        break;
      case REDSHIFT:
        connector.setRedshiftConnector(createRedshift(user, featurestore, (FeaturestoreRedshiftConnectorDTO) dto));
        break;
      case SNOWFLAKE:
        connector.setSnowflakeConnector(createSnowflake(user, featurestore, (FeaturestoreSnowflakeConnectorDTO) dto));
        break;
      case BIGQUERY:
        connector.setBigqueryConnector(createBigquery(project, user, (FeaturestoreBigqueryConnectorDTO) dto));
        break;
      case SAP_HANA:
        connector.setSapHanaConnector(sapHanaConnectorController.createConnector(user, featurestore,
          (FeatureStoreSapHanaConnectorDTO) dto));
        break;
      case GLUE:
        connector.setGlueConnector(createGlue(user, featurestore, (FeaturestoreGlueConnectorDTO) dto));
        break;
      case UNITY_CATALOG:
        connector.setUnityCatalogConnector(unityCatalogConnectorController.createUnityCatalogConnector(user,
          featurestore, (FeaturestoreUnityCatalogConnectorDTO) dto));
        break;
      case MONGODB:
        connector.setMongoConnector(createMongo(user, featurestore, (FeaturestoreMongoConnectorDTO) dto));
        break;
      case CRM:
        // The CRM controller is given the DTO subclass of the named CRM type; crmSubtype rejects a
        // missing or unknown CRM type.
        connector.setCrmConnector(crmConnectorController.createFeaturestoreCRMConnector(project, user, featurestore,
          crmSubtype((FeaturestoreCRMConnectorDTO) dto)));
        break;
      case REST:
        connector.setRestConnector(restConnectorController.createRESTConnector(user, featurestore,
          (FeaturestoreRESTConnectorDTO) dto));
        break;
      case GOOGLE_SHEETS:
        connector.setGoogleSheetsConnector(googleSheetsConnectorController.createConnector(project, user,
          (FeaturestoreGoogleSheetsConnectorDTO) dto));
        break;
      default:
        // Reached only if typeOf returns a type that has no branch here; today typeOf returns only
        // the twelve types handled above.
        throw illegal("Storage connectors of type " + type + " can not be created");
    }
    // The class runs without a transaction, so secrets created above are not rolled back when
    // storing fails. They are deleted here and the original exception is rethrown. Only runtime
    // exceptions lead to this cleanup.
    try {
      return featurestoreConnectorPersistence.persistConnectorWithActivity(connector, project, user);
    } catch (RuntimeException e) {
      // secretsOf gathers the secrets of every type row set on the connector, including rows that
      // delegated controllers filled.
      deleteSecretsQuietly(secretsOf(connector));
      throw e;
    }
  }

  /**
   * Updates the named connector with the DTO's settings. Credentials left empty in the DTO keep
   * their stored value. The type and the name can not change. Nothing is changed when the update
   * fails.
   *
   * @throws FeaturestoreException STORAGE_CONNECTOR_NOT_FOUND when there is no such connector
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public FeaturestoreConnector updateStorageConnector(Users user, Project project, Featurestore featurestore,
                                                      FeaturestoreStorageConnectorDTO dto, String connectorName)
    throws FeaturestoreException, UserException, ProjectException {
    // setRollbackOnly undoes every row and secret change made so far, whatever the exception type.
    // A checked exception alone does not have to roll back a container transaction.
    try {
      return update(user, project, featurestore, dto, connectorName);
    } catch (FeaturestoreException | UserException | ProjectException | RuntimeException e) {
      sessionContext.setRollbackOnly();
      throw e;
    }
  }

  private FeaturestoreConnector update(Users user, Project project, Featurestore featurestore,
                                       FeaturestoreStorageConnectorDTO dto, String connectorName)
    throws FeaturestoreException, UserException, ProjectException {
    if (dto == null) {
      throw illegal("Null input data");
    }
    // The lookup comes first, so an unknown name fails with NOT_FOUND before the DTO is checked.
    FeaturestoreConnector connector = getConnectorWithName(user, project, featurestore, connectorName);
    FeaturestoreConnectorType type = typeOf(dto);
    // The type cannot change. Sending a JDBC DTO for a connector stored as SQL fails here.
    if (type != connector.getConnectorType()) {
      throw illegal("Storage connector " + connectorName + " is of type " + connector.getConnectorType()
        + " and can not become " + type);
    }
    // A null or empty DTO name means "keep the name". Any other name that differs from the stored
    // one is rejected.
    if (!Strings.isNullOrEmpty(dto.getName()) && !dto.getName().equals(connector.getName())) {
      throw illegal("A storage connector can not be renamed");
    }
    verifyDescription(dto.getDescription());
    // The type controllers name new secrets after these.
    dto.setName(connector.getName());
    dto.setStorageConnectorType(type);
    // Set on every update, not only when the DTO carries a description.
    connector.setDescription(storageConnectorUtil.getValueOrNull(dto.getDescription()));
    // The type helpers change the stored type row and its secrets in place. Each one fetches its
    // row through checkPresent, which fails when the row is missing.
    switch (type) {
      case SQL:
        updateSql(project, user, featurestore, (FeaturestoreSqlConnectorDTO) dto,
          checkPresent(connector, connector.getSqlConnector()).getSqlConnector());
        break;
      case JDBC:
        updateJdbc(user, featurestore, (FeaturestoreJdbcConnectorDTO) dto,
          checkPresent(connector, connector.getJdbcConnector()).getJdbcConnector());
        break;
      case REDSHIFT:
        updateRedshift(user, featurestore, (FeaturestoreRedshiftConnectorDTO) dto,
          checkPresent(connector, connector.getRedshiftConnector()).getRedshiftConnector());
        break;
      case SNOWFLAKE:
        updateSnowflake(user, featurestore, (FeaturestoreSnowflakeConnectorDTO) dto,
          checkPresent(connector, connector.getSnowflakeConnector()).getSnowflakeConnector());
        break;
      case BIGQUERY:
        setBigquery(project, user, (FeaturestoreBigqueryConnectorDTO) dto,
          checkPresent(connector, connector.getBigqueryConnector()).getBigqueryConnector());
        break;
      case SAP_HANA:
        sapHanaConnectorController.updateConnector(user, featurestore, (FeatureStoreSapHanaConnectorDTO) dto,
          checkPresent(connector, connector.getSapHanaConnector()).getSapHanaConnector());
        break;
      case GLUE:
        updateGlue(user, featurestore, (FeaturestoreGlueConnectorDTO) dto,
          checkPresent(connector, connector.getGlueConnector()).getGlueConnector());
        break;
      case UNITY_CATALOG:
        unityCatalogConnectorController.updateUnityCatalogConnector(user, featurestore,
          (FeaturestoreUnityCatalogConnectorDTO) dto,
          checkPresent(connector, connector.getUnityCatalogConnector()).getUnityCatalogConnector());
        break;
      case MONGODB:
        updateMongo(user, featurestore, (FeaturestoreMongoConnectorDTO) dto,
          checkPresent(connector, connector.getMongoConnector()).getMongoConnector());
        break;
      case CRM:
        // crmSubtype has already checked the CRM type string, so the fromValue call below cannot
        // throw for it.
        FeaturestoreCRMConnectorDTO crmDTO = crmSubtype((FeaturestoreCRMConnectorDTO) dto);
        CRMConnectorType storedCrmType = checkPresent(connector, connector.getCrmConnector()).getCrmConnector()
          .getCrmConnectorType();
        // The CRM type of a stored connector is fixed. A DTO naming another CRM type is rejected
        // before anything is changed.
        if (storedCrmType != CRMConnectorType.fromValue(crmDTO.getCrmType())) {
          throw illegal("Storage connector " + connectorName + " reads " + storedCrmType
            + " and can not be changed to " + crmDTO.getCrmType());
        }
        // The CRM row is read directly because checkPresent has just confirmed it exists.
        crmConnectorController.updateFeaturestoreCRMConnector(project, user, connector.getCrmConnector(), crmDTO);
        break;
      case REST:
        restConnectorController.updateRESTConnector(user, featurestore, (FeaturestoreRESTConnectorDTO) dto,
          checkPresent(connector, connector.getRestConnector()).getRestConnector());
        break;
      case GOOGLE_SHEETS:
        googleSheetsConnectorController.updateConnector(project, user, (FeaturestoreGoogleSheetsConnectorDTO) dto,
          checkPresent(connector, connector.getGoogleSheetsConnector()).getGoogleSheetsConnector());
        break;
      default:
        throw illegal("Storage connectors of type " + type + " can not be updated");
    }
    // The changed connector is written through the facade. Its row changes and secret changes
    // commit or roll back together with the transaction.
    return featurestoreConnectorFacade.update(connector);
  }

  // Reading

  private FeaturestoreSqlConnectorDTO toSqlDTO(FeaturestoreConnector connector) throws FeaturestoreException {
    FeatureStoreSqlConnector sql = connector.getSqlConnector();
    FeaturestoreSqlConnectorDTO dto = new FeaturestoreSqlConnectorDTO(connector);
    // The arguments are stored as one serialized string and parsed back into options here.
    dto.setArguments(storageConnectorUtil.toOptions(sql.getArguments()));
    dto.setPassword(storageConnectorUtil.getSecret(sql.getSecret(), String.class));
    // A wallet password secret exists only for Oracle connectors with a wallet path; updateSql
    // deletes it in every other case.
    dto.setWalletPassword(storageConnectorUtil.getSecret(sql.getWalletPwdSecret(), String.class));
    return dto;
  }

  private FeaturestoreJdbcConnectorDTO toJdbcDTO(FeaturestoreConnector connector) throws FeaturestoreException {
    FeaturestoreJdbcConnector jdbc = connector.getJdbcConnector();
    FeaturestoreJdbcConnectorDTO dto = new FeaturestoreJdbcConnectorDTO(connector);
    List<OptionDTO> arguments = storageConnectorUtil.toOptions(jdbc.getArguments());
    // The password argument was kept apart in its secret; it goes back among the arguments.
    String password = storageConnectorUtil.getSecret(jdbc.getPwdSecret(), String.class);
    // When the decrypted password is null, no password argument is added.
    if (password != null) {
      arguments.add(new OptionDTO(JDBC_PASSWORD_ARGUMENT, password));
    }
    dto.setArguments(arguments);
    return dto;
  }

  private FeaturestoreRedshiftConnectorDTO toRedshiftDTO(FeaturestoreConnector connector)
    throws FeaturestoreException {
    FeaturestoreRedshiftConnectorDTO dto = new FeaturestoreRedshiftConnectorDTO(connector);
    // The database password is decrypted into the DTO; the other settings come from the connector
    // constructor.
    dto.setDatabasePassword(storageConnectorUtil.getSecret(connector.getRedshiftConnector().getSecret(),
      String.class));
    return dto;
  }

  private FeaturestoreSnowflakeConnectorDTO toSnowflakeDTO(FeaturestoreConnector connector)
    throws FeaturestoreException {
    FeaturestoreSnowflakeConnector snowflake = connector.getSnowflakeConnector();
    FeaturestoreSnowflakeConnectorDTO dto = new FeaturestoreSnowflakeConnectorDTO(connector);
    // All four are read. updateSnowflake keeps at most one of password, token and private key, and
    // a passphrase only alongside a private key, so at most one of the first three is set.
    dto.setPassword(storageConnectorUtil.getSecret(snowflake.getPwdSecret(), String.class));
    dto.setToken(storageConnectorUtil.getSecret(snowflake.getTokenSecret(), String.class));
    dto.setPrivateKey(storageConnectorUtil.getSecret(snowflake.getPrivateKeySecret(), String.class));
    dto.setPassphrase(storageConnectorUtil.getSecret(snowflake.getPassphraseSecret(), String.class));
    return dto;
  }

  private FeaturestoreGlueConnectorDTO toGlueDTO(FeaturestoreConnector connector) throws FeaturestoreException {
    FeaturestoreGlueConnectorDTO dto = new FeaturestoreGlueConnectorDTO(connector);
    // Only the secret key is a secret. Connectors that authenticate with an IAM role have none
    // after updateGlue.
    dto.setSecretKey(storageConnectorUtil.getSecret(connector.getGlueConnector().getSecretKeySecret(),
      String.class));
    return dto;
  }

  private FeaturestoreMongoConnectorDTO toMongoDTO(FeaturestoreConnector connector) throws FeaturestoreException {
    FeaturestoreMongoConnectorDTO dto = new FeaturestoreMongoConnectorDTO(connector);
    // The password secret exists only when the connector has a user; updateMongo deletes it
    // otherwise.
    dto.setPassword(storageConnectorUtil.getSecret(connector.getMongoConnector().getPwdSecret(), String.class));
    return dto;
  }

  // SQL

  private FeatureStoreSqlConnector createSql(Project project, Users user, Featurestore featurestore,
                                             FeaturestoreSqlConnectorDTO dto)
    throws FeaturestoreException, UserException, ProjectException {
    // The new row has no secret, so updateSql's hasPassword depends on the DTO alone. A new
    // non-Oracle connector must give a password.
    FeatureStoreSqlConnector sql = new FeatureStoreSqlConnector();
    updateSql(project, user, featurestore, dto, sql);
    return sql;
  }

  /**
   * Non-Oracle databases need a host, a user and, on creation, a password. An Oracle database needs
   * a database (service name or TNS alias) and a password or wallet. A missing port is the
   * database's default port.
   */
  private void updateSql(Project project, Users user, Featurestore featurestore, FeaturestoreSqlConnectorDTO dto,
                         FeatureStoreSqlConnector sql)
    throws FeaturestoreException, UserException, ProjectException {
    // The type is parsed first, so an unknown type fails before any field or secret changes.
    FeatureStoreSqlConnector.DatabaseType databaseType = parseDatabaseType(dto.getDatabaseType());
    boolean oracle = databaseType == FeatureStoreSqlConnector.DatabaseType.ORACLE;
    String walletPath = storageConnectorUtil.getValueOrNull(dto.getWalletPath());
    // A wallet path is accepted only for Oracle. Giving one with POSTGRESQL fails.
    if (walletPath != null && !oracle) {
      throw illegal("Only Oracle connectors authenticate with a wallet");
    }
    // A password counts as present when the DTO gives one or a secret is already stored. An update
    // can therefore leave the password empty to keep it.
    boolean hasPassword = !Strings.isNullOrEmpty(dto.getPassword()) || sql.getSecret() != null;
    // Oracle needs no host or user, since the database setting can be a TNS alias.
    if (oracle) {
      if (storageConnectorUtil.isNullOrWhitespace(dto.getDatabase())) {
        throw illegal("An Oracle connector needs a database service name or TNS alias");
      }
      if (walletPath == null && !hasPassword) {
        throw illegal("An Oracle connector needs a password or a wallet");
      }
      if (walletPath != null) {
        // The wallet path is checked against the project and the user before it is stored.
        storageConnectorUtil.validatePath(project, user, walletPath, "Wallet path");
      }
    } else {
      if (storageConnectorUtil.isNullOrWhitespace(dto.getHost())) {
        throw illegal("Host can not be empty");
      }
      if (storageConnectorUtil.isNullOrWhitespace(dto.getUser())) {
        throw illegal("User can not be empty");
      }
      if (!hasPassword) {
        throw illegal("Password can not be empty");
      }
    }
    // All checks run before the first setter, and so does serializing the arguments, so a rejected
    // DTO leaves the row unchanged.
    verifyPort(dto.getPort());
    String arguments = serializeArguments(dto.getArguments());

    sql.setDatabaseType(databaseType);
    sql.setHost(storageConnectorUtil.getValueOrNull(dto.getHost()));
    // With no port given, the default port is used only when a host is set. POSTGRESQL with a host
    // gives 5432; Oracle without host or port gives null. A port given in the DTO is always kept.
    sql.setPort(dto.getPort() != null ? dto.getPort()
      : sql.getHost() == null ? null : DEFAULT_SQL_PORTS.get(databaseType));
    sql.setDatabase(storageConnectorUtil.getValueOrNull(dto.getDatabase()));
    sql.setUser(storageConnectorUtil.getValueOrNull(dto.getUser()));
    sql.setArguments(arguments);
    sql.setWalletPath(walletPath);
    // The secret name is built from the feature store id, the DTO's name and the DTO's type; on
    // update the name is forced to the stored one.
    String secretName = secretName(featurestore, dto);
    // An empty password keeps the stored secret; a new password is re-encrypted into it or creates
    // one.
    sql.setSecret(setSecretValue(user, featurestore, sql.getSecret(), dto.getPassword(), secretName));
    // Without a wallet, the wallet password secret is deleted, so moving from wallet to password
    // authentication leaves no stale secret.
    if (walletPath == null) {
      sql.setWalletPwdSecret(removeSecret(sql.getWalletPwdSecret()));
    } else {
      // With a wallet, an empty wallet password keeps the stored secret, or keeps none when none
      // was stored.
      sql.setWalletPwdSecret(setSecretValue(user, featurestore, sql.getWalletPwdSecret(), dto.getWalletPassword(),
        secretName + WALLET_PASSWORD_SUFFIX));
    }
  }

  private FeatureStoreSqlConnector.DatabaseType parseDatabaseType(String databaseType)
    throws FeaturestoreException {
    if (storageConnectorUtil.isNullOrWhitespace(databaseType)) {
      throw illegal("Database type can not be empty");
    }
    try {
      // Trimmed and upper-cased, so " postgresql " gives POSTGRESQL.
      return FeatureStoreSqlConnector.DatabaseType.valueOf(databaseType.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      // The message lists every supported value of the enum.
      throw illegal("Unsupported database type " + databaseType + "; supported are "
        + Arrays.toString(FeatureStoreSqlConnector.DatabaseType.values()));
    }
  }

  // JDBC

  private FeaturestoreJdbcConnector createJdbc(Users user, Featurestore featurestore,
                                               FeaturestoreJdbcConnectorDTO dto)
    throws FeaturestoreException, UserException, ProjectException {
    FeaturestoreJdbcConnector jdbc = new FeaturestoreJdbcConnector();
    updateJdbc(user, featurestore, dto, jdbc);
    return jdbc;
  }

  /**
   * The "password" argument is kept in a secret, the other arguments in the row. An update without
   * a password argument keeps the stored password.
   */
  private void updateJdbc(Users user, Featurestore featurestore, FeaturestoreJdbcConnectorDTO dto,
                          FeaturestoreJdbcConnector jdbc)
    throws FeaturestoreException, UserException, ProjectException {
    String connectionString = storageConnectorUtil.getValueOrNull(dto.getConnectionString());
    if (connectionString == null || !connectionString.trim().toLowerCase(Locale.ROOT).startsWith("jdbc:")) {
      throw illegal("The connection string must be a JDBC URL, starting with \"jdbc:\"");
    }
    String password = null;
    List<OptionDTO> arguments = new ArrayList<>();
    if (dto.getArguments() != null) {
      for (OptionDTO argument : dto.getArguments()) {
        // The password is taken out of the arguments, so it never reaches the serialized row
        // string. With several password arguments the last one wins.
        if (argument != null && argument.getName() != null
          && JDBC_PASSWORD_ARGUMENT.equalsIgnoreCase(argument.getName().trim())) {
          password = argument.getValue();
        } else {
          arguments.add(argument);
        }
      }
    }
    // Serializing after the password is removed means the length limit counts only what the row
    // stores.
    String serialized = serializeArguments(arguments);
    jdbc.setConnectionString(connectionString.trim());
    jdbc.setArguments(serialized);
    // With no password argument the value is null, so the stored password secret stays. An update
    // cannot clear it by leaving the argument out.
    jdbc.setPwdSecret(setSecretValue(user, featurestore, jdbc.getPwdSecret(), password,
      secretName(featurestore, dto)));
  }

  // Redshift

  private FeatureStoreRedshiftConnector createRedshift(Users user, Featurestore featurestore,
                                                       FeaturestoreRedshiftConnectorDTO dto)
    throws FeaturestoreException, UserException, ProjectException {
    FeatureStoreRedshiftConnector redshift = new FeatureStoreRedshiftConnector();
    updateRedshift(user, featurestore, dto, redshift);
    return redshift;
  }

  private void updateRedshift(Users user, Featurestore featurestore, FeaturestoreRedshiftConnectorDTO dto,
                              FeatureStoreRedshiftConnector redshift)
    throws FeaturestoreException, UserException, ProjectException {
    if (storageConnectorUtil.isNullOrWhitespace(dto.getClusterIdentifier())) {
      throw illegal("Cluster identifier can not be empty");
    }
    if (storageConnectorUtil.isNullOrWhitespace(dto.getDatabaseEndpoint())) {
      throw illegal("Database endpoint can not be empty");
    }
    if (storageConnectorUtil.isNullOrWhitespace(dto.getDatabaseName())) {
      throw illegal("Database name can not be empty");
    }
    if (storageConnectorUtil.isNullOrWhitespace(dto.getDatabaseUserName())) {
      throw illegal("Database user name can not be empty");
    }
    // The password is required only when no secret is stored yet, that is, on creation.
    if (Strings.isNullOrEmpty(dto.getDatabasePassword()) && redshift.getSecret() == null) {
      throw illegal("Database password can not be empty");
    }
    // All checks precede the setters, so a rejected DTO leaves the Redshift row untouched.
    verifyPort(dto.getDatabasePort());
    redshift.setClusterIdentifier(dto.getClusterIdentifier().trim());
    redshift.setDatabaseEndpoint(dto.getDatabaseEndpoint().trim());
    // A port given in the DTO is kept; otherwise 5439 is used.
    redshift.setDatabasePort(dto.getDatabasePort() == null ? DEFAULT_REDSHIFT_PORT : dto.getDatabasePort());
    redshift.setDatabaseName(dto.getDatabaseName().trim());
    redshift.setDatabaseUserName(dto.getDatabaseUserName().trim());
    redshift.setSecret(setSecretValue(user, featurestore, redshift.getSecret(), dto.getDatabasePassword(),
      secretName(featurestore, dto)));
  }

  // Snowflake

  private FeaturestoreSnowflakeConnector createSnowflake(Users user, Featurestore featurestore,
                                                         FeaturestoreSnowflakeConnectorDTO dto)
    throws FeaturestoreException, UserException, ProjectException {
    FeaturestoreSnowflakeConnector snowflake = new FeaturestoreSnowflakeConnector();
    updateSnowflake(user, featurestore, dto, snowflake);
    return snowflake;
  }

  /**
   * The DTO gives at most one of password, token and private key; the one given replaces whichever
   * was stored. When none is given the stored credential stays, and a new connector must give one.
   */
  private void updateSnowflake(Users user, Featurestore featurestore, FeaturestoreSnowflakeConnectorDTO dto,
                               FeaturestoreSnowflakeConnector snowflake)
    throws FeaturestoreException, UserException, ProjectException {
    if (storageConnectorUtil.isNullOrWhitespace(dto.getUrl())) {
      throw illegal("Snowflake URL can not be empty");
    }
    if (storageConnectorUtil.isNullOrWhitespace(dto.getUser())) {
      throw illegal("User can not be empty");
    }
    boolean password = !Strings.isNullOrEmpty(dto.getPassword());
    boolean token = !Strings.isNullOrEmpty(dto.getToken());
    boolean privateKey = !Strings.isNullOrEmpty(dto.getPrivateKey());
    // Counts the credentials given. Password plus token counts 2 and is rejected just below.
    int given = (password ? 1 : 0) + (token ? 1 : 0) + (privateKey ? 1 : 0);
    if (given > 1) {
      throw illegal("Give only one of password, token and private key");
    }
    // A credential already stored lets an update give none.
    boolean stored = snowflake.getPwdSecret() != null || snowflake.getTokenSecret() != null
      || snowflake.getPrivateKeySecret() != null;
    if (given == 0 && !stored) {
      throw illegal("A Snowflake connector needs a password, a token or a private key");
    }
    // A passphrase is accepted when a private key is given now or is already stored. Sent next to
    // a password, it fails.
    if (!Strings.isNullOrEmpty(dto.getPassphrase()) && !privateKey && snowflake.getPrivateKeySecret() == null) {
      throw illegal("A passphrase goes only with a private key");
    }
    snowflake.setUrl(dto.getUrl().trim());
    snowflake.setDatabaseUser(dto.getUser().trim());
    snowflake.setDatabaseName(storageConnectorUtil.getValueOrNull(dto.getDatabase()));
    snowflake.setWarehouse(storageConnectorUtil.getValueOrNull(dto.getWarehouse()));
    snowflake.setRole(storageConnectorUtil.getValueOrNull(dto.getRole()));
    String secretName = secretName(featurestore, dto);
    // The credential given replaces the others, whose secrets are deleted. Moving from a private
    // key to a password also drops the passphrase.
    if (password) {
      snowflake.setPwdSecret(setSecretValue(user, featurestore, snowflake.getPwdSecret(), dto.getPassword(),
        secretName));
      snowflake.setTokenSecret(removeSecret(snowflake.getTokenSecret()));
      snowflake.setPrivateKeySecret(removeSecret(snowflake.getPrivateKeySecret()));
      snowflake.setPassphraseSecret(removeSecret(snowflake.getPassphraseSecret()));
    } else if (token) {
      snowflake.setTokenSecret(setSecretValue(user, featurestore, snowflake.getTokenSecret(), dto.getToken(),
        secretName + TOKEN_SUFFIX));
      snowflake.setPwdSecret(removeSecret(snowflake.getPwdSecret()));
      snowflake.setPrivateKeySecret(removeSecret(snowflake.getPrivateKeySecret()));
      snowflake.setPassphraseSecret(removeSecret(snowflake.getPassphraseSecret()));
    } else if (privateKey) {
      snowflake.setPrivateKeySecret(setSecretValue(user, featurestore, snowflake.getPrivateKeySecret(),
        dto.getPrivateKey(), secretName + PRIVATE_KEY_SUFFIX));
      snowflake.setPwdSecret(removeSecret(snowflake.getPwdSecret()));
      snowflake.setTokenSecret(removeSecret(snowflake.getTokenSecret()));
    }
    // This runs whenever a private key is stored after the branches above, including updates that
    // give no credential. An empty passphrase keeps the stored one.
    if (snowflake.getPrivateKeySecret() != null) {
      snowflake.setPassphraseSecret(setSecretValue(user, featurestore, snowflake.getPassphraseSecret(),
        dto.getPassphrase(), secretName + PASSPHRASE_SUFFIX));
    }
  }

  // BigQuery

  private FeatureStoreBigqueryConnector createBigquery(Project project, Users user,
                                                       FeaturestoreBigqueryConnectorDTO dto)
    throws FeaturestoreException {
    FeatureStoreBigqueryConnector bigquery = new FeatureStoreBigqueryConnector();
    setBigquery(project, user, dto, bigquery);
    return bigquery;
  }

  /**
   * BigQuery stores no secret. The key file stays a path in the project, checked against the
   * project and the user.
   */
  private void setBigquery(Project project, Users user, FeaturestoreBigqueryConnectorDTO dto,
                           FeatureStoreBigqueryConnector bigquery) throws FeaturestoreException {
    if (storageConnectorUtil.isNullOrWhitespace(dto.getParentProject())) {
      throw illegal("Parent project can not be empty");
    }
    storageConnectorUtil.validatePath(project, user, dto.getKeyPath(), "Key file path");
    bigquery.setParentProject(dto.getParentProject().trim());
    bigquery.setKeyPath(dto.getKeyPath().trim());
  }

  // Glue

  private FeatureStoreGlueConnector createGlue(Users user, Featurestore featurestore,
                                               FeaturestoreGlueConnectorDTO dto)
    throws FeaturestoreException, UserException, ProjectException {
    FeatureStoreGlueConnector glue = new FeatureStoreGlueConnector();
    updateGlue(user, featurestore, dto, glue);
    return glue;
  }

  /**
   * An access key, with its secret key, or an IAM role. With an access key the IAM role is cleared;
   * with only a role the stored secret key is deleted.
   */
  private void updateGlue(Users user, Featurestore featurestore, FeaturestoreGlueConnectorDTO dto,
                          FeatureStoreGlueConnector glue)
    throws FeaturestoreException, UserException, ProjectException {
    if (storageConnectorUtil.isNullOrWhitespace(dto.getRegion())) {
      throw illegal("AWS region can not be empty");
    }
    String accessKey = storageConnectorUtil.getValueOrNull(dto.getAccessKey());
    String iamRole = storageConnectorUtil.getValueOrNull(dto.getIamRole());
    // Blank values count as absent, so a blank access key with a blank role is rejected.
    if (accessKey == null && iamRole == null) {
      throw illegal("A Glue connector needs an access key or an IAM role");
    }
    // A secret key is needed only when none is stored. An update can rotate the access key without
    // resending the secret key.
    if (accessKey != null && Strings.isNullOrEmpty(dto.getSecretKey()) && glue.getSecretKeySecret() == null) {
      throw illegal("An access key needs its secret key");
    }
    glue.setRegion(dto.getRegion().trim());
    glue.setCatalogId(storageConnectorUtil.getValueOrNull(dto.getCatalogId()));
    // When both an access key and a role are given, the access key wins and the role is cleared.
    if (accessKey != null) {
      glue.setAccessKey(accessKey.trim());
      glue.setIamRole(null);
      glue.setSecretKeySecret(setSecretValue(user, featurestore, glue.getSecretKeySecret(), dto.getSecretKey(),
        secretName(featurestore, dto)));
    } else {
      // Moving to a role deletes the stored secret key, so no unused credential stays behind.
      glue.setAccessKey(null);
      glue.setIamRole(iamRole.trim());
      glue.setSecretKeySecret(removeSecret(glue.getSecretKeySecret()));
    }
  }

  // MongoDB

  private FeaturestoreMongoConnector createMongo(Users user, Featurestore featurestore,
                                                 FeaturestoreMongoConnectorDTO dto)
    throws FeaturestoreException, UserException, ProjectException {
    FeaturestoreMongoConnector mongo = new FeaturestoreMongoConnector();
    updateMongo(user, featurestore, dto, mongo);
    return mongo;
  }

  /**
   * The connection string must carry no credentials: the user and password given apart are put
   * into it when it is used.
   */
  private void updateMongo(Users user, Featurestore featurestore, FeaturestoreMongoConnectorDTO dto,
                           FeaturestoreMongoConnector mongo)
    throws FeaturestoreException, UserException, ProjectException {
    String connectionString = storageConnectorUtil.getValueOrNull(dto.getConnectionString());
    if (connectionString == null) {
      throw illegal("Connection string can not be empty");
    }
    connectionString = connectionString.trim();
    // The scheme check is case-sensitive and runs on the trimmed string.
    if (!connectionString.startsWith("mongodb://") && !connectionString.startsWith("mongodb+srv://")) {
      throw illegal("The connection string must start with mongodb:// or mongodb+srv://");
    }
    String authority = connectionString.substring(connectionString.indexOf("://") + 3);
    int authorityEnd = authority.indexOf('/');
    if ((authorityEnd < 0 ? authority : authority.substring(0, authorityEnd)).contains("@")) {
      throw illegal("Give the user and password apart, not in the connection string");
    }
    String username = storageConnectorUtil.getValueOrNull(dto.getUser());
    // A password without a user is rejected. A user without a password is accepted.
    if (username == null && !Strings.isNullOrEmpty(dto.getPassword())) {
      throw illegal("A password needs a user");
    }
    mongo.setConnectionString(connectionString);
    mongo.setUsername(username);
    mongo.setDatabaseName(storageConnectorUtil.getValueOrNull(dto.getDatabase()));
    mongo.setCollectionName(storageConnectorUtil.getValueOrNull(dto.getCollection()));
    mongo.setAuthSource(storageConnectorUtil.getValueOrNull(dto.getAuthSource()));
    mongo.setAuthMechanism(storageConnectorUtil.getValueOrNull(dto.getAuthMechanism()));
    // Without a user the password secret is deleted, so removing the user also clears the
    // password.
    if (username == null) {
      mongo.setPwdSecret(removeSecret(mongo.getPwdSecret()));
    } else {
      // With a user, an empty password keeps the stored secret, or keeps none when none exists.
      mongo.setPwdSecret(setSecretValue(user, featurestore, mongo.getPwdSecret(), dto.getPassword(),
        secretName(featurestore, dto)));
    }
  }

  // Shared

  /**
   * The connector type a DTO class stands for.
   *
   * @throws FeaturestoreException when the DTO is of the base class or disagrees with its own type
   */
  private FeaturestoreConnectorType typeOf(FeaturestoreStorageConnectorDTO dto) throws FeaturestoreException {
    FeaturestoreConnectorType type;
    // Each DTO subclass maps to exactly one connector type; the base class matches none of them.
    if (dto instanceof FeaturestoreSqlConnectorDTO) {
      type = FeaturestoreConnectorType.SQL;
    } else if (dto instanceof FeaturestoreJdbcConnectorDTO) {
      type = FeaturestoreConnectorType.JDBC;
    } else if (dto instanceof FeaturestoreRedshiftConnectorDTO) {
      type = FeaturestoreConnectorType.REDSHIFT;
    } else if (dto instanceof FeaturestoreSnowflakeConnectorDTO) {
      type = FeaturestoreConnectorType.SNOWFLAKE;
    } else if (dto instanceof FeaturestoreBigqueryConnectorDTO) {
      type = FeaturestoreConnectorType.BIGQUERY;
    } else if (dto instanceof FeatureStoreSapHanaConnectorDTO) {
      type = FeaturestoreConnectorType.SAP_HANA;
    } else if (dto instanceof FeaturestoreGlueConnectorDTO) {
      type = FeaturestoreConnectorType.GLUE;
    } else if (dto instanceof FeaturestoreUnityCatalogConnectorDTO) {
      type = FeaturestoreConnectorType.UNITY_CATALOG;
    } else if (dto instanceof FeaturestoreMongoConnectorDTO) {
      type = FeaturestoreConnectorType.MONGODB;
    } else if (dto instanceof FeaturestoreCRMConnectorDTO) {
      type = FeaturestoreConnectorType.CRM;
    } else if (dto instanceof FeaturestoreRESTConnectorDTO) {
      type = FeaturestoreConnectorType.REST;
    } else if (dto instanceof FeaturestoreGoogleSheetsConnectorDTO) {
      type = FeaturestoreConnectorType.GOOGLE_SHEETS;
    } else {
      // Reached for the base DTO class or any subclass not listed above.
      throw illegal("The storage connector's type is missing");
    }
    // A null type field on the DTO is accepted; a set one must equal the type derived from the
    // class.
    if (dto.getStorageConnectorType() != null && dto.getStorageConnectorType() != type) {
      throw illegal("The settings given are those of a " + type + " connector, not of a "
        + dto.getStorageConnectorType() + " connector");
    }
    return type;
  }

  /** The CRM DTO as the subclass of its CRM type, which the CRM controller expects. */
  private FeaturestoreCRMConnectorDTO crmSubtype(FeaturestoreCRMConnectorDTO dto) throws FeaturestoreException {
    if (storageConnectorUtil.isNullOrWhitespace(dto.getCrmType())) {
      throw illegal("Connector type not provided");
    }
    try {
      // Called only to check the value; its IllegalArgumentException is turned into
      // ILLEGAL_STORAGE_CONNECTOR_ARG.
      CRMConnectorType.fromValue(dto.getCrmType());
    } catch (IllegalArgumentException e) {
      throw illegal("Invalid CRM connector type: " + dto.getCrmType());
    }
    FeaturestoreCRMConnectorDTO subtype = crmConnectorController.toCrmSubtype(dto);
    // The name, description and CRM type are set on the subtype, so it agrees with the request
    // whatever the conversion carried over.
    subtype.setName(dto.getName());
    subtype.setDescription(dto.getDescription());
    subtype.setStorageConnectorType(FeaturestoreConnectorType.CRM);
    return subtype;
  }

  private void verifyName(String name) throws FeaturestoreException {
    // A null name fails too, so every created connector has a name that matches the pattern.
    if (name == null || !NAME_PATTERN.matcher(name).matches()) {
      throw illegal("A storage connector name is 1 to 150 letters, digits, '_' or '-'");
    }
  }

  private void verifyDescription(String description) throws FeaturestoreException {
    // A null description is accepted; only a length over 1000 is rejected.
    if (description != null && description.length() > MAX_DESCRIPTION_LENGTH) {
      throw illegal("A storage connector description is at most " + MAX_DESCRIPTION_LENGTH + " characters");
    }
  }

  private void verifyPort(Integer port) throws FeaturestoreException {
    // Null is accepted and means the default port. 0 and 65536 are rejected; 1 and 65535 pass.
    if (port != null && (port <= 0 || port > 65535)) {
      throw illegal("Port must be between 1 and 65535");
    }
  }

  private String serializeArguments(List<OptionDTO> arguments) throws FeaturestoreException {
    String serialized = storageConnectorUtil.fromOptions(arguments);
    // fromOptions may return null, which passes. Anything over 8000 characters is rejected with
    // its length in the message.
    if (serialized != null && serialized.length() > MAX_ARGUMENTS_LENGTH) {
      throw illegal("Serialized arguments are " + serialized.length() + " characters; at most "
        + MAX_ARGUMENTS_LENGTH + " are accepted. Remove or shorten arguments.");
    }
    return serialized;
  }

  private String secretName(Featurestore featurestore, FeaturestoreStorageConnectorDTO dto) {
    // The name depends on the DTO's name and type, which is why both are set on the DTO before any
    // type helper runs.
    return storageConnectorUtil.createSecretName(featurestore.getId(), dto.getName(), dto.getStorageConnectorType());
  }

  /**
   * Stores the value in the secret: an empty value keeps the secret as it is (possibly none), an
   * existing secret is re-encrypted in place, otherwise a new project secret of that name is made.
   */
  private Secret setSecretValue(Users user, Featurestore featurestore, Secret secret, String value,
                                String secretName) throws UserException, ProjectException {
    // Null or "" keeps the secret as it is, or keeps none. A value of only blanks counts as given
    // and is stored.
    if (Strings.isNullOrEmpty(value)) {
      return secret;
    }
    if (secret != null) {
      // Access to an existing secret is checked before it is re-encrypted. The secret keeps its
      // name; only its encrypted value changes.
      secretsController.checkCanAccessSecret(secret, user);
      try {
        secret.setSecret(secretsController.encryptSecret(value));
      } catch (IOException | GeneralSecurityException e) {
        // Encryption failures come out as a UserException that carries the secret's name and the
        // cause.
        throw new UserException(RESTCodes.UserErrorCode.SECRET_ENCRYPTION_ERROR, Level.SEVERE,
          "Error encrypting secret", "Could not encrypt Secret " + secret.getId().getName(), e);
      }
      return secret;
    }
    // A new secret is created with project visibility, in the feature store's project, and owned
    // by the saving user.
    return secretsController.addOrUpdate(user, secretName, value, VisibilityType.PROJECT,
      featurestore.getProject().getId());
  }

  /** Deletes the secret, if any; returns null for the reference that pointed to it. */
  private Secret removeSecret(Secret secret) {
    if (secret != null) {
      secretsFacade.deleteSecret(secret.getId());
    }
    // Always returns null, so callers clear the reference in the same statement that deletes the
    // secret.
    return null;
  }

  /**
   * Collects the secrets of every type row set on the connector, including rows filled by
   * delegated controllers. BigQuery and Google Sheets rows add none here.
   */
  private List<Secret> secretsOf(FeaturestoreConnector connector) {
    List<Secret> secrets = new ArrayList<>();
    if (connector.getSqlConnector() != null) {
      secrets.add(connector.getSqlConnector().getSecret());
      secrets.add(connector.getSqlConnector().getWalletPwdSecret());
    }
    if (connector.getJdbcConnector() != null) {
      secrets.add(connector.getJdbcConnector().getPwdSecret());
    }
    if (connector.getRedshiftConnector() != null) {
      secrets.add(connector.getRedshiftConnector().getSecret());
    }
    if (connector.getSnowflakeConnector() != null) {
      secrets.add(connector.getSnowflakeConnector().getPwdSecret());
      secrets.add(connector.getSnowflakeConnector().getTokenSecret());
      secrets.add(connector.getSnowflakeConnector().getPrivateKeySecret());
      secrets.add(connector.getSnowflakeConnector().getPassphraseSecret());
    }
    if (connector.getSapHanaConnector() != null) {
      secrets.add(connector.getSapHanaConnector().getPwdSecret());
    }
    if (connector.getGlueConnector() != null) {
      secrets.add(connector.getGlueConnector().getSecretKeySecret());
    }
    if (connector.getUnityCatalogConnector() != null) {
      secrets.add(connector.getUnityCatalogConnector().getTokenSecret());
      secrets.add(connector.getUnityCatalogConnector().getClientSecret());
    }
    if (connector.getMongoConnector() != null) {
      secrets.add(connector.getMongoConnector().getPwdSecret());
    }
    if (connector.getCrmConnector() != null) {
      secrets.add(connector.getCrmConnector().getSecret());
    }
    if (connector.getRestConnector() != null) {
      secrets.add(connector.getRestConnector().getAuthSecret());
    }
    // Unset credentials are dropped, so deleteSecretsQuietly can read each secret's id.
    secrets.removeIf(Objects::isNull);
    return secrets;
  }

  private void deleteSecretsQuietly(List<Secret> secrets) {
    for (Secret secret : secrets) {
      // Each deletion has its own try, so one failure does not stop the rest. The caller then
      // rethrows the original exception.
      try {
        secretsFacade.deleteSecret(secret.getId());
      } catch (RuntimeException e) {
        LOGGER.log(Level.WARNING, "Could not delete secret " + secret.getId().getName()
          + " of a storage connector that was not stored", e);
      }
    }
  }

  /** The connector itself, when its type's settings row is present. */
  private FeaturestoreConnector checkPresent(FeaturestoreConnector connector, Object typeRow)
    throws FeaturestoreException {
    // The type row is passed in only to be checked for null; the connector is returned so calls
    // can be chained.
    if (typeRow == null) {
      throw notReadable(connector);
    }
    return connector;
  }

  private FeaturestoreException notReadable(FeaturestoreConnector connector) {
    // A user message and a developer message with the connector id, logged at WARNING since the
    // stored data is inconsistent.
    return new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_GET_ERROR, Level.WARNING,
      "Storage connector " + connector.getName() + " has no settings for its type " + connector.getConnectorType(),
      "Connector " + connector.getId() + " of type " + connector.getConnectorType() + " lacks its type row");
  }

  /**
   * Every input problem reports ILLEGAL_STORAGE_CONNECTOR_ARG at FINE level with the given
   * message.
   */
  private FeaturestoreException illegal(String message) {
    return new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG, Level.FINE,
      message);
  }
}
