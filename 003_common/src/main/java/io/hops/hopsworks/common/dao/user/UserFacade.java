package io.hops.hopsworks.common.dao.user;

import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class UserFacade extends AbstractFacade<Users> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public UserFacade() {
    super(Users.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The user of that username, or null.
   */
  public Users findByUsername(String username) {
    // A missing user gives null. Two users with that username would throw
    // NonUniqueResultException.
    try {
      return em.createNamedQuery("Users.findByUsername", Users.class)
        .setParameter("username", username)
        .getSingleResult();
    } catch (NoResultException e) {
      return null;
    }
  }

  /**
   * The user of that email, or null.
   */
  public Users findByEmail(String email) {
    try {
      return em.createNamedQuery("Users.findByEmail", Users.class)
        .setParameter("email", email)
        .getSingleResult();
    } catch (NoResultException e) {
      return null;
    }
  }

  /**
   * The uids of the users in the group of that number, whatever their account status.
   */
  public List<Integer> findAllInGroup(Integer gid) {
    // An unknown or empty group gives an empty list, not null.
    return em.createNamedQuery("Users.findUidsInGroup", Integer.class)
      .setParameter("gid", gid)
      .getResultList();
  }

  /**
   * True if the user belongs to the group of that name.
   */
  public boolean isUserInGroup(Users user, String groupName) {
    // The user must not be null, since its uid is read here. Any count above zero counts as
    // membership.
    return em.createNamedQuery("Users.countInGroupName", Long.class)
      .setParameter("uid", user.getUid())
      .setParameter("groupName", groupName)
      .getSingleResult() > 0;
  }
}
