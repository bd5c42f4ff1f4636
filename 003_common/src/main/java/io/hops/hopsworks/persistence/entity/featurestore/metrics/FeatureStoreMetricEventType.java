/*
 * Lists the kinds of project change that touch feature store metrics and sorts some of them into
 * four fixed sets, one per artifact kind. Both the static getters and the is...Event checks read
 * these sets. For the commit, ingestion and recompute kinds, all four checks return false.
 */
package io.hops.hopsworks.persistence.entity.featurestore.metrics;

import java.util.EnumSet;
import java.util.Set;

/**
 * What happened in a project that changes its feature store metrics, grouped by the artifact it
 * happened to; commits, online ingestions and recomputes belong to no group.
 */
public enum FeatureStoreMetricEventType {
  /**
   * The constants are stored by name in FeatureStoreMetricsEvent's event_type column, so renaming
   * one stops stored events of that type from loading.
   */
  FEATURE_GROUP_CREATED,
  FEATURE_GROUP_DELETED,
  FEATURE_VIEW_CREATED,
  FEATURE_VIEW_DELETED,
  MODEL_REGISTERED,
  MODEL_UPDATED,
  MODEL_DELETED,
  DEPLOYMENT_CREATED,
  DEPLOYMENT_DELETED,
  OFFLINE_FEATURE_GROUP_COMMIT,
  ONLINE_INGESTION,
  RECOMPUTE_METRICS,
  RECOMPUTE_FEATURE_USAGES;

  private static final Set<FeatureStoreMetricEventType> FEATURE_GROUP_EVENTS =
    EnumSet.of(FEATURE_GROUP_CREATED, FEATURE_GROUP_DELETED);
  private static final Set<FeatureStoreMetricEventType> FEATURE_VIEW_EVENTS =
    EnumSet.of(FEATURE_VIEW_CREATED, FEATURE_VIEW_DELETED);
  private static final Set<FeatureStoreMetricEventType> MODEL_EVENTS =
    EnumSet.of(MODEL_REGISTERED, MODEL_UPDATED, MODEL_DELETED);
  private static final Set<FeatureStoreMetricEventType> DEPLOYMENT_EVENTS =
    EnumSet.of(DEPLOYMENT_CREATED, DEPLOYMENT_DELETED);

  /**
   * The getters return the shared sets themselves, and EnumSet allows changes, so a caller
   * altering one would change the matching is...Event result everywhere.
   */
  public static Set<FeatureStoreMetricEventType> getFeatureGroupEvents() {
    return FEATURE_GROUP_EVENTS;
  }

  public static Set<FeatureStoreMetricEventType> getFeatureViewEvents() {
    return FEATURE_VIEW_EVENTS;
  }

  public static Set<FeatureStoreMetricEventType> getModelEvents() {
    return MODEL_EVENTS;
  }

  public static Set<FeatureStoreMetricEventType> getDeploymentEvents() {
    return DEPLOYMENT_EVENTS;
  }

  public boolean isFeatureGroupEvent() {
    return FEATURE_GROUP_EVENTS.contains(this);
  }

  public boolean isFeatureViewEvent() {
    return FEATURE_VIEW_EVENTS.contains(this);
  }

  public boolean isModelEvent() {
    return MODEL_EVENTS.contains(this);
  }

  public boolean isDeploymentEvent() {
    return DEPLOYMENT_EVENTS.contains(this);
  }
}
