package io.hops.hopsworks.api.user;

import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.user.UserDTO;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriInfo;

/**
 * Builds the user DTOs other resources embed; a user is shown only when its request is expanded.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class UsersBuilder {

  public UserDTO build(UriInfo uriInfo, ResourceRequest resourceRequest, Users user) {
    UserDTO dto = new UserDTO();
    // A null request means the user is not expanded. The DTO then carries no user fields and user
    // is not read, so it may be null.
    dto.setExpand(resourceRequest != null);
    if (dto.isExpand()) {
      dto.setUsername(user.getUsername());
      dto.setFirstname(user.getFname());
      dto.setLastname(user.getLname());
      dto.setEmail(user.getEmail());
    }
    return dto;
  }
}
