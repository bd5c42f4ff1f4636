package io.hops.hopsworks.common.featurestore.featuregroup.cached;

import io.hops.hopsworks.common.featurestore.feature.FeatureGroupFeatureDTO;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupDTO;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.TimeTravelFormat;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A cached feature group to create: its features, time-travel format and online settings. The
 * table space and TTL are RonDB's; the online store here has neither.
 */
@Getter
@Setter
public class CachedFeaturegroupDTO extends FeaturegroupDTO {
  private String description;
  private boolean onlineEnabled;
  private TimeTravelFormat timeTravelFormat;
  private List<FeatureGroupFeatureDTO> features;
  /**
   * Starts as an empty config, so a request that sends none still yields a non-null value whose
   * table space is null.
   */
  private OnlineConfig onlineConfig = new OnlineConfig();
  private boolean ttlEnabled;

  @Getter
  @Setter
  public static class OnlineConfig {
    private String tableSpace;
  }
}
