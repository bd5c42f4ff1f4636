/*
 * Reads a Superset user payload found under a "result" key, with Jackson ignoring any other
 * response fields.
 */
package io.hops.hopsworks.common.superset.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SupersetUserResponse {
  private SupersetUserDTO result;

  public SupersetUserDTO getResult() {
    return result;
  }

  public void setResult(SupersetUserDTO result) {
    this.result = result;
  }
}
