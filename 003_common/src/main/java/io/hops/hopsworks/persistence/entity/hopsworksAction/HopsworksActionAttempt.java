/*
 * Records one attempt of an action as a row linked to its HopsworksAction, with a free-text
 * message; an attempt is built for its action and its message is set afterwards.
 */
package io.hops.hopsworks.persistence.entity.hopsworksAction;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * One run of an action's task, with what its executor said about it.
 */
@Entity
@Table(name = "hopsworks_action_attempt")
public class HopsworksActionAttempt implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Every attempt must belong to an action: the join column is not nullable and the relation is
   * not optional.
   */
  @JoinColumn(name = "action_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private HopsworksAction hopsworksAction;
  /**
   * Mapped as a large object, so the column can hold long text.
   */
  @Lob
  @Column(name = "message")
  private String message;

  public HopsworksActionAttempt() {
  }

  public HopsworksActionAttempt(HopsworksAction hopsworksAction) {
    this.hopsworksAction = hopsworksAction;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
