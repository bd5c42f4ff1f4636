/*
 * Converts between JSON text and objects through one static Jackson ObjectMapper. The bean keeps
 * no state of its own, so every instance gives the same result.
 */
package io.hops.hopsworks.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ejb.Stateless;

/**
 * JSON to and from objects.
 */
@Stateless
public class DtoConverter {

  /**
   * Unknown keys are skipped rather than failing the read; for example, {"a":1,"x":2} read into a
   * type with only a gives a=1.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  public <T> T readValue(String json, Class<T> type) throws JsonProcessingException {
    return MAPPER.readValue(json, type);
  }

  public String writeValue(Object value) throws JsonProcessingException {
    return MAPPER.writeValueAsString(value);
  }
}
