package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.TrinoRestException;
import io.hops.hopsworks.persistence.entity.util.VariablesVisibility;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * The admin view of the Trino catalog settings: reads them from Settings, and validates and saves
 * them as one atomic group.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoCatalogSettings {

  /** Upper bound on the catalog limit: each catalog is a file the query engine loads at startup,
   *  and the deployment is sized for at most this many. */
  public static final int MAX_CATALOGS_CEILING = 250;

  /** Longest restart interval: 30 days. */
  private static final int MAX_INTERVAL_HOURS = 24 * 30;

  @EJB
  private Settings settings;

  /** The settings as the admin sees them. Pure data. */
  public static class View {
    public int restartIntervalHours;
    public String restartTime;
    public boolean approvalRequired;
    public boolean eagerRestart;
    public int maxCatalogs;
  }

  public View read() {
    View view = new View();
    view.restartIntervalHours = positiveInt(
        Settings.HopsworksSettingKeys.TRINO_SCHEDULED_RESTART_INTERVAL_HOURS);
    view.restartTime = settings.getString(Settings.HopsworksSettingKeys.TRINO_SCHEDULED_RESTART_TIME);
    view.approvalRequired =
        settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_CATALOG_APPROVAL_REQUIRED);
    view.eagerRestart = settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_EAGER_RESTART);
    // Clamped on read too: a quota above the ceiling must not read back as savable.
    view.maxCatalogs = Math.min(MAX_CATALOGS_CEILING,
        positiveInt(Settings.HopsworksSettingKeys.TRINO_MAX_CATALOGS));
    return view;
  }

  /** Validates the view and saves it as one group with ADMIN visibility. A blank restart time
   *  leaves the stored one unchanged. */
  public View update(View requested) throws TrinoRestException {
    validate(requested);
    Map<String, String> group = new LinkedHashMap<>();
    group.put(Settings.HopsworksSettingKeys.TRINO_SCHEDULED_RESTART_INTERVAL_HOURS.getKey(),
        Integer.toString(requested.restartIntervalHours));
    // A null or blank time is left out of the group, so the stored time stays unchanged rather
    // than being cleared.
    if (requested.restartTime != null && !requested.restartTime.isBlank()) {
      group.put(Settings.HopsworksSettingKeys.TRINO_SCHEDULED_RESTART_TIME.getKey(),
          requested.restartTime.strip());
    }
    group.put(Settings.HopsworksSettingKeys.TRINO_CATALOG_APPROVAL_REQUIRED.getKey(),
        Boolean.toString(requested.approvalRequired));
    group.put(Settings.HopsworksSettingKeys.TRINO_EAGER_RESTART.getKey(),
        Boolean.toString(requested.eagerRestart));
    group.put(Settings.HopsworksSettingKeys.TRINO_MAX_CATALOGS.getKey(),
        Integer.toString(requested.maxCatalogs));
    // All keys are written in one atomic update, so a failed save leaves none of them changed.
    settings.updateVariablesAtomically(group, VariablesVisibility.ADMIN);
    // Reading back returns the settings as stored and clamped, not the raw request.
    return read();
  }

  private void validate(View requested) throws TrinoRestException {
    // The valid interval range is 1 to 720 hours inclusive, which is 24 × 30.
    if (requested.restartIntervalHours < 1
        || requested.restartIntervalHours > MAX_INTERVAL_HOURS) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "The restart interval must be between 1 hour and " + MAX_INTERVAL_HOURS
              + " hours (30 days).");
    }
    if (requested.maxCatalogs < 1 || requested.maxCatalogs > MAX_CATALOGS_CEILING) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "The maximum number of catalogs must be between 1 and " + MAX_CATALOGS_CEILING
              + ": each catalog is a file the query engine loads at startup, and the "
              + "deployment is sized for at most " + MAX_CATALOGS_CEILING + ".");
    }
    if (requested.restartTime != null && !requested.restartTime.isBlank()) {
      try {
        // This is parsed in ISO form, so "02:30" and "02:30:15" pass but "2:30" fails. The
        // stripped value is what update stores.
        LocalTime.parse(requested.restartTime.strip());
      } catch (DateTimeParseException e) {
        throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
            "The restart time must be a valid HH:mm time of day, not \""
                + requested.restartTime + "\".");
      }
    }
  }

  /**
   * Reads a positive integer setting, falling back to its declared default when the stored value
   * is missing, not positive or unreadable.
   */
  private int positiveInt(Settings.HopsworksSettingKeys key) {
    try {
      // A stored value of zero or less falls through to the default, the same as a missing value.
      Integer value = settings.getInt(key);
      if (value != null && value > 0) {
        return value;
      }
    } catch (Exception ignored) {
      // unreadable stored value; fall back to the declared default
    }
    // The declared default must itself parse as an int, or this throws NumberFormatException. A
    // default of zero or less is returned as is, without the positive check.
    return Integer.parseInt(key.getDefaultValue().trim());
  }
}
