package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

/**
 * Options of an incremental load: the cursor column, and where the first run starts. ID and
 * timestamp cursors start at {@code initialValue}, date cursors at {@code initialIngestionDate}.
 * After each run the start moves past the last loaded value.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncrementalLoadingConfig {

  private String sourceCursorField;
  /**
   * For ID and timestamp cursors; a timestamp cursor starts from a number here.
   */
  private Long initialValue;
  /**
   * Written as an ISO-8601 instant ("2024-01-31T00:00:00Z") by any JSON mapper; read from such a
   * string, a date ("2024-01-31", midnight UTC) or a number of milliseconds since the epoch.
   */
  @JsonSerialize(using = IsoInstantSerializer.class)
  @JsonDeserialize(using = IsoInstantDeserializer.class)
  private Instant initialIngestionDate;
  /**
   * The query parameter of a REST source that takes the cursor value; the cursor field's name
   * when null.
   */
  private String restFilterParam;

  public IncrementalLoadingConfig() {
  }

  public String getSourceCursorField() {
    return sourceCursorField;
  }

  public Long getInitialValue() {
    return initialValue;
  }

  public void setInitialValue(Long initialValue) {
    this.initialValue = initialValue;
  }

  public Instant getInitialIngestionDate() {
    return initialIngestionDate;
  }

  public void setInitialIngestionDate(Instant initialIngestionDate) {
    this.initialIngestionDate = initialIngestionDate;
  }

  public String getRestFilterParam() {
    return restFilterParam;
  }

  public static class IsoInstantSerializer extends StdSerializer<Instant> {

    /**
     * Set on the field, so it applies to any mapper, whether or not it has JavaTimeModule.
     */
    public IsoInstantSerializer() {
      super(Instant.class);
    }

    @Override
    public void serialize(Instant value, JsonGenerator gen, SerializerProvider provider) throws IOException {
      // Instant.toString gives ISO-8601 in UTC, such as "2024-01-31T00:00:00Z"; fractional seconds
      // appear only when not zero.
      gen.writeString(value.toString());
    }
  }

  public static class IsoInstantDeserializer extends StdDeserializer<Instant> {

    public IsoInstantDeserializer() {
      super(Instant.class);
    }

    @Override
    public Instant deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      JsonToken token = p.currentToken();
      // An integer is milliseconds since the epoch: 1706659200000 gives 2024-01-31T00:00:00Z.
      if (token == JsonToken.VALUE_NUMBER_INT) {
        return Instant.ofEpochMilli(p.getLongValue());
      }
      // A decimal is seconds, not milliseconds: 1706659200.5 gives 2024-01-31T00:00:00.500Z. A
      // negative fraction, as in -1.5, gives -1 s and -500000000 ns, and ofEpochSecond folds that
      // to 1.5 s before the epoch.
      if (token == JsonToken.VALUE_NUMBER_FLOAT) {
        BigDecimal seconds = p.getDecimalValue();
        return Instant.ofEpochSecond(seconds.longValue(),
          seconds.remainder(BigDecimal.ONE).movePointRight(9).longValue());
      }
      // A blank string, or a token with no string value, reads as no date.
      String text = p.getValueAsString();
      if (text == null || text.isBlank()) {
        return null;
      }
      String trimmed = text.trim();
      try {
        // Instant.parse needs an offset or "Z"; "2024-01-31T10:00:00" fails here and in the date
        // parse below.
        return Instant.parse(trimmed);
      } catch (DateTimeParseException e) {
        try {
          // A date alone is taken as midnight UTC of that day.
          return LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant();
        } catch (DateTimeParseException e2) {
          // Reports the value through Jackson's problem handlers, which by default throw an
          // InvalidFormatException. The cast is needed because the method returns Object.
          return (Instant) ctxt.handleWeirdStringValue(Instant.class, trimmed,
            "not an ISO-8601 instant or date");
        }
      }
    }
  }
}
