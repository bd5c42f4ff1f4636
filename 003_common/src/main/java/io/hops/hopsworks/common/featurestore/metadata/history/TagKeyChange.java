/*
 * Holds one per-key change produced by diffing two stored tag values: the key, its rendered value,
 * and whether the key was opened or closed. Fields are final, and equality and hashing use all
 * three fields.
 */
package io.hops.hopsworks.common.featurestore.metadata.history;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.history.TagHistoryEventType;

import java.util.Objects;

/**
 * One per-key change derived from diffing two stored tag values.
 */
public class TagKeyChange {

  private final String key;
  /**
   * The side that changed: the old rendering for a closed change, the new rendering for an opened
   * one.
   */
  private final String value;
  private final TagHistoryEventType eventType;

  public TagKeyChange(String key, String value, TagHistoryEventType eventType) {
    this.key = key;
    this.value = value;
    this.eventType = eventType;
  }

  public static TagKeyChange opened(String key, String value) {
    return new TagKeyChange(key, value, TagHistoryEventType.OPENED);
  }

  public static TagKeyChange closed(String key, String value) {
    return new TagKeyChange(key, value, TagHistoryEventType.CLOSED);
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public TagHistoryEventType getEventType() {
    return eventType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TagKeyChange)) {
      return false;
    }
    TagKeyChange that = (TagKeyChange) o;
    return Objects.equals(key, that.key) && Objects.equals(value, that.value) && eventType == that.eventType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, value, eventType);
  }

  @Override
  public String toString() {
    // Renders, for example, a scalar tag change as CLOSED($value=gold).
    return eventType + "(" + key + "=" + value + ")";
  }
}
