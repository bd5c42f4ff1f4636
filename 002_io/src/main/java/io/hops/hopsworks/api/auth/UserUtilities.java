package io.hops.hopsworks.api.auth;

import io.hops.hopsworks.persistence.entity.user.BbcGroup;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.Stateless;

import java.util.List;
import java.util.stream.Collectors;

@Stateless
public class UserUtilities {

  /**
   * The names of the user's platform roles (HOPS_ADMIN, HOPS_USER, HOPS_SERVICE_USER).
   */
  public List<String> getUserRoles(Users user) {
    // Gives one name per group in the user's group collection; an empty collection gives an empty
    // list.
    return user.getBbcGroupCollection().stream().map(BbcGroup::getGroupName).collect(Collectors.toList());
  }
}
