package io.hops.hopsworks.common.superset;

/**
 * What governs public access to Superset dashboards: whether the built-in Public role exists,
 * whether the dashboard list is reachable without a session, and whether the Public role holds the
 * permissions a dashboard viewer needs.
 */
public class AccessStatus {

  /**
   * The three flags are read separately. SupersetClient sets the permissions flag to false
   * whenever the Public role is missing.
   */
  private final boolean publicRoleExists;
  /**
   * SupersetClient sets this to true only when the dashboard list answered 200 to a request with
   * neither token nor cookie.
   */
  private final boolean unauthenticatedDashboardAccess;
  private final boolean publicRoleHasRequiredPermissions;

  public AccessStatus(boolean publicRoleExists, boolean unauthenticatedDashboardAccess,
      boolean publicRoleHasRequiredPermissions) {
    this.publicRoleExists = publicRoleExists;
    this.unauthenticatedDashboardAccess = unauthenticatedDashboardAccess;
    this.publicRoleHasRequiredPermissions = publicRoleHasRequiredPermissions;
  }

  public boolean isPublicRoleExists() {
    return publicRoleExists;
  }

  public boolean isUnauthenticatedDashboardAccess() {
    return unauthenticatedDashboardAccess;
  }

  public boolean isPublicRoleHasRequiredPermissions() {
    return publicRoleHasRequiredPermissions;
  }
}
