package io.hops.hopsworks.persistence.entity.featurestore.metadata.history;

/**
 * A key of a tag value starting (OPENED) or ending (CLOSED) with the value of the event.
 */
public enum TagHistoryEventType {
  /**
   * Stored by name in a 16-character column. Renaming breaks existing rows.
   */
  OPENED,
  CLOSED
}
