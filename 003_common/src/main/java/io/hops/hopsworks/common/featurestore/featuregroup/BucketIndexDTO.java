package io.hops.hopsworks.common.featurestore.featuregroup;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.StringReader;

/**
 * Structured representation of a bucket (hash) index on a feature group: the bucket key column,
 * the number of buckets and optional engine-specific configuration. Serialized to and from a
 * JSON object with {@link #toJson} / {@link #fromJson}.
 */
public class BucketIndexDTO {
  private String field;
  private Integer numBuckets;
  private String engine;

  public BucketIndexDTO() {}

  public BucketIndexDTO(String field, Integer numBuckets) {
    this.field = field;
    this.numBuckets = numBuckets;
  }

  public BucketIndexDTO(String field, Integer numBuckets, String engine) {
    this.field = field;
    this.numBuckets = numBuckets;
    this.engine = engine;
  }

  /** Name of the column used as the bucket key. */
  public String getField() { return field; }
  public void setField(String field) { this.field = field; }

  /** Number of buckets. */
  public Integer getNumBuckets() { return numBuckets; }
  public void setNumBuckets(Integer numBuckets) { this.numBuckets = numBuckets; }

  /** Engine-specific configuration, optional. */
  public String getEngine() { return engine; }
  public void setEngine(String engine) { this.engine = engine; }

  /**
   * Serialize a {@link BucketIndexDTO} to its JSON wire form. Field order: {@code field},
   * {@code numBuckets}, {@code engine}. A null field is written as an empty string, a null
   * bucket count as 0, and the engine is omitted when null.
   */
  public static String toJson(BucketIndexDTO b) {
    // Null in gives null out, so callers can store an absent index as a null column.
    if (b == null) return null;
    // Null field and count are written as "" and 0, so a round trip turns a null field into "" and
    // a null count into 0.
    JsonObjectBuilder o = Json.createObjectBuilder()
      .add("field", b.getField() == null ? "" : b.getField())
      .add("numBuckets", b.getNumBuckets() == null ? 0 : b.getNumBuckets());
    // Omitting a null engine keeps the JSON identical to the two-argument form.
    if (b.getEngine() != null) o.add("engine", b.getEngine());
    return o.build().toString();
  }

  /** Inverse of {@link #toJson}. Returns null on null/empty input or malformed JSON. */
  public static BucketIndexDTO fromJson(String json) {
    // An empty string is treated like null instead of reaching the parser, which would reject it.
    if (json == null || json.isEmpty()) return null;
    try (JsonReader reader = Json.createReader(new StringReader(json))) {
      JsonObject obj = reader.readObject();
      // A missing numBuckets reads back as 0; a wrong-typed value raises ClassCastException and
      // yields null.
      return new BucketIndexDTO(obj.getString("field", null), obj.getInt("numBuckets", 0),
        obj.getString("engine", null));
    } catch (JsonException | ClassCastException e) {
      return null;
    }
  }
}
