package io.hops.hopsworks.common.featurestore.metadata;

import java.util.Map;

/**
 * The tags of an artifact after an attach, by name, and whether the attach created a tag.
 */
public class AttachMetadataResult<T> {
  private final Map<String, T> items;
  private final boolean created;

  /**
   * The given map is kept as is, so later changes to it show through getItems.
   */
  public AttachMetadataResult(Map<String, T> items, boolean created) {
    this.items = items;
    this.created = created;
  }

  public Map<String, T> getItems() {
    return items;
  }

  public boolean isCreated() {
    return created;
  }
}
