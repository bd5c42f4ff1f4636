package io.hops.hopsworks.common.upload;

import java.util.logging.Level;
import java.util.logging.Logger;

public enum UploadPolicy {
  ENABLED,
  ADMINS_ONLY,
  DISABLED;

  private static final Logger LOGGER = Logger.getLogger(UploadPolicy.class.getName());

  /**
   * Null, blank or unknown values all fall back to ENABLED, and an unknown value is also logged;
   * matching ignores case and surrounding whitespace, so " admins_only " gives ADMINS_ONLY.
   */
  public static UploadPolicy fromString(String value) {
    if (value == null || value.trim().isEmpty()) {
      return ENABLED;
    }
    try {
      return UploadPolicy.valueOf(value.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      LOGGER.log(Level.WARNING,
          "Unrecognised upload_policy value ''{0}''. Falling back to {1}.",
          new Object[]{value, ENABLED});
      return ENABLED;
    }
  }

  /**
   * Returns {@code true} when uploads should be allowed, given whether the caller is
   * an administrator.
   *
   * @param isAdmin {@code true} if the requesting user is an admin.
   * @return {@code true} if uploads should be permitted.
   */
  public boolean allowsUpload(boolean isAdmin) {
    switch (this) {
      case ENABLED:
        return true;
      case ADMINS_ONLY:
        return isAdmin;
      case DISABLED:
      default:
        return false;
    }
  }

  /**
   * Lower-case name, such as "admins_only", which fromString reads back into the same constant.
   */
  public String getValue() {
    return name().toLowerCase();
  }
}
