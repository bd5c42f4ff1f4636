package io.hops.hopsworks.multiregion;

import io.hops.hopsworks.common.util.Settings;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

/**
 * Whether the cluster runs in two regions, from the settings MULTI_REGION_ENABLED (off by default)
 * and MULTI_REGION_SECONDARY_REGION_NAME, the region whose services are looked up as
 * {@code <service>.<region>}, and MULTI_REGION_PRIMARY (on by default): whether this is the region
 * whose Kubernetes operations the other region replays.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class MultiRegionController {

  @EJB
  private Settings settings;

  /**
   * These methods only read settings, so the class joins a caller's transaction without requiring
   * one.
   */
  public boolean isEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.MULTI_REGION_ENABLED);
  }

  /**
   * Comes from MULTI_REGION_PRIMARY, which the class comment gives as on by default.
   */
  public boolean isPrimaryRegion() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.MULTI_REGION_PRIMARY);
  }

  public String getSecondaryRegionName() {
    return settings.getString(Settings.HopsworksSettingKeys.MULTI_REGION_SECONDARY_REGION_NAME);
  }
}
