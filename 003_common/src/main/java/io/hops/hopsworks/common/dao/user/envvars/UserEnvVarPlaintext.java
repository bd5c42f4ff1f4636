package io.hops.hopsworks.common.dao.user.envvars;

import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;

import java.util.Date;

/**
 * An environment variable as its owner sees it: the decrypted value (or null when only the metadata
 * was read), the secret it refers to if any, and its visibility. {@link #toString()} does not show
 * the value.
 */
public class UserEnvVarPlaintext {

  private final String name;
  private final String value;
  private final String secretName;
  private final VisibilityType visibilityType;
  private final Integer projectIdScope;
  private final Date addedOn;
  private final Date updatedOn;

  /**
   * The constructor is private, so instances come only from newInstance. All fields are final and
   * set once.
   */
  private UserEnvVarPlaintext(String name, String value, String secretName, VisibilityType visibilityType,
    Integer projectIdScope, Date addedOn, Date updatedOn) {
    this.name = name;
    this.value = value;
    this.secretName = secretName;
    this.visibilityType = visibilityType;
    this.projectIdScope = projectIdScope;
    this.addedOn = addedOn;
    this.updatedOn = updatedOn;
  }

  public static UserEnvVarPlaintext newInstance(String name, String value, String secretName,
    VisibilityType visibilityType, Integer projectIdScope, Date addedOn, Date updatedOn) {
    return new UserEnvVarPlaintext(name, value, secretName, visibilityType, projectIdScope, addedOn, updatedOn);
  }

  @Override
  public String toString() {
    // The value is left out, so logging or printing the object never shows a decrypted value.
    return "UserEnvVarPlaintext{name=" + name + ", secretName=" + secretName + ", visibility=" + visibilityType +
      ", projectIdScope=" + projectIdScope + ", addedOn=" + addedOn + ", updatedOn=" + updatedOn + "}";
  }
}
