/*
 * Maps a users row to a user whose uid the database assigns on insert, with a unique username and
 * email, an account status kept as its enum name, and roles linked many-to-many through
 * user_group. The named queries look users up by username or email and answer group questions
 * through that join. Equality and hashing use uid only. hashCode is 0 while uid is null and
 * changes once uid is set, so a user must not sit in a hash set across its first insert.
 */
package io.hops.hopsworks.persistence.entity.user;

import io.hops.hopsworks.persistence.entity.user.security.ua.UserAccountStatus;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * A platform user. The username is the short, unique name the user is known by in the platform's
 * services; the email is unique too. The user's platform roles are the groups of
 * {@code user_group}.
 */
@Entity
@Table(name = "users")
@NamedQueries({
  // findUidsInGroup returns the uids of one gid in ascending order; countInGroupName returns 0
  // when the user lacks the named group, so callers test the count against zero.
  @NamedQuery(name = "Users.findByUsername", query = "SELECT u FROM Users u WHERE u.username = :username"),
  @NamedQuery(name = "Users.findByEmail", query = "SELECT u FROM Users u WHERE u.email = :email"),
  @NamedQuery(name = "Users.findUidsInGroup",
    query = "SELECT u.uid FROM Users u JOIN u.bbcGroupCollection g WHERE g.gid = :gid ORDER BY u.uid"),
  @NamedQuery(name = "Users.countInGroupName",
    query = "SELECT COUNT(u) FROM Users u JOIN u.bbcGroupCollection g WHERE u.uid = :uid AND g.groupName = :groupName")})
public class Users implements Serializable {

  private static final long serialVersionUID = 1L;

  // IDENTITY leaves uid null until the row is inserted; equals and hashCode see that null until
  // then.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "uid")
  private Integer uid;
  @Basic(optional = false)
  @Column(name = "username", unique = true, nullable = false, length = 45)
  private String username;
  @Basic(optional = false)
  @Column(name = "email", unique = true, nullable = false, length = 150)
  private String email;
  @Column(name = "fname", length = 30)
  private String fname;
  @Column(name = "lname", length = 30)
  private String lname;
  // Stored as the constant's name, such as DEACTIVATED_ACCOUNT at 19 characters within the limit
  // of 30, so renaming a constant leaves existing rows unreadable.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false, length = 30)
  private UserAccountStatus status;
  // There is no mappedBy, so this side owns the link: adding or removing groups here is what
  // writes or deletes user_group rows.
  @ManyToMany
  @JoinTable(name = "user_group",
    joinColumns = @JoinColumn(name = "uid", referencedColumnName = "uid"),
    inverseJoinColumns = @JoinColumn(name = "gid", referencedColumnName = "gid"))
  private Collection<BbcGroup> bbcGroupCollection = new ArrayList<>();

  public Users() {
  }

  public Integer getUid() {
    return uid;
  }

  public String getUsername() {
    return username;
  }

  public String getEmail() {
    return email;
  }

  public String getFname() {
    return fname;
  }

  public String getLname() {
    return lname;
  }

  public UserAccountStatus getStatus() {
    return status;
  }

  // Returns the field itself, not a copy, so changes made through it reach the mapping.
  public Collection<BbcGroup> getBbcGroupCollection() {
    return bbcGroupCollection;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Users)) {
      return false;
    }
    Users other = (Users) o;
    // Same rule as for groups: equal only when both uids are set and match.
    return uid != null && uid.equals(other.uid);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(uid);
  }

  @Override
  public String toString() {
    // Leaves out email, names and status.
    return "Users[uid=" + uid + ", username=" + username + "]";
  }
}
