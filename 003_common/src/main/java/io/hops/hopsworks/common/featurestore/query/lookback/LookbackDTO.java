/*
 * Carries a default lookback and a list of per-feature-group lookback entries, marked as a JAXB
 * root element for serialization.
 */
package io.hops.hopsworks.common.featurestore.query.lookback;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class LookbackDTO {

  private FeatureGroupLookbackDTO defaultLookback;
  private List<FeatureGroupLookbackEntry> featureGroupLookbacks;

  /**
   * JAXB needs a no-arg constructor to create the object before calling the setters.
   */
  public LookbackDTO() {
  }

  /**
   * Stores both references as given, with no copying or null checks.
   */
  public LookbackDTO(FeatureGroupLookbackDTO defaultLookback, List<FeatureGroupLookbackEntry> featureGroupLookbacks) {
    this.defaultLookback = defaultLookback;
    this.featureGroupLookbacks = featureGroupLookbacks;
  }

  public FeatureGroupLookbackDTO getDefaultLookback() {
    return defaultLookback;
  }

  public void setDefaultLookback(FeatureGroupLookbackDTO defaultLookback) {
    this.defaultLookback = defaultLookback;
  }

  public List<FeatureGroupLookbackEntry> getFeatureGroupLookbacks() {
    return featureGroupLookbacks;
  }

  public void setFeatureGroupLookbacks(List<FeatureGroupLookbackEntry> featureGroupLookbacks) {
    this.featureGroupLookbacks = featureGroupLookbacks;
  }
}
