/*
 * Converts a git command configuration to JSON text for the database column and back, passing null
 * through unchanged in both directions.
 */
package io.hops.hopsworks.persistence.entity.git.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

@Converter
public class GitCommandConfigurationConverter implements AttributeConverter<GitCommandConfiguration, String> {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public String convertToDatabaseColumn(GitCommandConfiguration configuration) {
    try {
      return configuration == null ? null : MAPPER.writeValueAsString(configuration);
    } catch (JsonProcessingException e) {
      // Wrapping in the unchecked IllegalArgumentException lets the failure escape through the
      // converter interface, whose methods declare no checked exceptions.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public GitCommandConfiguration convertToEntityAttribute(String json) {
    try {
      return json == null ? null : MAPPER.readValue(json, GitCommandConfiguration.class);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
