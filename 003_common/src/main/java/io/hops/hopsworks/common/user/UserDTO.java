/*
 * Carries a user's username, names and email to REST clients as a bean that JAXB and JSON binders
 * fill through its setters. Extending RestDTO typed on itself lets the inherited members take and
 * give UserDTO.
 */
package io.hops.hopsworks.common.user;

import io.hops.hopsworks.common.api.RestDTO;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A user as other resources show it, such as the creator of a chat.
 */
@XmlRootElement
public class UserDTO extends RestDTO<UserDTO> {
  private String username;
  /**
   * These are spelled firstname and lastname, unlike first_name and last_name in SupersetUserDTO,
   * so code moving data between the two must copy each field by hand.
   */
  private String firstname;
  private String lastname;
  private String email;

  public UserDTO() {
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getFirstname() {
    return firstname;
  }

  public void setFirstname(String firstname) {
    this.firstname = firstname;
  }

  public String getLastname() {
    return lastname;
  }

  public void setLastname(String lastname) {
    this.lastname = lastname;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
}
