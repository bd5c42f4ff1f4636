/*
 * Holds a Superset user that Jackson reads from JSON through its setters. The name fields are
 * bound to snake_case keys, and any other keys in the response are dropped instead of failing the
 * read.
 */
package io.hops.hopsworks.common.superset.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Superset user as Superset describes the current user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupersetUserDTO {
  private String username;
  /**
   * Superset sends the names as first_name and last_name; without these annotations Jackson would
   * look for firstName and lastName and leave both null.
   */
  @JsonProperty("first_name")
  private String firstName;
  @JsonProperty("last_name")
  private String lastName;
  private String email;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
}
