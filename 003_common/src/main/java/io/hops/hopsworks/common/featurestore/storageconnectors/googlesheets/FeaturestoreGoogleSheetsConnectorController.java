/*
 * Moves Google Sheets connector settings between the DTO and the entity row. Reading checks that
 * the connector actually has a Google Sheets row before the DTO constructor dereferences it.
 * Creating builds an empty row and passes it through the same update path, so new and edited
 * connectors are validated and normalised alike. Neither path persists the row; it is returned to
 * the caller.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.googlesheets;

import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.googlesheets.FeaturestoreGoogleSheetsConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;

/**
 * Google Sheets connectors. They hold no secret: the service account key stays a file in the
 * project's file system, checked to be readable when the connector is saved.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class FeaturestoreGoogleSheetsConnectorController {

  @EJB
  private StorageConnectorUtil storageConnectorUtil;

  public FeaturestoreGoogleSheetsConnectorDTO getConnectorDTO(FeaturestoreConnector featurestoreConnector)
    throws FeaturestoreException {
    // A connector of another type fails here with a FINE-level STORAGE_CONNECTOR_GET_ERROR rather
    // than with a NullPointerException inside the DTO constructor.
    if (featurestoreConnector.getGoogleSheetsConnector() == null) {
      throw new FeaturestoreException(RESTCodes.FeaturestoreErrorCode.STORAGE_CONNECTOR_GET_ERROR, Level.FINE,
        "Storage connector " + featurestoreConnector.getName() + " is not a Google Sheets connector");
    }
    return new FeaturestoreGoogleSheetsConnectorDTO(featurestoreConnector);
  }

  /** Builds the settings row of a new connector; the caller stores it. */
  public FeaturestoreGoogleSheetsConnector createConnector(Project project, Users user,
                                                           FeaturestoreGoogleSheetsConnectorDTO dto)
    throws FeaturestoreException {
    FeaturestoreGoogleSheetsConnector connector = new FeaturestoreGoogleSheetsConnector();
    updateConnector(project, user, dto, connector);
    return connector;
  }

  /** Replaces every setting of the connector with the DTO's. */
  public FeaturestoreGoogleSheetsConnector updateConnector(Project project, Users user,
                                                           FeaturestoreGoogleSheetsConnectorDTO dto,
                                                           FeaturestoreGoogleSheetsConnector connector)
    throws FeaturestoreException {
    // This runs before any field is written, so if the key path is rejected the row keeps its old
    // values.
    storageConnectorUtil.validatePath(project, user, dto.getKeyPath(), "Key file path");
    // The key path must be non-null here or trim throws. It is stored trimmed, e.g. "  key.json "
    // becomes "key.json".
    connector.setKeyPath(dto.getKeyPath().trim());
    // The spreadsheet id is not validated; it is only passed through getValueOrNull.
    connector.setSpreadsheetId(storageConnectorUtil.getValueOrNull(dto.getSpreadsheetId()));
    return connector;
  }
}
