/*
 * Checks SAP HANA storage connector requests, copies them onto the stored connector entity, and
 * turns entities back into DTOs. Create and update both run verifyConnectorDTO first, then resolve
 * the password secret, then copy the DTO fields onto the entity in setConnector. Reading fetches
 * the password secret as a string and expands the serialized arguments back into options. The
 * entity holds only a reference to a project-visible secret, never the password text itself.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.saphana;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.saphana.FeatureStoreSapHanaConnector;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;
import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.logging.Level;

/**
 * With NEVER as the class default, calling these methods inside an active transaction fails. The
 * only exception is updateConnector, which overrides this to REQUIRED.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeatureStoreSapHanaConnectorController {

  @EJB
  private SecretsController secretsController;
  @EJB
  private StorageConnectorUtil storageConnectorUtil;

  /**
   * Used when the DTO leaves the port null, so a request without a port is stored with 39015.
   */
  private static final int DEFAULT_PORT = 39015;
  /**
   * verifyConnectorDTO rejects an application string longer than this, so 51 characters fail and
   * 50 pass.
   */
  private static final int MAX_APPLICATION_LENGTH = 50;
  /**
   * Limit on the serialized argument text, checked in verifyConnectorDTO before the text is
   * stored.
   */
  private static final int MAX_ARGUMENTS_SERIALIZED_LENGTH = 8000;

  /**
   * Lets tests pass collaborators directly instead of relying on container injection.
   */
  @VisibleForTesting
  public FeatureStoreSapHanaConnectorController(SecretsController secretsController,
                                           StorageConnectorUtil storageConnectorUtil) {
    this.secretsController = secretsController;
    this.storageConnectorUtil = storageConnectorUtil;
  }

  public FeatureStoreSapHanaConnectorController() {
  }

  /**
   * Builds the DTO from the generic connector, then adds the arguments converted back from their
   * stored serialized form and the password read from the referenced secret.
   */
  public FeatureStoreSapHanaConnectorDTO getConnector(FeaturestoreConnector featurestoreConnector)
      throws FeaturestoreException {
    FeatureStoreSapHanaConnectorDTO connectorDTO = new FeatureStoreSapHanaConnectorDTO(featurestoreConnector);
    connectorDTO.setArguments(storageConnectorUtil.toOptions(
        featurestoreConnector.getSapHanaConnector().getArguments()));
    connectorDTO.setPassword(storageConnectorUtil.getSecret(featurestoreConnector.getSapHanaConnector().getPwdSecret(),
        String.class));
    return connectorDTO;
  }

  /**
   * A new connector must carry a password, because no stored secret exists to fall back on. The
   * entity is filled here but not persisted by this method.
   */
  public FeatureStoreSapHanaConnector createConnector(Users user, Featurestore featurestore,
      FeatureStoreSapHanaConnectorDTO dto) throws FeaturestoreException, UserException {
    verifyConnectorDTO(dto, true);
    FeatureStoreSapHanaConnector featureStoreSapHanaConnector = new FeatureStoreSapHanaConnector();
    Secret passwordSecret = createOrUpdatePasswordSecret(user, featurestore, dto, null);
    setConnector(featureStoreSapHanaConnector, passwordSecret, dto);
    return featureStoreSapHanaConnector;
  }

  /**
   * Runs in its own or the caller's transaction and rolls back on FeaturestoreException, so a
   * failed check leaves earlier secret changes undone.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  @Transactional(rollbackOn = FeaturestoreException.class)
  public FeatureStoreSapHanaConnector updateConnector(Users user, Featurestore featurestore,
      FeatureStoreSapHanaConnectorDTO connectorDTO, FeatureStoreSapHanaConnector featureStoreSapHanaConnector)
    throws FeaturestoreException, UserException, ProjectException {
    // The password is optional on update when a secret already exists. An empty password then
    // keeps the old one.
    verifyConnectorDTO(connectorDTO, featureStoreSapHanaConnector.getPwdSecret() == null);
    // The access check runs before the secret is reused or re-encrypted, so a user without access
    // cannot overwrite another user's secret.
    if (featureStoreSapHanaConnector.getPwdSecret() != null) {
      secretsController.checkCanAccessSecret(featureStoreSapHanaConnector.getPwdSecret(), user);
    }
    Secret passwordSecret = createOrUpdatePasswordSecret(user, featurestore, connectorDTO,
        featureStoreSapHanaConnector.getPwdSecret());
    setConnector(featureStoreSapHanaConnector, passwordSecret, connectorDTO);
    return featureStoreSapHanaConnector;
  }

  /**
   * Overwrites every field from the DTO, so an update replaces all stored values rather than
   * merging only the fields sent.
   */
  private void setConnector(FeatureStoreSapHanaConnector featureStoreSapHanaConnector, Secret passwordSecret,
                            FeatureStoreSapHanaConnectorDTO dto) {
    featureStoreSapHanaConnector.setHost(storageConnectorUtil.getValueOrNull(dto.getHost()));
    featureStoreSapHanaConnector.setPort(dto.getPort() == null ? DEFAULT_PORT : dto.getPort());
    featureStoreSapHanaConnector.setDatabaseName(storageConnectorUtil.getValueOrNull(dto.getDatabase()));
    featureStoreSapHanaConnector.setDatabaseSchema(storageConnectorUtil.getValueOrNull(dto.getSchema()));
    featureStoreSapHanaConnector.setTableName(storageConnectorUtil.getValueOrNull(dto.getTable()));
    featureStoreSapHanaConnector.setDatabaseUser(storageConnectorUtil.getValueOrNull(dto.getUser()));
    featureStoreSapHanaConnector.setApplication(storageConnectorUtil.getValueOrNull(dto.getApplication()));
    featureStoreSapHanaConnector.setArguments(
        storageConnectorUtil.fromOptions(dto.getArguments()));
    featureStoreSapHanaConnector.setPwdSecret(passwordSecret);
  }

  /**
   * An empty or null password returns the given secret unchanged: null on create (which
   * verification prevents) or the existing secret on update. An existing secret is re-encrypted in
   * place. Otherwise a new secret is created, named from the feature store id, connector name and
   * connector type, and visible to the whole project.
   */
  private Secret createOrUpdatePasswordSecret(Users user, Featurestore featurestore,
      FeatureStoreSapHanaConnectorDTO dto, Secret secret) throws UserException {
    if (Strings.isNullOrEmpty(dto.getPassword())) {
      return secret;
    }

    if (secret != null) {
      encryptSetSecret(secret, dto.getPassword());
      return secret;
    } else {
      String passwordSecretName =
          storageConnectorUtil.createSecretName(featurestore.getId(), dto.getName(), dto.getStorageConnectorType());
      return secretsController.addOrUpdate(user, passwordSecretName,
          dto.getPassword(), VisibilityType.PROJECT, featurestore.getProject().getId());
    }
  }

  /**
   * Wraps encryption failures in a UserException that carries the secret's name for the log.
   */
  private void encryptSetSecret(Secret secret, String text) throws UserException {
    try {
      secret.setSecret(secretsController.encryptSecret(text));
    } catch (GeneralSecurityException | IOException e) {
      throw new UserException(RESTCodes.UserErrorCode.SECRET_ENCRYPTION_ERROR, Level.SEVERE,
          "Error encrypting secret", "Could not encrypt Secret " + secret.getId().getName(), e);
    }
  }

  /**
   * Checks run in order and stop at the first failure, each raising ILLEGAL_STORAGE_CONNECTOR_ARG.
   */
  public void verifyConnectorDTO(FeatureStoreSapHanaConnectorDTO featureStoreHopsfsConnectorDTO,
                                 boolean passwordMandatory)
      throws FeaturestoreException {

    if (featureStoreHopsfsConnectorDTO == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Null input data");
    }
    if (storageConnectorUtil.isNullOrWhitespace(featureStoreHopsfsConnectorDTO.getHost())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Host can not be empty");
    }
    // A null port is allowed and later becomes DEFAULT_PORT. Port 0 and port 65536 are both
    // rejected.
    if (featureStoreHopsfsConnectorDTO.getPort() != null
        && (featureStoreHopsfsConnectorDTO.getPort() <= 0 || featureStoreHopsfsConnectorDTO.getPort() > 65535)) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Port must be between 1 and 65535");
    }
    if (storageConnectorUtil.isNullOrWhitespace(featureStoreHopsfsConnectorDTO.getUser())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "User can not be empty");
    }
    // A whitespace-only password counts as missing here when one is required.
    if (passwordMandatory
        && storageConnectorUtil.isNullOrWhitespace(featureStoreHopsfsConnectorDTO.getPassword())) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Password can not be empty");
    }
    if (featureStoreHopsfsConnectorDTO.getApplication() != null
        && featureStoreHopsfsConnectorDTO.getApplication().length() > MAX_APPLICATION_LENGTH) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
          Level.FINE, "Application must be at most " + MAX_APPLICATION_LENGTH + " characters");
    }
    // An argument map that serializes to 8001 characters is rejected. One that serializes to 8000
    // characters is accepted.
    if (featureStoreHopsfsConnectorDTO.getArguments() != null
        && !featureStoreHopsfsConnectorDTO.getArguments().isEmpty()) {
      // Validate the size of the arguments as they will be stored in the database column
      String serialized = storageConnectorUtil.fromOptions(
          featureStoreHopsfsConnectorDTO.getArguments());
      if (serialized != null && serialized.length() > MAX_ARGUMENTS_SERIALIZED_LENGTH) {
        throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.ILLEGAL_STORAGE_CONNECTOR_ARG,
            Level.FINE, "Serialized arguments are "
            + serialized.length() + " characters; the column accepts at most "
            + MAX_ARGUMENTS_SERIALIZED_LENGTH + ". Remove or shorten arguments.");
      }
    }
  }
}
