/*
 * Stateless EJB that answers Trino feature checks from the Settings bean and the mountable-secrets
 * controller, and validates caller-supplied identifiers and statement paths. Both validators throw
 * TrinoRestException with ILLEGAL_ARGUMENT at level FINE. TransactionAttributeType.NEVER makes the
 * container reject calls made inside an active transaction.
 */
package io.hops.hopsworks.api.trino;

import io.hops.hopsworks.common.mountablesecrets.MountableSecretsController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.TrinoRestException;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TrinoHelper {

  @EJB
  private Settings settings;
  @EJB
  private MountableSecretsController mountableSecretsController;

  public boolean isTrinoEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_ENABLED);
  }

  public boolean isTestConnectionAvailable() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_TEST_COORDINATOR_ENABLED);
  }

  public boolean isMountableSecretsAvailable() {
    return mountableSecretsController.isEnabled();
  }

  public void validateIdentifier(String value, String name) throws TrinoRestException {
    // String.matches requires the whole value to fit, so my_catalog-1 passes while my.catalog and
    // the empty string fail; a null value throws NullPointerException instead.
    if (!value.matches("[a-zA-Z0-9_-]+")) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "Invalid " + name + ": " + value);
    }
  }

  public void validateStatementPath(String path) throws TrinoRestException {
    // Letters, digits, underscore, hyphen and slash are allowed, but no empty segment; for example
    // /a/b_c passes, while a//b and a/../b fail.
    if (path.contains("..") || path.contains("//") || !path.matches("[a-zA-Z0-9/_-]+")) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "Invalid statement path");
    }
  }
}
