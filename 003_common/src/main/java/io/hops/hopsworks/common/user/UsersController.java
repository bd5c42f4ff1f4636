package io.hops.hopsworks.common.user;

import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

@Stateless
public class UsersController {

  @EJB
  private UserFacade userFacade;

  /**
   * True if the user holds the platform role, e.g. "HOPS_ADMIN". A user that is not stored holds
   * none.
   */
  public boolean isUserInRole(Users user, String role) {
    // A user without a uid has no stored group memberships, so the lookup is skipped. A null role
    // matches nothing.
    if (user == null || user.getUid() == null || role == null) {
      return false;
    }
    return userFacade.isUserInGroup(user, role);
  }
}
