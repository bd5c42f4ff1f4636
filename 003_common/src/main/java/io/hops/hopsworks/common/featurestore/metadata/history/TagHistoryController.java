package io.hops.hopsworks.common.featurestore.metadata.history;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.history.TagHistory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

/**
 * Decides which tag writes produce history and builds the events for them.
 *
 * Every entry point takes the tag's schema and is a no-op for anything but an archived tag, so
 * attach sites can call it unconditionally.
 */
public class TagHistoryController {

  /**
   * The unit separator is unlikely to appear in names or keys, so joined fields cannot run into
   * each other ambiguously.
   */
  private static final String FIELD_SEPARATOR = "\u001f";

  private TagHistoryController() {
  }

  /**
   * Whether writes to the tag produce history at all. Only archived tags do.
   */
  public static boolean isArchived(TagSchemas schema) {
    return schema != null && schema.isArchive();
  }

  /**
   * The events for one write to one tag.
   */
  public static List<TagHistory> events(TagHistoryArtifact artifact, TagSchemas schema, String oldValue,
      String newValue, Date at) {
    if (!isArchived(schema)) {
      return Collections.emptyList();
    }
    // The tag's name, not its id, goes into each event and its dedup key.
    return build(artifact, schema.getName(), TagHistoryDiff.diff(oldValue, newValue), at);
  }

  /** The tag did not previously exist on the artifact. */
  public static List<TagHistory> opened(TagHistoryArtifact artifact, TagSchemas schema, String value, Date at) {
    return events(artifact, schema, null, value, at);
  }

  /** The tag is being removed from the artifact. */
  public static List<TagHistory> closed(TagHistoryArtifact artifact, TagSchemas schema, String value, Date at) {
    return events(artifact, schema, value, null, at);
  }

  /**
   * The events for an explicit set of key changes.
   */
  private static List<TagHistory> build(TagHistoryArtifact artifact, String tagName, List<TagKeyChange> changes,
      Date at) {
    List<TagHistory> events = new ArrayList<>(changes.size());
    for (TagKeyChange change : changes) {
      // Every event of one write shares the same timestamp; events differ in their id only by key
      // and event type.
      events.add(new TagHistory(artifact.getType(), artifact.getId(), tagName, change.getKey(),
        change.getEventType(), at,
        eventId(artifact.getType().name(), artifact.getId(), tagName, change.getKey(), change.getEventType().name(),
          at),
        TagHistoryDiff.truncate(change.getValue()), artifact.getProjectId(), artifact.getProjectName()));
    }
    return events;
  }

  /**
   * The deduplication key: a SHA-256 over the event's fields, so the same event always yields the
   * same id.
   */
  static String eventId(String artifactType, Integer artifactId, String tagName, String tagKey, String eventType,
      Date at) {
    // The value is not part of the hash, so two events differing only in value at the same key,
    // type and millisecond share an id. A null time hashes as an empty field.
    String canonical = String.join(FIELD_SEPARATOR, artifactType, String.valueOf(artifactId), tagName, tagKey,
      eventType, at == null ? "" : String.valueOf(at.getTime()));
    try {
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      // The result is 64 lowercase hex characters.
      return HexFormat.of().formatHex(sha256.digest(canonical.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is unavailable", e);
    }
  }
}
