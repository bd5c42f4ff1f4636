/*
 * Maps an hdfs_users row: a database-generated id and a unique name, found by name through a named
 * query.
 */
package io.hops.hopsworks.persistence.entity.hdfs.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * A user of the distributed file system, such as the project user "demo__alice".
 */
@Entity
@Table(name = "hdfs_users")
@NamedQueries({
  // The name column is declared unique, so this query matches at most one row.
  @NamedQuery(name = "HdfsUsers.findByName", query = "SELECT h FROM HdfsUsers h WHERE h.name = :name")})
public class HdfsUsers implements Serializable {

  private static final long serialVersionUID = 1L;

  // Assigned by the database identity column on insert; null before that.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Column(name = "name", nullable = false, unique = true, length = 100)
  private String name;

  public Integer getId() {
    return id;
  }
}
