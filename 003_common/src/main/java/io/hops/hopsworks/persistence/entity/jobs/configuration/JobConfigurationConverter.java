/*
 * Turns a job configuration into its column's JSON text and back through one shared mapper; the
 * persistence provider calls the first method on write and the second on read, and JSON errors
 * surface as IllegalArgumentException.
 */
package io.hops.hopsworks.persistence.entity.jobs.configuration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a {@link JobConfiguration} as the JSON text of one column. Null fields are left out of the
 * JSON, and properties the classes no longer have are skipped when reading.
 */
@Converter
public class JobConfigurationConverter implements AttributeConverter<JobConfiguration, String> {

  /**
   * Built once and shared by both methods; the Java time module handles java.time fields such as
   * Instant.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
    .registerModule(new JavaTimeModule())
    .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  @Override
  public String convertToDatabaseColumn(JobConfiguration config) {
    if (config == null) {
      return null;
    }
    try {
      return MAPPER.writeValueAsString(config);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Could not write the job configuration as JSON", e);
    }
  }

  @Override
  public JobConfiguration convertToEntityAttribute(String json) {
    // An empty or whitespace-only column reads as no configuration rather than failing to parse.
    if (json == null || json.isBlank()) {
      return null;
    }
    try {
      // Reading as the abstract type lets the "type" property pick the subclass, so
      // "sparkJobConfiguration" gives a SparkJobConfiguration.
      return MAPPER.readValue(json, JobConfiguration.class);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Could not read the job configuration JSON", e);
    }
  }
}
