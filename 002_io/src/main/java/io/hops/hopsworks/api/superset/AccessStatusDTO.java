/*
 * Holds three separate flags about a public role and unauthenticated dashboard access. It is built
 * at once through the three-argument constructor, or filled flag by flag through setters when
 * deserialized. The class computes nothing, so each flag is whatever the caller reports.
 */
package io.hops.hopsworks.api.superset;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AccessStatusDTO {
  private boolean publicRoleExists;
  private boolean unauthenticatedDashboardAccess;
  private boolean publicRoleHasRequiredPermissions;

  public AccessStatusDTO() {
  }

  /**
   * Arguments follow field order. All three are booleans, so two swapped arguments still compile
   * without warning.
   */
  public AccessStatusDTO(boolean publicRoleExists, boolean unauthenticatedDashboardAccess,
                         boolean publicRoleHasRequiredPermissions) {
    this.publicRoleExists = publicRoleExists;
    this.unauthenticatedDashboardAccess = unauthenticatedDashboardAccess;
    this.publicRoleHasRequiredPermissions = publicRoleHasRequiredPermissions;
  }

  public boolean isPublicRoleExists() {
    return publicRoleExists;
  }

  public void setPublicRoleExists(boolean publicRoleExists) {
    this.publicRoleExists = publicRoleExists;
  }

  public boolean isUnauthenticatedDashboardAccess() {
    return unauthenticatedDashboardAccess;
  }

  public void setUnauthenticatedDashboardAccess(boolean unauthenticatedDashboardAccess) {
    this.unauthenticatedDashboardAccess = unauthenticatedDashboardAccess;
  }

  public boolean isPublicRoleHasRequiredPermissions() {
    return publicRoleHasRequiredPermissions;
  }

  public void setPublicRoleHasRequiredPermissions(boolean publicRoleHasRequiredPermissions) {
    this.publicRoleHasRequiredPermissions = publicRoleHasRequiredPermissions;
  }
}
